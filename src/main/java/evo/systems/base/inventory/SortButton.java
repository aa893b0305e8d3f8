/*
 * Draws and handles a small sort button just above the top-right corner of a sortable container
 * screen. render runs each frame. It recomputes the button position and the cursor from the
 * current screen and window, eases a shared hover spring and draws a tooltip. click is called
 * separately with the screen's own mouse event and either starts a sort or opens the preset
 * editor. Both apply the same gate: the module is enabled and can sort this screen.
 */
package evo.systems.base.inventory;

import evo.Evolution;
import evo.mixin.HandledScreenAccessor;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.impl.misc.InventorySortModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.HoverPlates;
import evo.util.MinecraftAccess;
import evo.util.math.MathUtil;

import lombok.experimental.UtilityClass;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

@UtilityClass
public final class SortButton implements MinecraftAccess {
  private static final String ICON = ";";
  private static final String TOOLTIP_SORT = "Sort";
  private static final String TOOLTIP_PRESET = "Right click: preset";
  private static final String TOOLTIP_PLAYER = "Shift: sort inventory";
  private static final float SIZE = 14;
  private static final float PANEL_GAP = 4;
  private static final float MIN_Y = 2;
  private static final float ICON_SIZE = 7;
  private static final float TOOLTIP_PADDING = 5;
  private static final float TOOLTIP_GAP = 3;
  private static final float TOOLTIP_LINE_GAP = 2;
  private static final float HOVER_ALPHA = 0.55F;
  private static final float BORDER_ALPHA = 0.35F;
  private static final float TOOLTIP_VISIBLE_ALPHA = 0.01F;
  private static final float SORTING_ALPHA = 0.45F;
  private static final float TEXT_BASELINE_FIX = 0.5F;
  /**
   * One static spring serves every screen, and render calls update once per frame with a target of
   * 1 when hovered and 0 otherwise.
   */
  private static final Spring hover = HoverPlates.spring();

  public static void render() {
    var screen = activeScreen();
    if (screen == null) {
      return;
    }

    var x = buttonX(screen);
    var y = buttonY(screen);
    var mouseX = mouseX();
    var mouseY = mouseY();
    var hoverProgress = hover.update(MathUtil.isHovered(
        mouseX,
        mouseY,
        x,
        y,
        SIZE,
        SIZE
    ) ? 1 : 0);

    var theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
    var sorting = InventorySortModule.INSTANCE.isSorting();
    // A batch is begun only when none is already recording, and finally ends only that batch.
    // Drawing inside a caller's batch leaves it open, while a standalone call closes its own even
    // if drawing throws.
    var ownsBatch = !GuiBatchRenderer.isRecording();
    ShapeRenderer.beginGui();
    if (ownsBatch) {
      GuiBatchRenderer.begin();
    }
    try {
      var context = RenderContext.of((int) mouseX, (int) mouseY, 0);
      // Alpha rises linearly from HOVER_ALPHA to 1 with hoverProgress; at 0.5 it is 0.55 + 0.45 ×
      // 0.5 = 0.775.
      context.drawSurface(
          SurfaceKind.CONTROL,
          x,
          y,
          SIZE,
          SIZE,
          RadiusFactory.all(RadiusRole.CONTROL),
          theme.getForegroundColor().mulAlpha(HOVER_ALPHA + (1 - HOVER_ALPHA) * hoverProgress)
      );
      ShapeRenderer.drawRoundedBorder(
          context.pose(),
          x,
          y,
          SIZE,
          SIZE,
          HudMetrics.borderRim(),
          RadiusFactory.all(RadiusRole.CONTROL),
          theme.getColor().mulAlpha(BORDER_ALPHA + (1 - BORDER_ALPHA) * hoverProgress)
      );

      var icon = Fonts.ICONS.getFont(ICON_SIZE);
      // The icon is centred in the button, shifts toward white with hover, and dims to
      // SORTING_ALPHA while a sort runs.
      context.drawText(
          icon,
          ICON,
          x + (SIZE - icon.width(ICON)) / 2,
          y + (SIZE - icon.height()) / 2,
          theme.getColor().mix(theme.getWhite(), hoverProgress).mulAlpha(sorting ? SORTING_ALPHA : 1)
      );

      // The tooltip is skipped during a sort and while the hover fade is still near zero.
      if (hoverProgress > TOOLTIP_VISIBLE_ALPHA && !sorting) {
        renderTooltip(context, theme, screen, x, y, hoverProgress);
      }
    } finally {
      if (ownsBatch) {
        GuiBatchRenderer.end();
      }
      ShapeRenderer.endGui();
    }
  }

