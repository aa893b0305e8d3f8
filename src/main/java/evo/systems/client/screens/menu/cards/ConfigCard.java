/*
 * Draws one saved configuration profile as a collapsible menu card and routes mouse and keyboard
 * input to it. Two modes hang off the header: a left click toggles the selected state, which lists
 * the Load, Save and Delete rows, and a right click toggles the sharing state, which shows a
 * description field, the share button and a status line. render reads both flags each frame to
 * drive the open spring and to store the bounds. The click, release and key handlers read the same
 * flags and hit-test against the bounds that render last stored, so input only lines up after a
 * render pass. getHeight reports the current expanded size.
 */
package evo.systems.client.screens.menu.cards;

import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.ScrollGlide;
import evo.systems.client.screens.menu.Tooltips;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Config card: click the header for Load/Save/Delete, right-click it to open a share panel
 * with a description and Share button that publishes to the community pool.
 */
public class ConfigCard extends CardBase {

    /**
     * Point size requested from the icon font for the header glyph.
     */
    private static final float ICON_SIZE = 6f;

    /**
     * Horizontal space between the header icon and the title, also reserved again before the
     * right-side hint.
     */
    private static final float TITLE_ICON_GAP = 10f;

    /**
     * Base header padding handed to RadiusFactory.contentInset, which returns the inset actually
     * used for the panel radius role and header size.
     */
    private static final float HEADER_BASE_INSET = 8f;

    /**
     * A fresh CornerRadii is requested from RadiusFactory each time the share field is drawn.
     */
    private static CornerRadii ROW_RADIUS() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    /**
     * Status line colours: SUCCESS after a completed share, FAILURE when export or publishing
     * reported an error.
     */
    private static final Color SUCCESS = new Color(88, 194, 125, 255);
    private static final Color FAILURE = new Color(226, 96, 96, 255);

    /**
     * Hint alpha is HINT_IDLE_ALPHA plus HINT_HOVER_ALPHA times header hover progress, so it runs
     * from 0.35 at rest to 0.70 when the header is fully hovered.
     */
    private static final float HINT_IDLE_ALPHA = 0.35f;
    private static final float HINT_HOVER_ALPHA = 0.35f;
    /**
     * Fixed height added below the header in sharing mode; it has to hold the 6px pad, 18px field,
     * 6px gap, the button and the status text drawn 21px below the button top in renderShare.
     */
    private static final float SHARE_BLOCK_HEIGHT = 62f;

    /**
     * Header tooltip text, picked by the sharing flag once header hover passes halfway.
     */
    private static final String HEADER_TOOLTIP_IDLE = "Click to open this profile, right click to share it";
    private static final String HEADER_TOOLTIP_SHARING = "Right click to leave sharing and go back to the profile actions";

    private final String configName;
    /**
     * Action rows shown in selected mode, in insertion order; rendering, getHeight and the input
     * loops all skip rows that report themselves invisible.
     */
    private final List<SettingRow> settings = new ArrayList<>();
    private final ActionButtonRow shareButton;
    /**
     * Created lazily by descriptionBox(); the share callback reads the field directly and so
     * checks it for null.
     */
    private evo.systems.client.screens.menu.TextField descriptionBox;

    /**
     * Whole card area from the last render, header-only when closed; every input handler scales
     * the mouse relative to it.
     */
    private final BoundsCache bounds = new BoundsCache();

    /**
     * Header strip only; clicks landing here toggle selected or sharing.
     */
    private final BoundsCache clickBounds = new BoundsCache();

    /**
     * Open progress from 0 to 1, aimed at 1 while selected or sharing; its value drives the glow
     * and the icon, title and row colour mixes.
     */
    private final Spring animation = Spring.layout(MotionRole.SETTLED, 0f);
    private final Spring hoverHeader = HoverPlates.spring();

    /**
     * Fed hover state and card geometry every frame so it can move the menu screen's scroll.
     */
    private final ScrollGlide autoScroll = new ScrollGlide();

    /**
     * After any header click at most one of selected and sharing is true, because each toggle
     * clears the other.
     */
    private boolean selected = false;
    private boolean sharing = false;
    /**
     * Last share status and when it was set; renderShare shows it only for 5000 ms after shareAt.
     */
    private String shareMessage;
    private boolean shareError;
    private long shareAt;

