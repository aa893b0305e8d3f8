/*
 * Renders one community-pool config as a collapsible card and connects its action rows to
 * SharedPoolService. The constructor builds the rows once. Download is always added, and Unshare
 * only when the entry is the viewer's own. Each row sets busy, and when the service's callback
 * arrives it clears busy and records a timed status message. render runs every frame: it settles
 * the open/close spring, draws the header with title, status or loading dots and a tag pill, and
 * while selected also draws the description and rows. A header click toggles selected, which
 * changes getHeight and the bounds used for hover and input.
 */
package evo.systems.client.screens.menu.cards;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.LoadingDots;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.ScrollGlide;
import evo.systems.client.screens.menu.Tooltips;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.systems.social.SharedPoolService;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared config in the community pool, shown with a share badge. The body
 * holds a download action; your own shares additionally offer an unshare
 * action.
 */
public class CommunityConfigCard extends CardBase {

    /**
     * Status colours for the sub-line: the first for a finished action, the second when the
     * service callback reported an error.
     */
    private static final Color SUCCESS = new Color(88, 194, 125, 255);
    private static final Color FAILURE = new Color(226, 96, 96, 255);
    /**
     * Height of the optional description line; render and getHeight both add it, so the two must
     * stay in step.
     */
    private static final float SUB_LINE_HEIGHT = 13.0f;
    private static final float HEADER_BASE_HEIGHT = 34.0f;
    private static final float HEADER_BASE_INSET = 8.0f;
    private static final float TITLE_ICON_GAP = 13.0f;
    private static final float TAG_HEIGHT = 10.0f;
    private static final float TAG_PLATE_ALPHA = 0.9f;
    private static final float TAG_TINT_ALPHA = 0.22f;
    private static final float HEADER_TITLE_TOP = 6.0f;
    private static final float SUB_LINE_BOTTOM_PAD = 6.0f;
    private static final float TAG_TEXT_BASELINE_NUDGE = 0.5f;
    private static final String HEADER_TOOLTIP_MINE = "Config you shared, click for its actions";
    private static final String HEADER_TOOLTIP_COMMUNITY = "Config from the community pool, click to download it";

    /**
     * Fixed for the card's lifetime; its mine flag decides the rows, badge glyph, tag text and
     * tooltip.
     */
    private final SharedPoolService.PoolEntry entry;
    /**
     * Rows drawn and fed input only while selected, in insertion order: Download first, then
     * Unshare when present.
     */
    private final List<SettingRow> settings = new ArrayList<>();
    /**
     * Covers the whole card while selected and only the header while closed; clickBounds always
     * covers just the header. Both are refreshed in render.
     */
    private final BoundsCache bounds = new BoundsCache();
    private final BoundsCache clickBounds = new BoundsCache();
    private final Spring animation = Spring.layout(MotionRole.SETTLED, 0f);
    private final Spring hoverHeader = HoverPlates.spring();
    private final ScrollGlide autoScroll = new ScrollGlide();
    private boolean selected;
    /**
     * Never cleared once set; it simply stops showing when messageAt is 5000 ms or more in the
     * past.
     */
    private String message;
    private boolean messageError;
    private long messageAt;
    /**
     * True from an action's start until its callback runs; while set, loading dots replace the
     * sub-line.
     */
    private boolean busy;

    public CommunityConfigCard(SharedPoolService.PoolEntry entry) {
        this.entry = entry;
        settings.add(new ActionButtonRow((ButtonSetting) new ButtonSetting("Download", () -> {
            // Set before the call, so the dots show until the callback. The callback gets null on
            // success, or an error text that is then shown in the failure colour.
            busy = true;
            SharedPoolService.download(entry, error -> {
                busy = false;
                showMessage(error == null ? "Saved to your configs" : error, error != null);
            });
            if (Evolution.getInstance().getSoundManager() != null)
                Evolution.getInstance().getSoundManager().playTab();
        }).description("Save this config to your profiles, then load it from the list")));
        if (entry.mine()) {
            settings.add(new ActionButtonRow((ButtonSetting) new ButtonSetting("Unshare", () -> {
                busy = true;
                SharedPoolService.unpublish(entry.id(), error -> {
                    busy = false;
                    showMessage(error == null ? "Removed" : error, error != null);
                });
            }).description("Remove this config from the community pool")));
        }
    }

