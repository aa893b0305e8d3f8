/*
 * Draws the title menu each frame over the positions that TitleMenuLayout computes. render only
 * draws when the current screen matches the layout, and it brackets the drawing in shape and batch
 * passes. draw then paints from back to front: the backdrop first, then the card column, then the
 * unshifted corner controls, and the tooltips last. The card column slides as one through a pose
 * translation tied to intro progress, and the mouse Y it tests against is shifted by the same
 * amount. Every alpha is scaled by that progress, so everything fades in together. Each slot's
 * hover animation advances whenever the slot is drawn.
 */
package evo.systems.client.screens.title;

import evo.Evolution;
import evo.render.CornerColors;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.OverlayDrawer;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.auth.AuthService;
import evo.systems.auth.UserInfo;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.MenuBackgroundManager;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.Tooltips;
import evo.util.BuildInfo;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Paints the title menu's chrome — backdrop, panel, brand, button slots,
 * account card, footer and version stamp — over the slots laid out by
 * {@link TitleMenuLayout}.
 */
public final class TitleMenuRenderer implements MinecraftAccess {
    /**
     * Static-only holder; never instantiated.
     */
    private TitleMenuRenderer() {}

    /**
     * Drawn centered inside the brand tile.
     */
    private static final Identifier LOGO = Evolution.id("icons/logo.png");
    /**
     * Used whenever AuthService.avatarTexture() returns null.
     */
    private static final Identifier FALLBACK_AVATAR = Evolution.id("icons/avatar.png");

    /** Muted red for danger slots. */
    private static final Color DANGER = new Color(232, 84, 84);

    /**
     * Section captions drawn above each row group; the extras and mods captions appear only when
     * those lists are non-empty.
     */
    private static final String CAPTION_PRIMARY = "PLAY";
    private static final String CAPTION_EXTRAS = "CLIENT";
    private static final String CAPTION_MODS = "MODS";

    // ===== Surface, spacing & motion =====

    /** Full-bleed scrim laid over the backdrop image in the theme's background color. */
    private static final float SCRIM_ALPHA = 0.30F;

    /** Top and bottom edge bands fading from the background color to transparent. */
    private static final float BAND_ALPHA = 0.55F;
    /**
     * Fraction of screen height each band covers; a 480-tall screen gives bands 105.6 units high.
     */
    private static final float BAND_HEIGHT_RATIO = 0.22F;

    /** Multiplier on the panel's background fill alpha. */
    private static final float WINDOW_FILL_BOOST = 4.0F;

    /** The whole menu settles upward as one into its final place. */
    private static final float PANEL_SLIDE = 14.0F;

    /** The card's rim: a theme-colored stroke, a soft halo shadow and an
     *  animated gloss. */
    private static final float PANEL_BORDER_ALPHA = 0.9F;
    /**
     * Softness handed to drawShadow for the theme-colored halo; this and the two alphas below are
     * multiplied by enter.
     */
    private static final float PANEL_HALO_SOFTNESS = 26.0F;
    private static final float PANEL_HALO_ALPHA = 0.20F;
    private static final float PANEL_GLOSS_ALPHA = 0.22F;

    /** The brand mark is a translucent tile with a theme-colored rim, with
     *  the logo drawn on it and the wordmark beside it. */
    private static final float BRAND_TILE_ALPHA = 0.55F;
    /**
     * Horizontal gap between the brand tile and its text block.
     */
    private static final float BRAND_GAP = 7.0F;
    /**
     * Vertical gap between the two stacked text lines; the account card reuses it between name and
     * role.
     */
    private static final float BRAND_LINE_GAP = 1.5F;

    /** Small uppercase caption above each section, with a rule running to
     *  the column edge. */
    private static final float CAPTION_INSET = 3.0F;
    /**
     * Caption text alpha; the rule's alpha is additionally scaled by the classic fade.
     */
    private static final float CAPTION_ALPHA = 0.55F;
    /**
     * Space between the end of the caption text and the start of its rule.
     */
    private static final float CAPTION_RULE_GAP = 5.0F;
    private static final float CAPTION_RULE_ALPHA = 0.5F;