    /**
     * Builds the three action rows and the share button, each closing over configName so they
     * always act on this card's profile.
     */
    public ConfigCard(String configName) {
        this.configName = configName;

        settings.add(new ActionButtonRow(
                (ButtonSetting) new ButtonSetting("Load", () -> {
                    evo.Evolution.getInstance().getConfigManager().loadConfig(configName);
                    // The sound manager may be null, so every action checks it before playing the
                    // tab sound.
                    if (evo.Evolution.getInstance().getSoundManager() != null) {
                        evo.Evolution.getInstance().getSoundManager().playTab();
                    }
                }).description("Load this configuration profile")));

        settings.add(new ActionButtonRow(
                (ButtonSetting) new ButtonSetting("Save", () -> {
                    evo.Evolution.getInstance().getConfigManager().saveConfig(configName);
                    if (evo.Evolution.getInstance().getSoundManager() != null) {
                        evo.Evolution.getInstance().getSoundManager().playTab();
                    }
                }).description("Save your current settings to this profile")));

        settings.add(new ActionButtonRow(
                (ButtonSetting) new ButtonSetting("Delete", () -> {
                    // Delete is the only action that also refreshes the menu screen's config list,
                    // and it does so after the profile is removed.
                    evo.Evolution.getInstance().getConfigManager().deleteConfig(configName);
                    evo.Evolution.getInstance().getMenuScreen().refreshConfigs();
                    if (evo.Evolution.getInstance().getSoundManager() != null) {
                        evo.Evolution.getInstance().getSoundManager().playTab();
                    }
                }).description("Delete this configuration profile")));

        this.shareButton = new ActionButtonRow(
                (ButtonSetting) new ButtonSetting("Share to community", () -> {
                    // A null export stops here with an error status, before anything is published.
                    String json = evo.Evolution.getInstance().getConfigManager().exportConfig(configName);
                    if (json == null) {
                        showShare("Could not read config", true);
                        return;
                    }

                    // The interim status shows at once; the callback later replaces it, treating a
                    // null error as success and showing any other value as error text.
                    showShare("Sharing...", false);
                    // The null check covers a field that was never created; surrounding whitespace
                    // is trimmed from the typed text.
                    String description = descriptionBox == null ? "" : descriptionBox.getText().trim();
                    evo.systems.social.SharedPoolService.publish(configName, description, json,
                            error -> showShare(error == null ? "Shared to community" : error, error != null));
                    if (evo.Evolution.getInstance().getSoundManager() != null) {
                        evo.Evolution.getInstance().getSoundManager().playTab();
                    }
                }).description("Publish this config to the community pool"));
    }

    /**
     * Stamps the message with the current time so renderShare can expire it after five seconds;
     * every call restarts that window.
     */
    private void showShare(String message, boolean error) {
        this.shareMessage = message;
        this.shareError = error;
        this.shareAt = System.currentTimeMillis();
    }

