/*
 * Shows a centred accounts window over the menu backdrop and hands drawing, clicks and key input
 * to an AccountsPanel, with a SmoothScroll and ScrollBar for content that does not fit. Every
 * render call runs the ScreenTransition first, so its eased value fades the blur, tint, shadow,
 * text and border. The same frame transform scales the box around its centre, so mouse coordinates
 * are mapped into that space before any hit test. Closing is deferred: onClose only starts the
 * closing transition, and render later tells the panel it closed and returns to the parent screen.
 */
package evo.systems.accounts;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.client.MenuBackgroundManager;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.util.input.MouseButton;

import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

/**
 * Full screen for managing accounts: a box with the accounts panel inside.
 * ESC closes it.
 */
public class AccountsScreen extends EvoScreen {

    private static final float BOX_WIDTH = 300f;
    private static final float BOX_HEIGHT = 280f;
    private static final float BOX_MARGIN = 40f;
    private static final float HEADER_HEIGHT = 30f;
    private static final float PADDING = 10f;
    private static final float SHADOW_SPREAD = 22f;
    private static final float SHADOW_ALPHA = 0.55f;
    private static final float BACKGROUND_BOOST = 4f;
    private static final float SCROLL_LANE_INSET = 5f;
    private static final float CLIP_INSET = 1f;

    private static final float TITLE_FONT_SIZE = 8f;
    private static final float HINT_FONT_SIZE = 5.5f;
    private static final String TITLE = "Accounts";
    private static final String HINT = "ESC to return";

    /**
     * Builds the corner radii on every call instead of storing them in a constant.
     */
    private static CornerRadii WINDOW_RADIUS() {
        return RadiusFactory.all(RadiusRole.WINDOW);
    }

    private final Screen parent;
    private final AccountsPanel panel = new AccountsPanel();
    private final SmoothScroll scrollHandler = new SmoothScroll();
    private final ScrollBar scrollBar = new ScrollBar();
    /**
     * Drives the open and close animation and the scale transform. It is also the gate that
     * decides whether clicks, keys and typed characters are accepted.
     */
    private final ScreenTransition frame = new ScreenTransition();

    // Layout, recomputed on every render.
    private float boxX;
    private float boxY;
    private float boxHeight;
    private float contentX;
    private float contentY;
    private float contentWidth;
    private float visibleHeight;

    public AccountsScreen(Screen parent) {
        this.parent = parent;
        // Paired with panel.onClosed in render, which runs only once the closing transition has
        // finished.
        panel.onOpened();
    }

