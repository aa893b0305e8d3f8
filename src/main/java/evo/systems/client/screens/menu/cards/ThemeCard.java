/*
 * Draws one theme as a header banner and, while that theme is current, a block of setting rows
 * under it. The rows are the theme's quick-edit token bindings and then the editor, reset and
 * delete buttons. Each render call advances the open/closed spring. It also resyncs the bindings,
 * expires an unconfirmed reset or delete, and stores the card's bounds. The input handlers then
 * use those bounds to map mouse coordinates before passing events to the visible rows. Height,
 * hit-testing and input forwarding all depend on whether the theme manager reports this theme as
 * current.
 */
package evo.systems.client.screens.menu.cards;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeManager;
import evo.systems.base.theme.UserThemeStore;
import evo.systems.base.theme.token.ThemeToken;
import evo.systems.base.theme.token.ThemeTokens;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.OpenTransition;
import evo.systems.client.screens.menu.ScrollGlide;
import evo.systems.client.screens.menu.Tooltips;
import evo.systems.client.screens.menu.WindowChrome;
import evo.systems.client.screens.menu.appearance.ThemeSettingRow;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.util.MinecraftAccess;
import evo.util.input.MouseButton;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

/**
 * A card for a single theme in the Themes category: a banner that switches to the theme on click and,
 * while the theme is active, its quick-edit token rows plus the open-editor, reset and (for user themes)
 * delete actions. Reset and delete need a second click to confirm.
 */
public class ThemeCard extends CardBase {

    /**
     * getSortGroup returns 1 for user themes and 0 for built-in themes.
     */
    private static final int SORT_BUILTIN = 0, SORT_USER = 1;

    /**
     * An armed reset or delete reverts to NONE 3.2 seconds after arming. The check only runs in
     * syncBindings, so it happens only while this card renders as active.
     */
    private static final long CONFIRM_TIMEOUT_MILLIS = 3200L;
    private static final String TOOLTIP_ACTIVE_SUFFIX = " is active - tweak it below or open the editor";
    private static final String TOOLTIP_IDLE_SUFFIX = " - click to switch to this theme";

    private static final String EDIT_LABEL = "Open in theme editor";
    private static final String EDIT_DESCRIPTION = "Edit every part of this theme with a live preview";
    private static final String RESET_LABEL = "Reset to default";
    private static final String RESET_BUILTIN_DESCRIPTION = "Restore the preset exactly as it shipped";
    private static final String RESET_USER_DESCRIPTION = "Restore the theme as it was last saved";
    private static final String RESET_CONFIRM_LABEL = "Click again to reset";
    private static final String DELETE_LABEL = "Delete theme";
    private static final String DELETE_DESCRIPTION = "Remove this theme and its file";
    private static final String DELETE_CONFIRM_LABEL = "Click again to delete";

    /**
     * Only one confirmation can be pending at a time. Arming delete while reset is armed replaces
     * it, so the plain reset button shows again.
     */
    private enum Armed {NONE, RESET, DELETE}

    private final Theme theme;
    private final boolean user;
    /**
     * Rows bound through this supplier always edit this card's theme, even while another theme is
     * current.
     */
    private final Supplier<Theme> target;
    private final List<ThemeSettingRow> bindings = new ArrayList<>();
    private final List<SettingRow> settings = new ArrayList<>();
    /**
     * Visibility snapshot reused between clicks. It is reallocated only when the number of rows
     * changes.
     */
    private boolean[] clickVisibility = new boolean[0];
    private final Spring animation;
    private final ScrollGlide autoScroll = new ScrollGlide();
    private final BoundsCache bounds = new BoundsCache();
    private final BoundsCache iconBounds = new BoundsCache();
    private String cachedTooltipActive;
    private String cachedTooltipIdle;
    private Armed armed = Armed.NONE;
    /**
     * Wall-clock milliseconds at the last arm call, compared against CONFIRM_TIMEOUT_MILLIS.
     */
    private long armedAt;