    /**
     * Stamps the current time so subLine and subColor can show this text for the next 5000 ms.
     */
    private void showMessage(String text, boolean error) {
        this.message = text;
        this.messageError = error;
        this.messageAt = System.currentTimeMillis();
    }

    private String subLine() {
        // A message set at time t shows on reads up to t+4999; from t+5000 the author and download
        // line returns.
        if (message != null && System.currentTimeMillis() - messageAt < 5000)
            return message;
        // Singular only for exactly one: 1 gives "1 download", while 0 or 2 take the plural form.
        String downloads = entry.downloads() == 1 ? "1 download" : entry.downloads() + " downloads";
        String origin = entry.mine() ? "shared by you" : "by " + entry.author();
        return origin + " - " + downloads;
    }

    /**
     * Uses the same 5000 ms test as subLine, so the text and its colour switch over together.
     */
    private Color subColor(Theme theme, float alpha) {
        if (message != null && System.currentTimeMillis() - messageAt < 5000)
            return (messageError ? FAILURE : SUCCESS).mulAlpha(alpha);
        return theme.getGrayLight().mulAlpha(alpha * 0.85f);
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, SizedFont titleFont, float x, float y, float width, float alpha, int cardCount, float clipTop, float clipBottom) {
        // The target follows selected each frame; the spring's value drives shadow, border, label
        // and row colours as the card opens or closes.
        animation.animateTo(selected ? 1f : 0f);
        animation.update();

        float headerHeight = cardHeaderHeight(HEADER_BASE_HEIGHT);
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color backgroundColor = theme.getForegroundColor().mix(theme.getColor(), 0.09f).mulAlpha(alpha);
        Color borderColor = theme.getForegroundDark().mulAlpha(alpha);
        float fullHeight = getHeight();
        clickBounds.set(x, y, width, headerHeight);
        bounds.set(x, y, width, selected ? fullHeight : headerHeight);

        // Hover is tested with scaled mouse coordinates against the full current bounds.
        boolean hovered = bounds.contains(scaleMouseX(mouseX, bounds), scaleMouseY(mouseY, bounds));
        // A pointer outside the visible scroll range can't hover, even when it lies over a
        // clipped-off part of the card.
        if (mouseY < clipTop || mouseY > clipBottom) hovered = false;
        hoverAnimation.animateTo(hovered ? 1f : 0f);
        float hover = hoverAnimation.update();

        // Runs before the off-screen return below, so auto-scroll keeps updating while the card is
        // out of view.
        if (Evolution.getInstance().getMenuScreen() != null)
            autoScroll.update(Evolution.getInstance().getMenuScreen(), hovered, getSettledHover(), autoScrollY(y), fullHeight, width, clipTop, clipBottom);
        // Stops drawing when the card lies wholly outside clipTop..clipBottom; the springs and
        // bounds above have already been updated.
        if (y > clipBottom || y + fullHeight < clipTop) return;

        boolean cardPushed = HoverPlates.push(context, x, y, width, selected ? fullHeight : headerHeight, hover, HoverPlates.cardAmount(width));
        boolean headerHovered = HoverPlates.hits(scaleMouseX(mouseX, bounds), scaleMouseY(mouseY, bounds), clickBounds, hoverHeader, HoverPlates.controlAmount(width));
        if (mouseY < clipTop || mouseY > clipBottom) headerHovered = false;
        hoverHeader.animateTo(headerHovered ? 1f : 0f);
        float headerHover = hoverHeader.update();

        // The one-pixel inset on every side leaves room for the border that is drawn last.
        float baseX = x + 1, baseY = y + 1, baseWidth = width - 2, baseHeight = headerHeight - 2;
        float surfaceHeight = selected ? fullHeight - 2 : baseHeight;
        float activeProgress = animation.value();

        CardSurface.restShadow(context, baseX, baseY, baseWidth, surfaceHeight, alpha);
        CardSurface.activeShadow(context, baseX, baseY, baseWidth, surfaceHeight, alpha, activeProgress, theme.getColor());
        CardSurface.body(context, baseX, baseY, baseWidth, surfaceHeight, baseHeight, selected,
                backgroundColor.getRGB(), borderColor.getRGB());
        HoverPlates.plateRow(context, baseX, baseY, baseWidth, baseHeight, HoverPlates.plateColor(theme), alpha, headerHover);

        // Pushes are nested: this header push is popped before the tooltip, and the earlier card
        // push is popped at the very end.
        boolean headerPushed = HoverPlates.push(context, baseX, baseY, baseWidth, baseHeight, headerHover, HoverPlates.controlAmount(baseWidth));
        Color iconColor = theme.getColor().mulAlpha(alpha);
        Color labelColor = theme.getGrayLight().mix(theme.getWhite(), activeProgress).mulAlpha(alpha);
        labelColor = HoverPlates.liftText(labelColor, theme, headerHover);
        float contentInset = RadiusFactory.contentInset(RadiusRole.PANEL, HEADER_BASE_INSET, baseWidth, baseHeight);

        // Badge icon: a different glyph for your own shares.
        SizedFont badgeIcon = Fonts.ICONS.getFont(6f);
        float iconY = baseY + (baseHeight - badgeIcon.height()) / 2f;
        context.drawText(badgeIcon, entry.mine() ? "g" : "u",
                baseX + contentInset + HoverPlates.iconShift(headerHover), iconY, iconColor);

        float titleX = baseX + contentInset + TITLE_ICON_GAP;
        SizedFont tagFont = TextRenderer.font(TextRole.MICRO);
        String tag = entry.mine() ? "SHARED" : "COMMUNITY";
        float tagWidth = tagFont.width(tag) + 10f;
        float tagHeight = TAG_HEIGHT;
        // Right-aligned pill; its width is the text width plus 10 units of padding.
        float tagX = baseX + baseWidth - contentInset - tagWidth;
        float tagY = baseY + (baseHeight - tagHeight) / 2f;
        // With baseX 0 and contentInset 8, titleX is 21; a tagX of 100 then gives 100 - 13 - 21 =
        // 66. A tag that crowds the title yields 0, never a negative width.
        float titleWidth = Math.max(0f, (tagX - TITLE_ICON_GAP) - titleX);
        SizedFont subFont = TextRenderer.font(TextRole.MICRO);

        context.drawScrollingText(titleFont, entry.name(), titleX, baseY + HEADER_TITLE_TOP, titleWidth, labelColor, true);
        // Anchored to the header's bottom edge, so the sub-line stays put if the header height
        // changes.
        float subLineY = baseY + baseHeight - subFont.height() - SUB_LINE_BOTTOM_PAD;
        if (busy) {
            LoadingDots.render(context, titleX, subLineY + subFont.height() / 2f, theme.getColor(), alpha);
        } else {
            context.drawScrollingText(subFont, subLine(), titleX, subLineY, titleWidth, subColor(theme, alpha), true);
        }

        CornerRadii tagRadii = RadiusFactory.pill(tagHeight);
        // Two layers: an opaque-ish plate, then a faint accent tint drawn over it.
        context.drawSurface(SurfaceKind.CONTROL, tagX, tagY, tagWidth, tagHeight, tagRadii, theme.getForegroundLight().mulAlpha(alpha * TAG_PLATE_ALPHA));
        context.drawSurface(SurfaceKind.CONTROL, tagX, tagY, tagWidth, tagHeight, tagRadii, theme.getColor().mulAlpha(alpha * TAG_TINT_ALPHA));
        context.drawText(tagFont, tag,
                tagX + (tagWidth - tagFont.width(tag)) / 2f,
                tagY + (tagHeight - tagFont.height()) / 2f + TAG_TEXT_BASELINE_NUDGE,
                theme.getColor().mulAlpha(alpha));
        HoverPlates.pop(context, headerPushed);

        // Header tooltip describes what a click on the header does.
        if (headerHover > 0.5f)
            Tooltips.tooltip(this, entry.mine()
                    ? HEADER_TOOLTIP_MINE
                    : HEADER_TOOLTIP_COMMUNITY,
                    clickBounds.x(), clickBounds.y(), clickBounds.width(), clickBounds.height(), Tooltips.Anchor.BELOW);

        if (selected) {
            // Rows start 6 units below the header, matching the fixed 6 in getHeight.
            float settingY = baseY + baseHeight + 6f;
            if (!entry.description().isEmpty()) {
                context.drawScrollingText(subFont, entry.description(), baseX + contentInset, settingY, baseWidth - contentInset * 2f, theme.getWhiteGray().mulAlpha(alpha * 0.9f), true);
                settingY += SUB_LINE_HEIGHT;
            }
            Color settingValueColor = theme.getWhiteGray().mix(theme.getGrayLight(), activeProgress).mulAlpha(alpha);
            for (SettingRow setting : settings) {
                if (!setting.isVisible()) continue;
                float rowHeight = setting.getHeight();
                // Rows outside the clip range are skipped but still advance settingY, so later
                // rows keep their positions.
                if (settingY <= clipBottom && settingY + rowHeight >= clipTop)
                    setting.render(context, (float) scaleMouseX(mouseX, bounds), (float) scaleMouseY(mouseY, bounds), baseX, settingY, baseWidth, alpha, activeProgress, iconColor.getRGB(), labelColor.getRGB(), settingValueColor.getRGB(), theme);
                settingY += rowHeight + cardSettingGap();
            }
        }

        CardSurface.border(context, baseX, baseY, baseWidth, surfaceHeight, theme, alpha);
        CardSurface.activeBorder(context, baseX, baseY, baseWidth, surfaceHeight, alpha, activeProgress, theme.getColor());
        HoverPlates.pop(context, cardPushed);
    }