    @Override
    protected void init() {
        frame.open();
    }

    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY) {
        var theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        // Measures the frame every frame, so the layout below follows window resizes.
        frame.measure(width, height, BOX_WIDTH, BOX_HEIGHT);
        float animation = frame.advance();

        // Close the batch the GUI left open so the eased backdrop blur can run.
        ShapeRenderer.endGui();
        applyAnimatedBlur(animation);
        ShapeRenderer.beginGui();

        MenuBackgroundManager.renderImmediate(ctx.pose(), width, height);
        ctx.drawRect(0, 0, width, height, theme.getBackgroundColor().mulAlpha(0.4f * animation));

        // Keeps the box at least BOX_MARGIN shorter than the view. For example, a view 300 tall
        // gives min(280, 260) = 260.
        boxHeight = Math.min(BOX_HEIGHT, frame.viewHeight() - BOX_MARGIN);
        boxX = frame.centerX(BOX_WIDTH);
        boxY = frame.centerY(boxHeight);

        var pose = ctx.pose();
        // Pivots the transition transform on the box centre. Everything drawn until frame.pop
        // scales around that point.
        frame.push(ctx, boxX + BOX_WIDTH / 2f, boxY + boxHeight / 2f);
        // Converts the mouse into the frame's local space so hover tests line up with the scaled
        // box.
        mouseX = (float) frame.toLocalX(mouseX);
        mouseY = (float) frame.toLocalY(mouseY);

        // Scales the surface alpha by the animation value times BACKGROUND_BOOST, so the box fills
        // in as the transition progresses.
        var surface = theme.getBackgroundColor().mulAlpha(animation * BACKGROUND_BOOST);
        ShapeRenderer.drawShadow(pose, boxX, boxY, BOX_WIDTH, boxHeight, SHADOW_SPREAD,
                RadiusFactory.all(RadiusRole.WINDOW), theme.getColor().mulAlpha(animation * SHADOW_ALPHA));
        ctx.drawSurface(SurfaceKind.WINDOW, boxX, boxY, BOX_WIDTH, boxHeight, WINDOW_RADIUS(),
                surface.getRGB());
        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawRoundedBorder(pose, boxX, boxY, BOX_WIDTH, boxHeight, HudMetrics.borderRim(),
                RadiusFactory.all(RadiusRole.WINDOW), theme.getColor().mulAlpha(animation));

        var titleFont = Fonts.SEMIBOLD.getFont(TITLE_FONT_SIZE);
        var hintFont = Fonts.MEDIUM.getFont(HINT_FONT_SIZE);
        var titleColor = theme.getWhite().mulAlpha(animation);
        var hintColor = theme.getGrayLight().mulAlpha(animation);
        ctx.drawText(titleFont, TITLE, boxX + PADDING, boxY + PADDING, titleColor);
        // Right-aligns the hint to the inner padding and centres it vertically against the taller
        // title line.
        ctx.drawText(hintFont, HINT,
                boxX + BOX_WIDTH - PADDING - hintFont.width(HINT),
                boxY + PADDING + (titleFont.height() - hintFont.height()) / 2f, hintColor);

        contentX = boxX + PADDING;
        contentY = boxY + HEADER_HEIGHT;
        contentWidth = BOX_WIDTH - PADDING * 2f;
        // Leaves the header on top and one padding at the bottom. A full 280 box gives 280 - 30 -
        // 10 = 240 of scrollable view, and the content is 300 - 2 * 10 = 280 wide.
        visibleHeight = boxHeight - HEADER_HEIGHT - PADDING;

        // Clips just inside the box edges so scrolled rows cannot draw over the border or the
        // header.
        ctx.clipScroll(boxX + CLIP_INSET, contentY,
                boxX + BOX_WIDTH - CLIP_INSET, contentY + visibleHeight, ClipStack.edgeFade());
        FontRenderer.beginBatch();
        // The scroll maximum is only set after this call, from the returned content height, so it
        // lags one frame. Clamping keeps the offset within 0 to the previous maximum even when the
        // content has just shrunk.
        float total = panel.render(ctx, contentX, contentY, contentWidth, visibleHeight,
                (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()),
                animation, theme, mouseX, mouseY);
        FontRenderer.endBatch();
        ctx.popClip();

        scrollHandler.update();
        // The maximum is the content height beyond the visible area, and never negative. For
        // example, 400 tall content in a 240 view allows 160 of scroll, and 200 tall content
        // allows 0.
        scrollHandler.setMax(Math.max(0f, total - visibleHeight));
        // Places a 3.5-wide bar in a lane 5 in from the box's right edge, spanning the visible
        // content height.
        scrollBar.measure(boxX + BOX_WIDTH - SCROLL_LANE_INSET, contentY, 3.5f,
                visibleHeight, (float) scrollHandler.getMax(),
                (float) Mth.clamp(scrollHandler.getValue(), 0.0, scrollHandler.getMax()));
        scrollBar.render(ctx, theme, animation, mouseX, mouseY, scrollHandler.isSettled());

        frame.pop(ctx);
        // Checked after frame.pop so the transform is balanced before the screen is switched.
        if (frame.isClosed()) {
            panel.onClosed();
            this.minecraft.setScreenAndShow(parent);
        }
    }

    private void applyAnimatedBlur(float animation) {
        // The user's blur setting is scaled by the animation and rounded. For example, a setting
        // of 5 at 0.5 gives round(2.5) = 3 passes, and at 0.05 it gives 0, so the blur step is
        // skipped.
        int blurPasses = Math.round(animation * this.minecraft.options.getMenuBackgroundBlurriness());
        if (blurPasses <= 0) {
            return;
        }
        this.minecraft.gameRenderer.globalSettingsUniform.update(
                this.minecraft.getWindow().getWidth(),
                this.minecraft.getWindow().getHeight(),
                this.minecraft.options.glintStrength().get(),
                this.minecraft.level == null ? 0L : this.minecraft.level.getGameTime(),
                this.minecraft.getDeltaTracker(),
                blurPasses,
                this.minecraft.gameRenderer.mainCamera().position(),
                this.minecraft.options.textureFiltering().get() == TextureFilteringMethod.RGSS);
        this.minecraft.gameRenderer.processBlurEffect();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks are ignored while the transition is not interactive.
        if (!frame.isInteractive()) {
            return;
        }
        mouseX = frame.toLocalX(mouseX);
        mouseY = frame.toLocalY(mouseY);

        // The scroll bar gets a left press first. If it grabs the press, the panel never sees the
        // click.
        if (button == MouseButton.LEFT && scrollBar.press(mouseX, mouseY)) {
            return;
        }
        panel.handleMouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {
        // A drag only moves the content after the bar accepted a left press in onMouseClicked.
        if (scrollBar.isDragging()) {
            // Map the dragged bar position to a scroll offset.
            scrollHandler.jumpTo(-scrollBar.dragTo(frame.toLocalY(mouseY)));
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Always released regardless of button, so a drag can never stay stuck.
        scrollBar.release();
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // While closing, the panel gets no keys and they fall through to the base screen.
        if (!frame.isClosing() && panel.keyPressed(key, scancode, modifiers)) {
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Typed characters are dropped while closing. Otherwise the panel decides whether it used
        // them.
        return !frame.isClosing() && panel.charTyped(character, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Wheel input is not gated by the transition and always reports itself handled.
        scrollHandler.scroll(vertical);
        scrollBar.notifyScrolled();
        return true;
    }

    @Override
    public void onClose() {
        // Hold the screen open until the closing transition has finished.
        frame.beginClose();
    }
}