    public ThemeCard(Theme theme) {
        this.theme = theme;
        this.user = themes().isUser(theme);
        this.target = () -> this.theme;

        // The spring starts at the current state, so an already-active card is open on its first
        // frame instead of animating open.
        this.animation = Spring.layout(MotionRole.MEDIUM, isActive() ? 1.0f : 0.0f);

        /* Quick-edit token rows come first. */
        for (ThemeToken token : ThemeTokens.quickEdit(theme == Theme.CUSTOM_THEME)) {
            // Each binding is kept both in bindings, for per-frame sync and post-reset pull, and
            // through its setting in settings, for layout and input.
            ThemeSettingRow binding = ThemeSettingRow.of(token, target);
            bindings.add(binding);
            settings.add(binding.setting());
        }

        settings.add(button(EDIT_LABEL, EDIT_DESCRIPTION, this::openEditor, null));

        String resetDescription = user ? RESET_USER_DESCRIPTION : RESET_BUILTIN_DESCRIPTION;
        // The plain reset button and its confirm button have complementary visibility predicates,
        // so exactly one of them takes the slot. The first click arms the reset and the second
        // click performs it.
        settings.add(button(RESET_LABEL, resetDescription, () -> arm(Armed.RESET),
                () -> !isArmed(Armed.RESET)));
        settings.add(button(RESET_CONFIRM_LABEL, resetDescription, this::resetToDefault,
                () -> isArmed(Armed.RESET)));

        // Only user themes get a delete pair. Built-in themes have only edit and reset.
        if (user) {
            settings.add(button(DELETE_LABEL, DELETE_DESCRIPTION, () -> arm(Armed.DELETE),
                    () -> !isArmed(Armed.DELETE)));
            settings.add(button(DELETE_CONFIRM_LABEL, DELETE_DESCRIPTION, this::delete,
                    () -> isArmed(Armed.DELETE)));
        }
    }

    /**
     * With a null visibility supplier, setVisible is never called and the row keeps
     * ButtonSetting's default visibility.
     */
    private static ActionButtonRow button(String label, String description, Runnable onPress,
                                          java.util.function.Supplier<Boolean> visible) {
        // The cast is needed because description(...) is declared to return a type other than
        // ButtonSetting.
        ButtonSetting setting = (ButtonSetting) new ButtonSetting(label, onPress).description(description);
        if (visible != null) setting.setVisible(visible);
        return new ActionButtonRow(setting);
    }

    public Theme getTheme() {
        return theme;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, SizedFont font, float x,
                       float y, float width, float alpha, int depth, float clipTop, float clipBottom) {
        boolean selected = isActive();
        animation.update(selected ? 1.0f : 0.0f);

        // Inactive cards drop any pending confirmation, so switching away and back never shows a
        // stale confirm button.
        if (selected) {
            syncBindings();
        } else {
            armed = Armed.NONE;
        }

        float totalHeight = getHeight();
        bounds.set(x, y, width, totalHeight);
        // The header hit area is the top 88 units, the same header height that getHeight uses.
        iconBounds.set(x, y, width, 88.0f);

        // The hover test also requires the raw mouse Y to lie inside the clip range, so a header
        // scrolled out of the viewport cannot be hovered.
        boolean hoveredIcon = iconBounds.contains(scaleMouseX(mouseX, bounds), scaleMouseY(mouseY, bounds))
                && mouseY >= clipTop && mouseY <= clipBottom;
        hoverAnimation.animateTo(hoveredIcon ? 1.0f : 0.0f);
        float hoverProgress = hoverAnimation.update();
        if (MinecraftAccess.mc.gui.screen() instanceof ClickGuiScreen screen) {
            autoScroll.update(screen, hoveredIcon, getSettledHover(), autoScrollY(y), totalHeight, width,
                    clipTop, clipBottom);
        }
        // The tooltip appears only once the hover animation has passed the halfway point.
        if (hoverProgress > 0.5f) {
            Tooltips.tooltip(this, selected ? cardTooltipActive() : cardTooltipIdle(), iconBounds.x(),
                    iconBounds.y(), iconBounds.width(), iconBounds.height(), Tooltips.Anchor.BELOW);
        }

        // pop must receive the flag returned by push, so a transform is undone only if one was
        // applied.
        boolean transformed = HoverPlates.push(context, x, y, width, totalHeight, hoverProgress,
                HoverPlates.cardAmount(width));

        Theme active = themes().getCurrentTheme();
        // The chrome is inset 1 unit on each side, so its height of 86 fills the 88-unit header
        // exactly.
        float chromeX = x + 1;
        float chromeY = y + 1;
        float chromeWidth = width - 2;
        float chromeHeight = 86.0f;

        WindowChrome.draw(context, chromeX, chromeY, chromeWidth, chromeHeight, theme, active,
                theme.getName(), alpha, hoverProgress, animation.value(), selected, 0.0f);

        if (selected) {
            // The settings block starts right under the chrome, at y + 87.
            renderSettings(context, mouseX, mouseY, chromeX, chromeY + chromeHeight, chromeWidth, alpha, active, clipTop, clipBottom);
        }

        HoverPlates.pop(context, transformed);
    }