    /** Row surface that brightens on hover with a theme-colored wash; icon
     *  column and trailing slack of the row geometry. */
    private static final float ROW_PAD = 8F;
    /**
     * The label starts ROW_PAD + ROW_ICON_COLUMN = 23 units in from the row's left edge, leaving
     * that column for the glyph or badge.
     */
    private static final float ROW_ICON_COLUMN = 15F;
    /**
     * Right-side slack kept free of label text, so scrolling text stops short of the chevron area.
     */
    private static final float ROW_TRAIL = 10F;
    /**
     * Row surface alpha ramps from 0.50 at rest to 0.92 at full hover.
     */
    private static final float ROW_ALPHA = 0.50F;
    private static final float ROW_HOVER_ALPHA = 0.42F;
    /**
     * Peak alpha of the top-to-bottom tint wash, reached at full hover.
     */
    private static final float ROW_TINT_ALPHA = 0.26F;
    /**
     * Icon, label and chevron slide right by up to 1.2 units as hover reaches 1.
     */
    private static final float ROW_SHIFT = 1.2F;
    /**
     * Enabled label alpha goes from 0.78 at rest to 1.0 hovered; at half hover it is 0.89.
     */
    private static final float LABEL_REST_ALPHA = 0.78F;

    /** Thin theme-colored accent bar inset from the hovered row's left edge. */
    private static final float ACCENT_INSET = 2.0F;
    /**
     * Accent bar width; its height is row height × 0.5 × hover, so a 20-tall row at full hover
     * gets a 10-tall bar.
     */
    private static final float ACCENT_WIDTH = 2.5F;
    private static final float ACCENT_HEIGHT_RATIO = 0.50F;

    /** Icon glyph and badge sizes. */
    private static final float ICON_GLYPH_SIZE = 7.0F;
    /**
     * Square size of a badge texture when it replaces the icon glyph.
     */
    private static final float BADGE_SIZE = 10.0F;
    /**
     * Badge opacity multiplier for disabled rows.
     */
    private static final float BADGE_DISABLED_ALPHA = 0.40F;

    /** Chevron shown on a row's trailing edge while hovered. */
    private static final float CHEVRON_SIZE = 5.0F;

    /** Icon buttons grow by a small scale on hover. */
    private static final float ICON_BUTTON_HOVER_SCALE = 0.05F;
    /**
     * Accent fill alpha laid over a selected icon button in its tone color.
     */
    private static final float SELECTED_FILL_ALPHA = 0.35F;

    /** Avatar inset inside the account card, with the name/role text block
     *  vertically centered beside it. */
    private static final float AVATAR_INSET = 2.5F;
    /**
     * Gap between the avatar and the name/role text.
     */
    private static final float AVATAR_TEXT_GAP = 6.0F;
    /**
     * Alpha of the ring drawn around the avatar.
     */
    private static final float AVATAR_RING_ALPHA = 0.80F;

    /** Footer links use lifted text on hover. */
    private static final float FOOTER_TEXT_ALPHA = 0.7F;
    /** Bottom-left build stamp margin. */
    private static final float VERSION_MARGIN = 4F;
    /**
     * Dividers are inset this much on both sides of the content column.
     */
    private static final float DIVIDER_INSET = 4F;

    /** Hover progress above which hover effects are drawn. */
    private static final float HOVER_VISIBLE = 0.001F;

    /** Hover progress past which a slot's tooltip appears. */
    private static final float TOOLTIP_VISIBLE = 0.5F;

    /** Border alpha used for keyboard focus (and selection on icon buttons). */
    private static final float FOCUS_ALPHA = 0.85F;

    /** Cached {@link BuildInfo#friendlyString()}, computed once. */
    private static String versionText;

    /**
     * Entry point; does nothing unless the active screen is the one TitleMenuLayout describes.
     */
    public static void render() {
        Screen current = mc.gui.screen();
        TitleMenuLayout layout = TitleMenuLayout.INSTANCE;
        if (current == null || !layout.matches(current)) {
            return;
        }

        // Opens a GUI batch only when none is already recording, so this call never nests a second
        // begin inside an outer batch.
        boolean batched = !GuiBatchRenderer.isRecording();
        ShapeRenderer.beginGui();
        if (batched) {
            GuiBatchRenderer.begin();
        }
        // The finally block closes whatever was opened, even if drawing throws, so the batch and
        // shape passes stay paired.
        try {
            draw(layout);
        } finally {
            if (batched) {
                GuiBatchRenderer.end();
            }
            ShapeRenderer.endGui();
        }
    }