    @Override
    public float getHeight() {
        // A closed card is just its header.
        if (!selected) return cardHeaderHeight(HEADER_BASE_HEIGHT);
        float descriptionHeight = entry.description().isEmpty() ? 0f : SUB_LINE_HEIGHT;
        float gap = cardSettingGap();
        // Example: header H, no description and two visible rows of height 20 with gap g give H +
        // 6 + (20 + g) * 2 + g. The final gap pads the bottom.
        return (float) (cardHeaderHeight(HEADER_BASE_HEIGHT) + 6f + descriptionHeight
                + settings.stream().filter(SettingRow::isVisible).mapToDouble(setting -> setting.getHeight() + gap).sum() + gap);
    }

    /**
     * Hit-testing relies on clickBounds as set by the latest render, so the card must have been
     * rendered before clicks are meaningful.
     */
    private boolean headerHit(double mouseX, double mouseY) {
        return HoverPlates.hitsControl(mouseX, mouseY, clickBounds, hoverHeader);
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Scaled once here; the same scaled coordinates go to the header test and to every row.
        mouseX = scaleMouseX(mouseX, bounds);
        mouseY = scaleMouseY(mouseY, bounds);
        if (headerHit(mouseX, mouseY)) {
            selected = !selected;
            if (Evolution.getInstance().getSoundManager() != null)
                Evolution.getInstance().getSoundManager().playClick();
        }
        // A click that has just opened the card is also passed on to the visible rows in the same
        // call.
        if (selected) {
            for (SettingRow setting : settings)
                if (setting.isVisible()) setting.onMouseClicked(mouseX, mouseY, button);
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Releases are ignored while closed, matching clicks, which reach rows only when selected.
        if (!selected) return;
        mouseX = scaleMouseX(mouseX, bounds);
        mouseY = scaleMouseY(mouseY, bounds);
        for (SettingRow setting : settings)
            if (setting.isVisible()) setting.onMouseReleased(mouseX, mouseY, button);
    }

    /**
     * Drags are ignored; the rows receive only clicks and releases.
     */
    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Returning false reports the key as unhandled.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    // Shared entries rank by their download count.
    @Override
    public int getSortGroup() {
        return 3;
    }

    @Override
    public float getSortRank() {
        // The rank is the raw download count, widened to float.
        return entry.downloads();
    }

    @Override
    public Category getCategory() {
        return Category.CONFIGS;
    }

    @Override
    public String getName() {
        // Joins name and author with a single space, so the returned name contains both.
        return entry.name() + " " + entry.author();
    }
}