    private void renderSettings(RenderContext ctx, float mouseX, float mouseY, float x, float y, float width,
                                float alpha, Theme contextTheme, float clipTop, float clipBottom) {
        float gap = cardSettingGap();
        float settingsY = y + gap;
        // The block height includes a leading gap plus one gap after every visible row.
        float settingsHeight = settingsBlockHeight();

        CardSurface.restShadow(ctx, x, settingsY, width, settingsHeight, alpha);
        ctx.drawSurface(SurfaceKind.CARD, x, settingsY, width, settingsHeight, CardSurface.radius(),
                contextTheme.getForegroundDark().getRGBWithAlpha(alpha));

        int textColor = contextTheme.getColor().mulAlpha(alpha).getRGB();
        int headingColor = contextTheme.getWhite().mulAlpha(alpha).getRGB();
        int descriptionColor = contextTheme.getGrayLight().mulAlpha(alpha).getRGB();
        // Rows receive the same scaled coordinates used for click handling, so hover and click
        // agree.
        float localMouseX = (float) scaleMouseX(mouseX, bounds);
        float localMouseY = (float) scaleMouseY(mouseY, bounds);

        float settingY = settingsY + gap;
        for (SettingRow setting : settings) {
            if (!setting.isVisible()) continue;
            // Rows entirely outside the clip range are skipped, but settingY still advances so the
            // positions of later rows do not change.
            if (settingY <= clipBottom && settingY + setting.getHeight() >= clipTop) {
                setting.render(ctx, localMouseX, localMouseY, x, settingY, width, alpha,
                        animation.value(), textColor, headingColor, descriptionColor, contextTheme);
            }
            settingY += setting.getHeight() + gap;
        }

        CardSurface.border(ctx, x, settingsY, width, settingsHeight, contextTheme, alpha);

    }

    /** Keeps the field rows in sync with the theme and expires an unconfirmed reset or delete. */
    private void syncBindings() {
        // Runs every frame while the card is active, so outside changes to the theme show up in
        // the rows.
        for (int i = 0; i < bindings.size(); i++) {
            bindings.get(i).sync();
        }
        // For example, a reset armed at 10000 ms expires on the first active frame at or after
        // 13200 ms.
        if (armed != Armed.NONE && System.currentTimeMillis() - armedAt >= CONFIRM_TIMEOUT_MILLIS) {
            armed = Armed.NONE;
        }
    }

    private void arm(Armed what) {
        armed = what;
        armedAt = System.currentTimeMillis();
    }

    private boolean isArmed(Armed what) {
        return armed == what;
    }

    private void resetToDefault() {
        armed = Armed.NONE;
        // The bindings are pulled only after reset returns, so they read the restored values.
        theme.reset();
        for (int i = 0; i < bindings.size(); i++) bindings.get(i).pull();
    }

    private void delete() {
        armed = Armed.NONE;
        // Removal goes through UserThemeStore together with the theme manager.
        UserThemeStore.delete(themes(), theme);
    }

    private void openEditor() {
        // Opening the editor just switches the click GUI to the APPEARANCE category. On any other
        // screen the call does nothing.
        Screen current = MinecraftAccess.mc.gui.screen();
        if (current instanceof ClickGuiScreen gui) {
            gui.selectCategory(Category.APPEARANCE);
        }
    }

    @Override
    public float getHeight() {
        // For example, with gap g and two visible 20-unit rows, the height is 88 + g + (g + 20 + g
        // + 20 + g) = 88 + 4g + 40. An inactive card is 88 high.
        float header = 88.0f;
        if (!isActive()) return header;
        return header + cardSettingGap() + settingsBlockHeight();
    }