    private static void draw(TitleMenuLayout layout) {
        var theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        // Clamped so that overshoot in intro progress cannot push alphas or the slide past their
        // end values.
        float enter = Mth.clamp(layout.introProgress(), 0f, 1f);

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();
        // Mouse positions stay as floats for hit testing; only the RenderContext copy is rounded.
        float mouseX = scaledMouseX(screenWidth);
        float mouseY = scaledMouseY(screenHeight);
        RenderContext frame = RenderContext.of(Math.round(mouseX), Math.round(mouseY), 0f);
        // Must run before any slot queues a tooltip this frame; Tooltips.render at the end then
        // draws what was queued.
        Tooltips.beginFrame();

        drawBackdrop(frame, theme, screenWidth, screenHeight);

        // The whole menu settles as one upward into its final place.
        float settle = (1f - enter) * PANEL_SLIDE;

        // Card drawn before the text batch opens.
        frame.pushMatrix();
        // settle is 14 at enter 0, 7 at enter 0.5 and 0 once the intro finishes, so the column
        // rises into place.
        frame.pose().translate(0f, settle);
        // The card goes down before FontRenderer.beginBatch so that its surfaces sit under all
        // batched text.
        drawPanel(frame, layout, theme, enter);

        // Text of the sliding column is batched together.
        FontRenderer.beginBatch();
        drawBrand(frame, layout, theme, enter);
        drawCaption(frame, layout, theme, CAPTION_PRIMARY, layout.getPrimaryTop(), enter);
        // Slots hold unshifted layout coordinates while being drawn settle units lower, so the
        // mouse is shifted back; a cursor at y=100 with settle 7 is tested at 93.
        drawRows(frame, layout.getPrimary(), theme, enter, mouseX, mouseY - settle);
        // The extras caption and rows are skipped entirely when the layout has no extras slots;
        // the mods check below works the same way.
        if (!layout.getExtras().isEmpty()) {
            drawCaption(frame, layout, theme, CAPTION_EXTRAS, layout.getExtrasTop(), enter);
            drawRows(frame, layout.getExtras(), theme, enter, mouseX, mouseY - settle);
        }
        if (!layout.getMods().isEmpty()) {
            drawCaption(frame, layout, theme, CAPTION_MODS, layout.getModsTop(), enter);
            drawRows(frame, layout.getMods(), theme, enter, mouseX, mouseY - settle);
        }
        // Icon buttons use the same shifted mouse Y because they are drawn inside the translated
        // pose.
        drawIconButtons(frame, layout, theme, enter, mouseX, mouseY - settle);
        drawAccount(frame, layout, theme, enter);
        FontRenderer.endBatch();
        // Restores the untranslated pose before the corner controls, which do not slide.
        frame.popMatrix();

        // Corner buttons, footer and version stamp are drawn outside the
        // intro slide, against the unshifted mouse position.
        FontRenderer.beginBatch();
        // Corner buttons and footer hit-test against the raw mouse position because they are drawn
        // without the settle offset.
        drawCornerButtons(frame, layout, theme, enter, mouseX, mouseY);
        drawFooter(frame, layout, theme, enter, mouseX, mouseY);
        // The stamp is positioned from screenHeight, so it stays pinned to the bottom-left corner.
        drawVersion(frame, theme, enter, screenHeight);
        FontRenderer.endBatch();

        // Tooltips above everything else.
        Tooltips.render(frame, enter, 0f, 0f, screenWidth, screenHeight);
    }

    // ===== Backdrop =====

    private static void drawBackdrop(RenderContext frame, Theme theme, int screenWidth, int screenHeight) {
        // Fall back to a flat background fill when no backdrop image was drawn.
        if (!MenuBackgroundManager.renderImmediate(frame.pose(), screenWidth, screenHeight)) {
            // Flat fill is drawn only when renderImmediate reports that it drew nothing.
            frame.drawRect(0f, 0f, screenWidth, screenHeight, theme.getBackgroundColor());
        }

        // The scrim and both bands are all drawn in this color, so they blend toward the theme
        // background.
        Color base = theme.getBackgroundColor();

        // Uniform scrim in the theme's background color.
        frame.drawRect(0f, 0f, screenWidth, screenHeight, base.mulAlpha(SCRIM_ALPHA));

        // Top/bottom edge bands fading toward the middle of the screen.
        Color transparent = base.mulAlpha(0f);
        Color band = base.mulAlpha(BAND_ALPHA);
        // Bands scale with screen height rather than with the panel.
        float bandHeight = screenHeight * BAND_HEIGHT_RATIO;

        // The two bands take the same opaque/transparent colors with the corner pairs swapped, so
        // each one fades from the screen edge toward the middle.
        frame.drawRoundedRect(
                0f, 0f, screenWidth, bandHeight,
                RadiusFactory.all(RadiusRole.HAIRLINE),
                CornerColors.of(band, transparent, band, transparent)
        );
        frame.drawRoundedRect(
                0f, screenHeight - bandHeight, screenWidth, bandHeight,
                RadiusFactory.all(RadiusRole.HAIRLINE),
                CornerColors.of(transparent, band, transparent, band)
        );
    }