  /**
   * Returns true when the click is consumed. A right click on the button opens the preset editor,
   * and a left click sorts with fullPlayerOnly passed on. Other buttons, or clicks off the button,
   * return false so the screen handles them.
   */
  public static boolean click(
      AbstractContainerScreen<?> screen,
      double mouseX,
      double mouseY,
      int button,
      boolean fullPlayerOnly
  ) {
    var module = InventorySortModule.INSTANCE;
    if (!module.isEnabled() || !module.canSort(screen)) {
      return false;
    }
    if (!MathUtil.isHovered(mouseX, mouseY, buttonX(screen), buttonY(screen), SIZE, SIZE)) {
      return false;
    }
    if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
      InventorySortModule.openEditor();
      return true;
    }
    if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
      return false;
    }

    module.sort(screen, fullPlayerOnly);
    if (Evolution.getInstance().getSoundManager() != null) {
      Evolution.getInstance().getSoundManager().playClick();
    }
    return true;
  }

  private static void renderTooltip(
      RenderContext context,
      Theme theme,
      AbstractContainerScreen<?> screen,
      float x,
      float y,
      float hoverProgress
  ) {
    var primary = Fonts.MEDIUM.getFont(ICON_SIZE);
    var secondary = Fonts.MEDIUM.getFont(6);
    // The hint mentions Shift when the module sorts this screen's container, and right click
    // otherwise.
    var hint = InventorySortModule.INSTANCE.sortsContainer(screen)
        ? TOOLTIP_PLAYER
        : TOOLTIP_PRESET;
    var width = Math.max(primary.width(TOOLTIP_SORT), secondary.width(hint)) + TOOLTIP_PADDING * 2;
    var height = primary.height() + secondary.height() + TOOLTIP_LINE_GAP + TOOLTIP_PADDING * 2;
    var rawX = x + SIZE - width;
    // The tooltip's right edge lines up with the button's, then x is clamped to keep a MIN_Y
    // margin from both window edges. The inner max stops the upper bound from dropping below the
    // lower one when the tooltip is wider than the window.
    var tooltipX = Mth.clamp(rawX, MIN_Y, Math.max(MIN_Y, mc.getWindow().getGuiScaledWidth() - width - MIN_Y));
    var tooltipY = y + SIZE + TOOLTIP_GAP;

    context.drawSurface(
        SurfaceKind.TOOLTIP,
        tooltipX,
        tooltipY,
        width,
        height,
        RadiusFactory.all(RadiusRole.CARD),
        theme.getForegroundColor().mulAlpha(hoverProgress)
    );
    ShapeRenderer.drawRoundedBorder(
        context.pose(),
        tooltipX,
        tooltipY,
        width,
        height,
        HudMetrics.borderRim(),
        RadiusFactory.all(RadiusRole.CARD),
        theme.getColor().mulAlpha(hoverProgress * HOVER_ALPHA)
    );
    context.drawText(
        primary,
        TOOLTIP_SORT,
        tooltipX + TOOLTIP_PADDING,
        tooltipY + TOOLTIP_PADDING + TEXT_BASELINE_FIX,
        theme.getWhite().mulAlpha(hoverProgress)
    );
    context.drawText(
        secondary,
        hint,
        tooltipX + TOOLTIP_PADDING,
        tooltipY + TOOLTIP_PADDING + primary.height() + TOOLTIP_LINE_GAP,
        theme.getGrayLight().mulAlpha(hoverProgress)
    );
  }

  /**
   * Yields the open screen only when it is a container screen the enabled module can sort, so
   * render draws nothing otherwise.
   */
  private static AbstractContainerScreen<?> activeScreen() {
    return InventorySortModule.INSTANCE.isEnabled()
        && mc.gui.screen() instanceof AbstractContainerScreen<?> screen
        && InventorySortModule.INSTANCE.canSort(screen)
        ? screen
        : null;
  }

  private static float buttonX(AbstractContainerScreen<?> screen) {
    var accessor = (HandledScreenAccessor) screen;
    return accessor.getX() + accessor.getImageWidth() - SIZE;
  }

  private static float buttonY(AbstractContainerScreen<?> screen) {
    // The button sits PANEL_GAP above the panel top but never above MIN_Y; a panel top of 10 gives
    // 10 − 14 − 4 = −8, clamped to 2.
    return Math.max(MIN_Y, ((HandledScreenAccessor) screen).getY() - SIZE - PANEL_GAP);
  }

  private static float mouseX() {
    // Converts the raw cursor position from window pixels to GUI-scaled units; xpos 960 in a
    // 1920-wide window scaled to 480 gives 240.
    return (float) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()
        / mc.getWindow().getScreenWidth());
  }

  private static float mouseY() {
    return (float) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight()
        / mc.getWindow().getScreenHeight());
  }
}