    private float settingsBlockHeight() {
        float gap = cardSettingGap();
        // The leading gap gives the space above the first row.
        float total = gap;
        for (int i = 0; i < settings.size(); i++) {
            SettingRow setting = settings.get(i);
            if (setting.isVisible()) {
                total += setting.getHeight() + gap;
            }
        }
        return total;
    }

    private String cardTooltipActive() {
        // The string is built on first use and reused afterwards, so the theme name is read only
        // once per tooltip kind.
        if (cachedTooltipActive == null) {
            cachedTooltipActive = theme.getName() + TOOLTIP_ACTIVE_SUFFIX;
        }
        return cachedTooltipActive;
    }

    private String cardTooltipIdle() {
        if (cachedTooltipIdle == null) {
            cachedTooltipIdle = theme.getName() + TOOLTIP_IDLE_SUFFIX;
        }
        return cachedTooltipIdle;
    }

    private boolean isActive() {
        return themes().is(theme);
    }

    private static ThemeManager themes() {
        return Evolution.getInstance().getThemeManager();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Active is captured before the header click may switch themes. The click that activates a
        // card is therefore not forwarded to its rows.
        boolean active = isActive();
        double localX = scaleMouseX(mouseX, bounds);
        double localY = scaleMouseY(mouseY, bounds);

        if (iconBounds.isValid() && iconBounds.contains(localX, localY)) {
            OpenTransition.from(iconBounds);
            themes().switchTheme(theme);
            if (Evolution.getInstance().getSoundManager() != null) {
                Evolution.getInstance().getSoundManager().playClick();
            }
        }
        if (!active) return;

        // Visibility is snapshotted before dispatching because pressing reset or delete flips
        // which button is visible. Without the snapshot, the same click would also land on the
        // newly shown confirm button at the same position and confirm at once.
        if (clickVisibility.length != settings.size()) {
            clickVisibility = new boolean[settings.size()];
        }
        for (int i = 0; i < settings.size(); i++) {
            clickVisibility[i] = settings.get(i).isVisible();
        }
        for (int i = 0; i < settings.size(); i++) {
            if (!clickVisibility[i]) continue;
            settings.get(i).onMouseClicked(localX, localY, button);
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Release, drag, key, char and scroll events are ignored while the card is collapsed,
        // matching the hidden rows.
        if (!isActive()) return;
        double localX = scaleMouseX(mouseX, bounds);
        double localY = scaleMouseY(mouseY, bounds);
        // Every visible row receives the release, not only the first match.
        for (int i = 0; i < settings.size(); i++) {
            SettingRow setting = settings.get(i);
            if (setting.isVisible()) setting.onMouseReleased(localX, localY, button);
        }
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {
        if (!isActive()) return;
        double localX = scaleMouseX(mouseX, bounds);
        double localY = scaleMouseY(mouseY, bounds);
        for (int i = 0; i < settings.size(); i++) {
            SettingRow setting = settings.get(i);
            if (setting.isVisible()) setting.onMouseDragged(localX, localY, button, deltaX, deltaY);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isActive()) return false;
        for (int i = 0; i < settings.size(); i++) {
            SettingRow setting = settings.get(i);
            // The first visible row that consumes the key stops the dispatch and the method
            // returns true.
            if (setting.isVisible() && setting.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isActive()) return false;
        for (int i = 0; i < settings.size(); i++) {
            SettingRow setting = settings.get(i);
            // Typed characters follow the same first-consumer rule as keys.
            if (setting.isVisible() && setting.charTyped(c, modifiers)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!isActive()) return false;
        double localX = scaleMouseX(mouseX, bounds);
        double localY = scaleMouseY(mouseY, bounds);
        for (int i = 0; i < settings.size(); i++) {
            SettingRow setting = settings.get(i);
            // Scrolling stops at the first visible row that consumes it. Otherwise false lets the
            // caller handle the scroll.
            if (setting.isVisible() && setting.mouseScrolled(localX, localY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Category getCategory() {
        // Every theme card is listed in the THEMES category.
        return Category.THEMES;
    }

    @Override
    public String getName() {
        return theme.getName();
    }

    @Override
    public int getSortGroup() {
        // The sort group comes from the user flag fixed at construction.
        return user ? SORT_USER : SORT_BUILTIN;
    }
}