    // ===== Main card =====

    private static void drawPanel(RenderContext frame, TitleMenuLayout layout, Theme theme, float enter) {
        // The card uses the panel rectangle, which is larger than the content column the rows and
        // captions use.
        float x = layout.getPanelX();
        float y = layout.getPanelY();
        float width = layout.getPanelWidth();
        float height = layout.getPanelHeight();
        // One radius set is shared by the halo, the shadow, the surface, the gloss and the rim, so
        // all of them line up.
        CornerRadii radii = RadiusFactory.all(RadiusRole.WINDOW);

        // Halo alpha reaches 0.20 of the theme color at full intro.
        ShapeRenderer.drawShadow(frame.pose(), x, y, width, height,
                PANEL_HALO_SOFTNESS, radii, theme.getColor().mulAlpha(enter * PANEL_HALO_ALPHA));
        OverlayDrawer.shadow(frame, x, y, width, height, radii, Elevation.OVERLAY, enter);
        // Fill alpha is the background alpha × enter × 4; at enter 0.25 the multiplier is exactly
        // 1.
        frame.drawSurface(SurfaceKind.WINDOW, x, y, width, height, radii, theme.getBackgroundColor().mulAlpha(enter * WINDOW_FILL_BOOST));

        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawAnimatedGloss(frame.pose(), x, y, width, height,
                radii, enter * PANEL_GLOSS_ALPHA);
        // Theme-colored rim around the card.
        ShapeRenderer.drawRoundedBorder(frame.pose(), x, y, width, height,
                HudMetrics.borderRim(), radii, theme.getColor().mulAlpha(enter * PANEL_BORDER_ALPHA));

        // Section seams scale with the classic fade; the icon seam only when icons exist.
        float seam = GlassBackdrop.classicFade();
        if (!layout.getIcons().isEmpty()) {
            // The divider over the icon row is drawn only when icon slots exist; the account
            // divider below is always drawn.
            drawDivider(frame, layout, layout.getIconsTop(), enter * seam);
        }
        drawDivider(frame, layout, layout.getAccountTop(), enter * seam);
    }

    /**
     * Places a horizontal rule halfway into the section gap above boundary, spanning the content
     * width minus DIVIDER_INSET on each side.
     */
    private static void drawDivider(RenderContext frame, TitleMenuLayout layout, float boundary, float alpha) {
        float gap = layout.getMetrics().sectionGap();
        float column = layout.getContentWidth() - DIVIDER_INSET * 2f;
        OverlayDrawer.divider(frame, layout.getContentX() + DIVIDER_INSET, boundary - gap * 0.5f, column, alpha);
    }

    private static void drawCaption(
            RenderContext frame, TitleMenuLayout layout, Theme theme,
            String label, float top, float enter
    ) {
        // A zero or negative caption height means no caption band, so nothing is drawn.
        float height = layout.getMetrics().caption();
        if (height <= 0f) {
            return;
        }
        SizedFont font = TextRenderer.font(TextRole.MICRO);
        float x = layout.getContentX() + CAPTION_INSET;
        // Centers the font's line height inside the caption band.
        float y = top + (height - font.height()) * 0.5f;
        frame.drawText(font, label, x, y, theme.getGrayLight().mulAlpha(enter * CAPTION_ALPHA));

        // The rule runs from just after the caption text to the column's right inset.
        float ruleStart = x + font.width(label) + CAPTION_RULE_GAP;
        float ruleEnd = layout.getContentX() + layout.getContentWidth() - CAPTION_INSET;
        // Skipped when the text already reaches the right inset, so the rule never gets a zero or
        // negative width.
        if (ruleEnd > ruleStart) {
            OverlayDrawer.divider(frame, ruleStart, top + height * 0.5f, ruleEnd - ruleStart,
                    enter * CAPTION_RULE_ALPHA * GlassBackdrop.classicFade());
        }
    }