    /**
     * Creates the description field on first use, capped at 160 characters, and returns the same
     * instance afterwards.
     */
    private evo.systems.client.screens.menu.TextField descriptionBox() {
        if (descriptionBox == null) {
            descriptionBox = new evo.systems.client.screens.menu.TextField(
                    new net.minecraft.client.model.geom.builders.UVPair(0, 0),
                    Fonts.MEDIUM.getFont(7), "Short description...", 100);
            descriptionBox.setMaxLength(160);
        }
        return descriptionBox;
    }

    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY, SizedFont font, float x, float y, float width, float alpha, int index, float clipTop, float clipBottom) {
        // The card counts as open in either mode, so the spring and the expanded bounds follow
        // both.
        boolean open = selected || sharing;
        animation.animateTo(open ? 1f : 0f);
        animation.update();

        float headerHeight = cardHeaderHeight();
        evo.systems.base.theme.Theme theme = evo.Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color accent = theme.getForegroundColor().mulAlpha(alpha);
        float expandedHeight = getHeight();

        Color containerColor = theme.getForegroundDark().mulAlpha(alpha);

        // Bounds are stored before any early return, so input handlers still hit-test against this
        // frame's layout when the card is culled.
        clickBounds.set(x, y, width, headerHeight);
        bounds.set(x, y, width, open ? expandedHeight : headerHeight);

        // Hover uses the scaled mouse and is forced off outside the visible clip band, so a card
        // scrolled out of view does not react.
        boolean hovered = bounds.contains(
                scaleMouseX(mouseX, bounds),
                scaleMouseY(mouseY, bounds));
        if (mouseY < clipTop || mouseY > clipBottom) hovered = false;

        hoverAnimation.animateTo(hovered ? 1f : 0f);
        float hoverT = hoverAnimation.update();

        // Auto-scroll runs before the cull check, so it keeps updating while the card is off
        // screen.
        if (evo.Evolution.getInstance().getMenuScreen() != null) {
            autoScroll.update(evo.Evolution.getInstance().getMenuScreen(), hovered,
                    getSettledHover(), autoScrollY(y), expandedHeight, width, clipTop, clipBottom);
        }

        // Example: with clipBottom 300, a card at y 310 is skipped entirely; the hover spring
        // above has already been stepped this frame.
        boolean culled = y > clipBottom || y + expandedHeight < clipTop;
        if (culled) {
            return;
        }

        // Each push is paired with a pop: headerPushed right after the header is drawn, cardPushed
        // at the very end of render.
        boolean cardPushed = HoverPlates.push(ctx, x, y, width, open ? expandedHeight : headerHeight, hoverT, HoverPlates.cardAmount(width));

        boolean headerLit = HoverPlates.hits(scaleMouseX(mouseX, bounds), scaleMouseY(mouseY, bounds), clickBounds, hoverHeader, HoverPlates.controlAmount(width));
        if (mouseY < clipTop || mouseY > clipBottom) headerLit = false;
        hoverHeader.animateTo(headerLit ? 1f : 0f);
        float headerHoverT = hoverHeader.update();

        // Everything is drawn 1px inside the outer bounds; a closed card uses the inner header
        // height for its body.
        float inset = 1f;
        float cx = x + inset;
        float cy = y + inset;
        float cw = width - inset * 2f;
        float ch = headerHeight - inset * 2f;
        float innerExpandedHeight = open ? expandedHeight - inset * 2f : ch;

        float glowT = animation.value();

        CardSurface.restShadow(ctx, cx, cy, cw, innerExpandedHeight, alpha);
        CardSurface.activeShadow(ctx, cx, cy, cw, innerExpandedHeight, alpha, glowT, theme.getColor());
        CardSurface.body(ctx, cx, cy, cw, innerExpandedHeight, ch, open, accent.getRGB(), containerColor.getRGB());
        HoverPlates.plateRow(ctx, cx, cy, cw, ch, HoverPlates.plateColor(theme), alpha, headerHoverT);
        boolean headerPushed = HoverPlates.push(ctx, cx, cy, cw, ch, headerHoverT, HoverPlates.controlAmount(cw));

        // Icon and title colours mix toward the accent and white as the open spring rises, and the
        // title is further lifted by header hover.
        Color headerIconColor = theme.getGray().mix(theme.getColor(), glowT).mulAlpha(alpha);
        Color titleColor = HoverPlates.liftText(theme.getGrayLight().mix(theme.getWhite(), glowT).mulAlpha(alpha), theme, headerHoverT);
        float headerInset = RadiusFactory.contentInset(RadiusRole.PANEL, HEADER_BASE_INSET, cw, ch);

        SizedFont icons = Fonts.ICONS.getFont(ICON_SIZE);
        ctx.drawText(icons, "g", cx + headerInset + HoverPlates.iconShift(headerHoverT), cy + (ch - icons.height()) / 2f, headerIconColor);

        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        float titleX = cx + headerInset + TITLE_ICON_GAP;
        float titleW = cw - headerInset * 2f - TITLE_ICON_GAP;

        // The right-aligned hint appears only outside sharing mode, and its width plus one gap
        // comes off the title width. Example: cw 120, inset 8 and hint width 30 give titleW 120 -
        // 16 - 10 - 40 = 54.
        if (!sharing) {
            String hint = "RMB share";
            float hintWidth = micro.width(hint);
            ctx.drawText(micro, hint, cx + cw - headerInset - hintWidth,
                    cy + (ch - micro.height()) / 2f,
                    theme.getGrayLight().mulAlpha(alpha * (HINT_IDLE_ALPHA + HINT_HOVER_ALPHA * headerHoverT)));
            titleW -= hintWidth + TITLE_ICON_GAP;
        }

        float textY = cy + (ch - font.height()) / 2f;
        // Math.max keeps the scroll width non-negative on very narrow cards.
        ctx.drawScrollingText(font, configName, titleX, textY, Math.max(0f, titleW), titleColor, true);

        if (headerHoverT > 0.5f) {
            Tooltips.tooltip(this, sharing ? HEADER_TOOLTIP_SHARING : HEADER_TOOLTIP_IDLE, clickBounds.x(), clickBounds.y(), clickBounds.width(), clickBounds.height(), Tooltips.Anchor.BELOW);
        }
        HoverPlates.pop(ctx, headerPushed);

        // Sharing wins over selected; the share block starts directly under the inner header.
        if (sharing) {
            renderShare(ctx, mouseX, mouseY, cx, cy + ch, cw, alpha, theme);
        } else if (selected) {
            // Rows stack below the header with cardSettingGap between them. settingY advances past
            // clipped rows too, so later rows keep their positions, and only rows overlapping the
            // clip band are drawn.
            float settingY = cy + ch + cardSettingGap();
            Color settingColor = theme.getWhiteGray().mix(theme.getGrayLight(), glowT).mulAlpha(alpha);

            for (SettingRow settingRow : settings) {
                if (!settingRow.isVisible()) {
                    continue;
                }
                float sh = settingRow.getHeight();
                if (settingY <= clipBottom && settingY + sh >= clipTop) {
                    settingRow.render(ctx, (float) scaleMouseX(mouseX, bounds), (float) scaleMouseY(mouseY, bounds), cx, settingY, cw, alpha, glowT, headerIconColor.getRGB(), titleColor.getRGB(), settingColor.getRGB(), theme);
                }
                settingY += sh + cardSettingGap();
            }
        }

        // Borders are drawn after the content, so they sit on top of the rows.
        CardSurface.border(ctx, cx, cy, cw, innerExpandedHeight, theme, alpha);
        CardSurface.activeBorder(ctx, cx, cy, cw, innerExpandedHeight, alpha, glowT, theme.getColor());
        HoverPlates.pop(ctx, cardPushed);
    }

    /**
     * Layout from the top: a 6px pad, an 18px field inset 6px on each side, a 6px gap, the share
     * button, then status text 21px below the button top. These offsets have to stay within
     * SHARE_BLOCK_HEIGHT.
     */
    private void renderShare(RenderContext ctx, float mouseX, float mouseY, float x, float y, float width, float alpha, evo.systems.base.theme.Theme theme) {
        float fieldY = y + 6f;
        float fieldHeight = 18f;
        boolean focused = descriptionBox().isSelected();

        ctx.drawSurface(evo.render.SurfaceKind.CONTROL, x + 6f, fieldY, width - 12f, fieldHeight, ROW_RADIUS(), theme.getForegroundColor().mulAlpha(0.6f * alpha));
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x + 6f, fieldY, width - 12f, fieldHeight,
                HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.CARD),
                focused ? theme.getColor().mulAlpha(0.85f * alpha) : theme.getForegroundStroke().mulAlpha(alpha));
        // Text width is the field width minus 14px, matching the 7px text padding used on the
        // left.
        descriptionBox().setWidth((int) (width - 12f - 14f));

        float fontHeight = descriptionBox().getFont().height();
        // Position is refreshed every frame to the same point passed to render below.
        descriptionBox().setPosition(new net.minecraft.client.model.geom.builders.UVPair(x + 6f + 7f, fieldY + (fieldHeight - fontHeight) / 2f));
        // The placeholder colour uses 0.35 alpha while focused and 0.75 otherwise.
        descriptionBox().render(ctx, x + 6f + 7f, fieldY + (fieldHeight - fontHeight) / 2f, theme.getWhite().mulAlpha(alpha), theme.getGrayLight().mulAlpha((focused ? 0.35f : 0.75f) * alpha));

        float buttonY = fieldY + fieldHeight + 6f;
        shareButton.render(ctx, (float) scaleMouseX(mouseX, bounds), (float) scaleMouseY(mouseY, bounds), x, buttonY, width, alpha, animation.value(), theme.getColor().getRGB(), theme.getWhite().getRGB(), theme.getWhiteGray().getRGB(), theme);

        SizedFont micro = TextRenderer.font(TextRole.MICRO);
        // Once the five-second window has passed, or no share has run yet, the line falls back to
        // naming the profile.
        boolean hasMessage = shareMessage != null && System.currentTimeMillis() - shareAt < 5000L;
        String text = hasMessage ? shareMessage : "Shares this profile as \"" + configName + "\"";
        Color color = hasMessage ? (shareError ? FAILURE : SUCCESS).mulAlpha(alpha) : theme.getGrayLight().mulAlpha(alpha * 0.8f);
        ctx.drawText(micro, text, x + 8f, buttonY + 21f, color);
    }

    @Override
    public float getHeight() {
        float total = 0f;
        if (sharing) {
            return cardHeaderHeight() + SHARE_BLOCK_HEIGHT;
        }

        if (selected && hasSettings()) {
            float gap = cardSettingGap();
            total = (float) (cardHeaderHeight() + settings.stream()
                    .filter(SettingRow::isVisible)
                    .mapToDouble(settingRow -> settingRow.getHeight() + gap)
                    .sum() + gap);
            return total;
        }

        return cardHeaderHeight();
    }

    /**
     * True whenever the list has rows, whether or not any of them is visible.
     */
    private boolean hasSettings() {
        return !this.settings.isEmpty();
    }

    /**
     * Tests against clickBounds, the header strip, together with the header hover spring.
     */
    private boolean headerHit(double mouseX, double mouseY) {
        return HoverPlates.hitsControl(mouseX, mouseY, clickBounds, hoverHeader);
    }

    /**
     * A right click on the header toggles sharing, clears selected and returns, so that click
     * never reaches the share panel; leaving sharing also unfocuses the field.
     */
    @Override
    public void onMouseClicked(double mouseX, double mouseY, evo.util.input.MouseButton button) {
        double scaleMouseX = scaleMouseX(mouseX, bounds);
        double scaleMouseY = scaleMouseY(mouseY, bounds);

        boolean headerHit = headerHit(scaleMouseX, scaleMouseY);
        if (headerHit && button == evo.util.input.MouseButton.RIGHT) {
            sharing = !sharing;
            selected = false;
            if (!sharing) {
                descriptionBox().setSelected(false);
            }
            if (evo.Evolution.getInstance().getSoundManager() != null) {
                evo.Evolution.getInstance().getSoundManager().playClick();
            }
            return;
        }

        // A left click on the header toggles selected, leaves sharing and unfocuses the field,
        // then falls through, so the rows of the new state also receive the same click.
        if (headerHit && button == evo.util.input.MouseButton.LEFT) {
            selected = !selected;
            sharing = false;
            descriptionBox().setSelected(false);
            if (evo.Evolution.getInstance().getSoundManager() != null) {
                evo.Evolution.getInstance().getSoundManager().playClick();
            }
        }

        // Only the active mode's controls receive clicks, using coordinates scaled against bounds.
        if (sharing) {
            descriptionBox().onMouseClicked(scaleMouseX, scaleMouseY, button);
            shareButton.onMouseClicked(scaleMouseX, scaleMouseY, button);
        } else if (selected) {
            for (SettingRow settingRow : settings) {
                if (!settingRow.isVisible()) {
                    continue;
                }
                settingRow.onMouseClicked(scaleMouseX, scaleMouseY, button);
            }
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, evo.util.input.MouseButton button) {
        double scaleMouseX = scaleMouseX(mouseX, bounds);
        double scaleMouseY = scaleMouseY(mouseY, bounds);

        if (sharing) {
            shareButton.onMouseReleased(scaleMouseX, scaleMouseY, button);
            return;
        }

        if (selected) {
            for (SettingRow settingRow : settings) {
                if (!settingRow.isVisible()) {
                    continue;
                }
                settingRow.onMouseReleased(scaleMouseX, scaleMouseY, button);
            }
        }
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, evo.util.input.MouseButton button, double deltaX, double deltaY) {
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (sharing && descriptionBox().isSelected()) {
            return descriptionBox().keyPressed(keyCode, scanCode, modifiers);
        }
        return false;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (sharing && descriptionBox().isSelected()) {
            return descriptionBox().charTyped(chr, modifiers);
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double verticalAmount, double horizontalAmount) {
        return false;
    }

    @Override
    public int getSortGroup() {
        return 2;
    }

    @Override
    public Category getCategory() {
        return Category.CONFIGS;
    }

    @Override
    public String getName() {
        return configName;
    }
}