    // ===== Brand =====

    private static void drawBrand(RenderContext frame, TitleMenuLayout layout, Theme theme, float enter) {
        // The brand tile is a square whose side comes from the metrics' brand size.
        float size = layout.getMetrics().brand();
        float x = layout.getContentX();
        float y = layout.getBrandTop();

        // Tile behind the logo: surface card plus a rim scaled by the classic fade.
        CornerRadii tile = RadiusFactory.all(RadiusRole.CARD);
        frame.drawSurface(SurfaceKind.CONTROL, x, y, size, size, tile, theme.getForegroundColor().mulAlpha(enter * BRAND_TILE_ALPHA));
        ShapeRenderer.drawRoundedBorder(frame.pose(), x, y, size, size,
                HudMetrics.borderHairline(), tile, theme.getColor().mulAlpha(enter * GlassBackdrop.classicFade()));

        // The logo is drawn at brandLogoSize and centered on both axes inside the tile.
        float mark = layout.brandLogoSize();
        ShapeRenderer.drawRoundedTexture(frame.pose(), LOGO,
                x + (size - mark) * 0.5f, y + (size - mark) * 0.5f, mark, mark,
                RadiusFactory.all(RadiusRole.HAIRLINE), Color.WHITE.mulAlpha(enter));

        SizedFont title = TextRenderer.font(TextRole.TITLE);
        SizedFont build = TextRenderer.font(TextRole.MICRO);
        float textX = x + size + BRAND_GAP;
        // The title and version lines form one block that is vertically centered against the tile.
        float blockHeight = title.height() + BRAND_LINE_GAP + build.height();
        float blockTop = y + (size - blockHeight) * 0.5f;

        frame.drawText(title, "EvoVisuals", textX, blockTop, theme.getWhite().mulAlpha(enter));
        frame.drawText(build, version(), textX, blockTop + title.height() + BRAND_LINE_GAP,
                theme.getGrayLight().mulAlpha(enter));
    }

    /**
     * Lazily computes the friendly build string once and keeps it in versionText for all later
     * frames.
     */
    private static String version() {
        if (versionText == null) {
            versionText = BuildInfo.friendlyString();
        }
        return versionText;
    }

    // ===== Command rows =====

    private static void drawRows(
            RenderContext frame, List<TitleButtonSlot> slots, Theme theme,
            float enter, float mouseX, float mouseY
    ) {
        for (int i = 0; i < slots.size(); i++) {
            drawRow(frame, slots.get(i), theme, enter, mouseX, mouseY);
        }
    }

    private static void drawRow(
            RenderContext frame, TitleButtonSlot slot, Theme theme,
            float enter, float mouseX, float mouseY
    ) {
        boolean enabled = slot.enabled();
        // Disabled rows never count as hovered, so their hover progress eases back toward 0.
        boolean hovered = enabled && slot.contains(mouseX, mouseY);
        // u is the eased hover progress returned after moving it toward the target; every effect
        // below scales with it.
        float u = slot.getHover().update(hovered ? 1f : 0f);

        float x = slot.getX();
        float y = slot.getY();
        float width = slot.getWidth();
        float height = slot.getHeight();
        CornerRadii radii = RadiusFactory.all(RadiusRole.ROW);

        // Hover plate behind the row, then the row surface that brightens
        // with hover and a theme-colored wash fading downward.
        HoverPlates.plateRow(frame, x, y, width, height, HoverPlates.plateColor(theme), enter, u);
        // Same ramp as ROW_ALPHA → ROW_ALPHA + ROW_HOVER_ALPHA, scaled by the intro fade.
        frame.drawSurface(SurfaceKind.ROW, x, y, width, height, radii, theme.getForegroundColor().mulAlpha(enter * (ROW_ALPHA + ROW_HOVER_ALPHA * u)));
        // Below HOVER_VISIBLE the wash would be invisible, so it is not drawn.
        if (u > HOVER_VISIBLE) {
            Color tint = theme.getColor().mulAlpha(enter * ROW_TINT_ALPHA * u);
            Color clear = tint.mulAlpha(0f);
            frame.drawRoundedRect(x, y, width, height, radii,
                    CornerColors.of(tint, tint, clear, clear));
        }
        // Keyboard focus holds the border at 0.85 or more, while hover can raise it to 1.
        float border = Math.max(u, slot.focused() ? FOCUS_ALPHA : 0f);
        if (border > HOVER_VISIBLE) {
            ShapeRenderer.drawRoundedBorder(frame.pose(), x, y, width, height,
                    HudMetrics.borderHairline(), radii, theme.getColor().mulAlpha(enter * border));
        }

        // Left-edge accent bar that grows in with hover.
        if (u > HOVER_VISIBLE) {
            // The bar grows from the row's vertical center as hover rises.
            float barHeight = height * ACCENT_HEIGHT_RATIO * u;
            frame.drawSurface(SurfaceKind.ACCENT, x + ACCENT_INSET, y + (height - barHeight) * 0.5f,
                    ACCENT_WIDTH, barHeight, RadiusFactory.all(RadiusRole.CHIP),
                    theme.getColor().mulAlpha(enter));
        }

        // Enabled icons take a lifted theme color as hover rises; disabled rows fall back to plain
        // gray.
        Color iconColor = enabled
                ? HoverPlates.liftText(theme.getColor(), theme, u).mulAlpha(enter)
                : theme.getGray().mulAlpha(enter);
        Color labelColor = enabled
                ? theme.getWhite().mulAlpha(enter * (LABEL_REST_ALPHA + u * (1f - LABEL_REST_ALPHA)))
                : theme.getGray().mulAlpha(enter);
        SizedFont icon = Fonts.ICONS.getFont(ICON_GLYPH_SIZE);
        SizedFont label = TextRenderer.font(TextRole.BODY);

        // Shared horizontal offset so that the icon, label and chevron slide together.
        float lift = u * ROW_SHIFT;
        float iconX = x + ROW_PAD + lift;
        // A non-null badge texture is drawn in place of the glyph from getIcon().
        Identifier badge = slot.badge();
        if (badge == null) {
            frame.drawText(icon, slot.getIcon(), iconX, y + (height - icon.height()) * 0.5f, iconColor);
        } else {
            // A badge texture replaces the icon glyph.
            ShapeRenderer.drawRoundedTexture(frame.pose(), badge, iconX, y + (height - BADGE_SIZE) * 0.5f,
                    BADGE_SIZE, BADGE_SIZE, RadiusFactory.all(RadiusRole.HAIRLINE),
                    Color.WHITE.mulAlpha(enter * (enabled ? 1f : BADGE_DISABLED_ALPHA)));
        }

        float labelX = x + ROW_PAD + ROW_ICON_COLUMN + lift;
        // Clamped at 0 so that a very narrow row gives the scrolling text no width instead of a
        // negative one.
        float labelWidth = Math.max(0f, x + width - ROW_TRAIL - labelX);
        frame.drawScrollingText(label, slot.text(), labelX,
                y + (height - label.height()) * 0.5f, labelWidth, labelColor);

        // The chevron shows only on enabled rows while hovered, fading in with u and right-aligned
        // ROW_PAD from the edge.
        if (u > HOVER_VISIBLE && enabled) {
            SizedFont chevron = Fonts.ICONS.getFont(CHEVRON_SIZE);
            String glyph = "A";
            frame.drawText(chevron, glyph, x + width - ROW_PAD - chevron.width(glyph) + lift,
                    y + (height - chevron.height()) * 0.5f, theme.getColor().mulAlpha(enter * u));
        }
    }

    // ===== Icon buttons =====

    private static void drawIconButtons(
            RenderContext frame, TitleMenuLayout layout, Theme theme,
            float enter, float mouseX, float mouseY
    ) {
        // Icon-row tooltips open above their buttons.
        List<TitleButtonSlot> slots = layout.getIcons();
        for (int i = 0; i < slots.size(); i++) {
            drawIconButton(frame, slots.get(i), theme, enter, mouseX, mouseY, Tooltips.Anchor.ABOVE);
        }
    }

    // ===== Corner buttons =====

    private static void drawCornerButtons(
            RenderContext frame, TitleMenuLayout layout, Theme theme,
            float enter, float mouseX, float mouseY
    ) {
        // Corner buttons open their tooltips below.
        List<TitleButtonSlot> slots = layout.getCorner();
        for (int i = 0; i < slots.size(); i++) {
            drawIconButton(frame, slots.get(i), theme, enter, mouseX, mouseY, Tooltips.Anchor.BELOW);
        }
    }

    /** One square slot: surface, border ring (danger color for danger slots),
     *  centered glyph, and a hover plate with a small scale push through the
     *  shared {@link HoverPlates} helpers. Tooltips appear past
     *  {@link #TOOLTIP_VISIBLE} hover progress. */
    private static void drawIconButton(
            RenderContext frame, TitleButtonSlot slot, Theme theme,
            float enter, float mouseX, float mouseY, Tooltips.Anchor anchor
    ) {
        boolean enabled = slot.enabled();
        // The slot's width is used for both sides, so each button is drawn as a square.
        float cell = slot.getWidth();
        boolean hovered = enabled && slot.contains(mouseX, mouseY);
        float u = slot.getHover().update(hovered ? 1f : 0f);

        float left = slot.getX();
        float top = slot.getY();
        CornerRadii radii = RadiusFactory.all(RadiusRole.CONTROL);
        // Danger slots swap the theme accent for DANGER in the fill, the rim and the glyph.
        Color tone = slot.isDanger() ? DANGER : theme.getColor();

        // Soft plate behind the button that fades in on hover.
        HoverPlates.plateControl(frame, left, top, cell, cell, HoverPlates.plateColor(theme), enter, u);
        // push reports whether it applied a scale; the same flag must be handed to pop so that the
        // stack stays balanced.
        boolean scaled = HoverPlates.push(frame, left, top, cell, cell, u, ICON_BUTTON_HOVER_SCALE);
        boolean selected = slot.selected();

        // Same 0.50 to 0.92 surface ramp as the command rows.
        frame.drawSurface(SurfaceKind.CONTROL, left, top, cell, cell, radii, theme.getForegroundColor().mulAlpha(enter * (0.50F + 0.42F * u)));
        if (selected) {
            frame.drawSurface(SurfaceKind.ACCENT, left, top, cell, cell, radii, tone.mulAlpha(enter * SELECTED_FILL_ALPHA));
        }

        // Focus or selection holds the rim at 0.85 or more, and hover can raise it to 1.
        float border = Math.max(u, slot.focused() || selected ? FOCUS_ALPHA : 0f);
        // The rim never drops below the classic fade; it switches to the tone
        // color once hovered, focused or selected.
        ShapeRenderer.drawRoundedBorder(frame.pose(), left, top, cell, cell,
                HudMetrics.borderHairline(), radii, (border > HOVER_VISIBLE ? tone : theme.getForegroundStroke()).mulAlpha(enter * Math.max(border, GlassBackdrop.classicFade())));

        SizedFont icon = Fonts.ICONS.getFont(ICON_GLYPH_SIZE);
        // Precedence: disabled is gray, selected is white, otherwise the tone lifts with hover.
        Color glyphColor = !enabled
                ? theme.getGray().mulAlpha(enter)
                : selected
                ? theme.getWhite().mulAlpha(enter)
                : HoverPlates.liftText(tone, theme, u).mulAlpha(enter);
        frame.drawText(icon, slot.getIcon(),
                left + (cell - icon.width(slot.getIcon())) * 0.5f,
                top + (cell - icon.height()) * 0.5f, glyphColor);

        // Undoes the hover scale before the tooltip is queued with the slot's plain bounds.
        HoverPlates.pop(frame, scaled);

        // The tooltip is queued only past half hover, which delays it slightly after the cursor
        // arrives.
        if (u > TOOLTIP_VISIBLE) {
            Tooltips.tooltip(slot, slot.text(), left, top, cell, cell, anchor, false);
        }
    }

    // ===== Account =====

    private static void drawAccount(RenderContext frame, TitleMenuLayout layout, Theme theme, float enter) {
        // The card spans the full content width at the account section's height.
        float height = layout.getMetrics().account();
        float x = layout.getContentX();
        float y = layout.getAccountTop();
        float width = layout.getContentWidth();
        CornerRadii radii = RadiusFactory.all(RadiusRole.CARD);

        // Surface card with a faint border.
        frame.drawSurface(SurfaceKind.CARD, x, y, width, height, radii, theme.getForegroundColor().mulAlpha(enter * 0.50F));
        ShapeRenderer.drawRoundedBorder(frame.pose(), x, y, width, height,
                HudMetrics.borderHairline(), radii,
                theme.getForegroundStroke().mulAlpha(enter * GlassBackdrop.classicFade()));

        // The avatar is a square filling the card height minus the inset top and bottom; a 30-tall
        // card gives a 25-unit avatar.
        float avatar = height - AVATAR_INSET * 2f;
        CornerRadii avatarClip = RadiusFactory.all(RadiusRole.INNER);
        Identifier skin = AuthService.avatarTexture();
        // Falls back to the bundled avatar when no skin texture is available.
        Identifier avatarTexture = skin != null ? skin : FALLBACK_AVATAR;
        ShapeRenderer.drawRoundedTexture(frame.pose(), avatarTexture,
                x + AVATAR_INSET, y + AVATAR_INSET, avatar, avatar,
                avatarClip, Color.WHITE.mulAlpha(enter));
        // Thin theme-colored ring around the avatar.
        ShapeRenderer.drawRoundedBorder(frame.pose(), x + AVATAR_INSET, y + AVATAR_INSET, avatar, avatar,
                HudMetrics.borderHairline(), avatarClip, theme.getColor().mulAlpha(enter * AVATAR_RING_ALPHA));

        SizedFont name = TextRenderer.font(TextRole.LABEL_STRONG);
        SizedFont role = TextRenderer.font(TextRole.MICRO);
        float textX = x + AVATAR_INSET + avatar + AVATAR_TEXT_GAP;
        // Name and role scroll within the space left of ROW_PAD, clamped at 0 for narrow cards.
        float maxWidth = Math.max(0f, x + width - ROW_PAD - textX);
        float blockHeight = name.height() + BRAND_LINE_GAP + role.height();
        // The name/role block is centered vertically in the card, like the brand block.
        float blockTop = y + (height - blockHeight) * 0.5f;

        frame.drawScrollingText(name, UserInfo.getUsername(), textX, blockTop, maxWidth, theme.getWhite().mulAlpha(enter));
        frame.drawScrollingText(role, UserInfo.getRole(), textX, blockTop + name.height() + BRAND_LINE_GAP, maxWidth, theme.getGrayLight().mulAlpha(enter));
    }

    // ===== Footer =====

    private static void drawFooter(RenderContext frame, TitleMenuLayout layout, Theme theme, float enter, float mouseX, float mouseY) {
        // Footer links are plain centered text with no surface; only their color reacts to hover.
        List<TitleButtonSlot> slots = layout.getFooter();
        SizedFont font = TextRenderer.font(TextRole.MICRO);

        for (int i = 0; i < slots.size(); i++) {
            TitleButtonSlot slot = slots.get(i);
            // Disabled links never hover, but their text is still drawn.
            boolean hovered = slot.enabled() && slot.contains(mouseX, mouseY);
            float u = slot.getHover().update(hovered ? 1f : 0f);

            Color color = HoverPlates.liftText(theme.getGrayLight(), theme, u).mulAlpha(enter * FOOTER_TEXT_ALPHA);
            // Text is centered in the slot rectangle using the measured string width.
            frame.drawText(font, slot.text(), slot.getX() + (slot.getWidth() - font.width(slot.text())) * 0.5f,
                    slot.getY() + (slot.getHeight() - font.height()) * 0.5f, color);
        }
    }

    // ===== Version =====

    private static void drawVersion(RenderContext frame, Theme theme, float enter, int screenHeight) {
        SizedFont font = TextRenderer.font(TextRole.MICRO);
        // Uses BuildInfo.label(), not the cached friendly string shown under the brand.
        String text = BuildInfo.label();

        // Bottom-left build stamp.
        frame.drawText(font, text, VERSION_MARGIN, screenHeight - VERSION_MARGIN - font.height(),
                theme.getGrayLight().mulAlpha(enter * FOOTER_TEXT_ALPHA));
    }

    private static float scaledMouseX(int screenWidth) {
        // Converts mouseHandler X into GUI-scaled units by the ratio of scaled width to window
        // width; xpos 960 on a 1920-wide window scaled to 480 gives 240.
        return (float) (mc.mouseHandler.xpos() * screenWidth / mc.getWindow().getScreenWidth());
    }

    private static float scaledMouseY(int screenHeight) {
        // Same conversion for Y, using the heights.
        return (float) (mc.mouseHandler.ypos() * screenHeight / mc.getWindow().getScreenHeight());
    }
}
