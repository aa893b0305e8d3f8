/*
 * HUD element that draws the morphing island through IslandRenderer, with a social popup row that
 * slides out beneath it. Each frame it passes the cursor in island-local coordinates, copies the
 * renderer's current size into width and height, and caches the visual and shape bounds used by
 * the overlay and search-anchor getters. It then runs the popup lifecycle, which can grow height
 * and widen those bounds. Clicks go to the island first and then to the popup's message row or its
 * accept/decline buttons. The hit boxes for these are stored during render, so click handling
 * depends on at least one earlier frame. Popup state follows SocialService.peekPopup and is ended
 * through dismissPopup or resolvePopup.
 */
package evo.systems.base.modules.hud;

import com.google.gson.JsonObject;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.social.SocialService;
import evo.util.MouseUtil;
import evo.util.color.Color;
import evo.util.math.MathUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.util.Mth;

public class IslandHud extends HudElement {

    private final IslandRenderer island = new IslandRenderer();

    /** Friend popup lifetimes and its slide 0→1. */
    private static final long POPUP_TIMEOUT_MS = 12000, ACCEPTED_TIMEOUT_MS = 6000;
    /**
     * Runs from 0, hidden above the resting row, to 1, resting. Opening uses the DELIBERATE role
     * and closing uses MEDIUM.
     */
    private final Spring popupSlide = Spring.layout(MotionRole.SLOW, 0f);
    /**
     * The popup being drawn. It can differ from SocialService's pending popup while it slides out.
     */
    private evo.systems.social.SocialService.Popup activePopup;
    private long popupShownAt;
    private boolean popupLeaving;
    /**
     * Written by renderFriendPopup in unscaled island space and read by handleHudClick.
     */
    private float acceptX, acceptY, declineX, declineY, popupButtonSize;
    /** Hover/click box of the incoming-MESSAGE popup row (hit-tested like the accept/decline buttons). */
    private float msgX, msgY, msgW, msgH;

    /** Cached island overlay bounds, including the popup. */
    private float overlayLeft, overlayTop, overlayRight, overlayBottom;
    /**
     * False until the first render; until then the overlay getters return the base box.
     */
    private boolean overlayMeasured;

    /** Interactive morph shape, for search-overlay anchoring. */
    private IslandBounds islandShape;
    public IslandHud(String n, float x, float y, float w, float h, float s, float g, Align a) { super(n, x, y, w, h, s, g, a); }
    private static final String ISLAND_LAYOUT_KEY = "island";

    /**
     * load calls anchorDefault only when the marker is absent, so a layout saved without it is
     * re-anchored once and keeps its position after the next save.
     */
    @Override public com.google.gson.JsonObject save() { var o = super.save(); o.addProperty(ISLAND_LAYOUT_KEY, true); return o; }
    @Override public void load(com.google.gson.JsonObject o) { super.load(o); if (!o.has(ISLAND_LAYOUT_KEY)) anchorDefault(); }

    @Override
    public void render(EvoGraphics g) {
        // cursor converted to island-local space (undo the render scale about the anchor)
        UVPair m = MouseUtil.getMouse(InterfaceModule.hudScale());
        // The island is given cursor coordinates in its own unscaled space, so its hit tests match
        // what it draws.
        island.render(g, x, y,
                localX(m.u()),
                localY(m.v()),
                mc.gui.screen() instanceof ChatScreen,
                // island fades out while the feature search takes over
                1f - FeatureSearch.getInstance().takeover());

        // tell the layout system our real (morphing) size every frame
        this.width = island.getWidth();
        this.height = island.getHeight();

        // Runs after width is refreshed, so it sees this frame's morphed width.
        reanchorOnWidthChange();

        // cache the declared visual bounds for the overlay pass
        overlayLeft = island.getVisualX();
        overlayTop = island.getVisualY();
        overlayRight = overlayLeft + island.getVisualWidth();
        overlayBottom = overlayTop + island.getVisualHeight();
        overlayMeasured = true;
        // Stored unscaled; searchAnchor applies the scale about the anchor.
        islandShape = new IslandBounds(island.getShapeX(), island.getShapeY(),
                island.getShapeWidth(), island.getShapeHeight(),
                island.getShapeRadius(), island.getVisualWidth());

        // social popup under the island (friend requests, accepts, messages)
        renderFriendPopup(g, Evolution.getInstance().getThemeManager().getCurrentTheme(),
                HudStyle.textFont(), HudStyle.iconFont(), height, HudMetrics.radiusPanel());
    }

    private void openPopupAnim()  { popupSlide.setRole(MotionRole.DELIBERATE); popupSlide.animateTo(1f); }
    private void closePopupAnim() { popupSlide.setRole(MotionRole.MEDIUM);     popupSlide.animateTo(0f); }
    /**
     * Easing that overshoots before settling: for t = 0.8, s = -0.2 gives 0.04 * 1.16126 + 1 ≈
     * 1.046, so a button briefly draws larger than full size. The ends are clamped to exactly 0
     * and 1.
     */
    private static float backOut(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        final float c = 1.70158f;
        float s = t - 1f;
        return s * s * ((c + 1f) * s + c) + 1f;
    }

    private void renderFriendPopup(EvoGraphics g, Theme theme, SizedFont f, SizedFont icons, float islandH, float rad) {
        long now = System.currentTimeMillis();
        var current = SocialService.peekPopup();
        // drive popup lifecycle: reveal new, auto-dismiss on timeout, collapse
        // when the pending popup changes, remove when settled.
        if (activePopup == null && current != null) {
            activePopup = current; popupShownAt = now; popupLeaving = false;
            openPopupAnim();
        }
        if (activePopup != null && !popupLeaving) {
            // world is true when the pending popup has cleared or changed. Choice popups time out
            // after 12 s and all others after 6 s.
            boolean world = current == null || !activePopup.equals(current); long timeout = activePopup.kind().needsChoice() ? POPUP_TIMEOUT_MS : ACCEPTED_TIMEOUT_MS;
            if (world) {
                popupLeaving = true;
                closePopupAnim();
            } else if (now - popupShownAt > timeout) {
                SocialService.dismissPopup();
                popupLeaving = true;
                closePopupAnim();
            }
        }
        // Negative spring values are cut to 0. p may still pass 1 for the slide position, while
        // open is capped at 1 for height and alpha.
        float p = Math.max(0f, popupSlide.update());
        float open = Math.min(1f, p);

        if (activePopup == null) return;
        // Cleared only once the slide has nearly reached 0, so the collapse animation always
        // finishes first.
        if (popupLeaving && p <= 0.01f) { activePopup = null; return; }

        // ---- content ----
        boolean isMsg = activePopup.kind() == SocialService.PopupKind.MESSAGE;
        boolean request = activePopup.kind().needsChoice();
        boolean accepted = activePopup.kind() == SocialService.PopupKind.ACCEPTED;
        final float POP_H = 16f, PAD = 5f, GAP = 4f, BTN = 10f, DOT = 8f;
        float iconW = isMsg ? DOT : icons.width("u");
        String body = SocialService.describe(activePopup);
        // For an 8 px icon and 60 px of text, a request row is 5+8+4+60+4+2+10+4+10+5 = 112 px
        // wide; other rows are 5+8+4+60+5 = 82 px.
        float contentW = PAD + iconW + GAP + f.width(body)
                + (request ? GAP + 2f + BTN + GAP + BTN + PAD : PAD);
        // Centred on this frame's island width; slot is the 16 px row plus a 3 px gap, 19 px in
        // total.
        float popX = x + (width - contentW) / 2f, slot = POP_H + 3f;
        // the row slides up into place under the island; the island's height
        // grows with it so layout reserves the space
        float baseY = y + islandH + 3f;        // resting row
        // At p = 0 the row sits 19 px above its resting row, tucked behind the island; at p = 1 it
        // rests at baseY.
        float popY = baseY - slot * (1f - p);  // eases into that row
        // Layout reserves from 0 to 19 px more as the popup opens.
        height = islandH + slot * open;

        // Refreshed every frame for every popup kind, but it is only hit-tested for MESSAGE
        // popups.
        msgX = popX; msgY = popY; msgW = contentW; msgH = POP_H; // msg row tap target
        overlayLeft = Math.min(overlayLeft, popX);
        overlayRight = Math.max(overlayRight, popX + contentW);
        overlayBottom = Math.max(overlayBottom, popY + POP_H);

        // staggered reveal: plate, then text, then the buttons with a back-out
        // pop; on hide everything follows the slide directly
        float fContent = Math.min(1f, open / 0.60f);
        float fText    = Mth.clamp((open - 0.30f) / 0.55f, 0f, 1f);
        float fAccept  = popupLeaving ? open : backOut(Mth.clamp((open - 0.45f) / 0.50f, 0f, 1f));
        float fDecline = popupLeaving ? open : backOut(Mth.clamp((open - 0.60f) / 0.40f, 0f, 1f));

        // clip to the band below the island so the sliding row doesn't draw over it
        g.pushClipBounds(popX - 4f, y + islandH + 1f, popX + contentW + 4f, popY + POP_H + 6f);
        ShapeRenderer.drawShadow(g.pose(), popX, popY, contentW, POP_H, 10f,
                RadiusFactory.uniform(rad), theme.getColor().mulAlpha(0.22f * fContent));
        ShapeRenderer.drawAcrylicHud(g.pose(), popX, popY, contentW, POP_H, RadiusFactory.uniform(rad), Color.WHITE.mulAlpha(fContent));
        ShapeRenderer.drawRoundedBorder(g.pose(), popX, popY, contentW, POP_H,
                HudMetrics.borderRim(), RadiusFactory.uniform(rad),
                theme.getColor().mulAlpha(0.60f * fContent));

        // Until the text has faded in, the icon and text sit up to 4 px to the right and drift
        // into place.
        float cx = popX + PAD, drop = 4f * (1f - fText);
        if (isMsg) {
            // incoming messages get a solid chat bubble
            drawChatBubble(g, cx + drop, popY + (POP_H - DOT) / 2f, DOT, theme.getColor().mulAlpha(fText));
        } else {
            Color iconCol = (accepted ? new Color(88, 194, 125, 255) : theme.getColor()).mulAlpha(fText);
            g.drawText(icons, "u", cx + drop, popY + (POP_H - icons.height()) / 2f, iconCol);
        }
        g.drawText(f, body, cx + iconW + GAP + drop, popY + (POP_H - f.height()) / 2f,
                theme.getWhite().mulAlpha(fText));

        if (request) {
            popupButtonSize = BTN;
            // Decline hugs the right padding, and accept sits one GAP to its left; handleHudClick
            // reuses these positions.
            declineX = popX + contentW - PAD - BTN;
            declineY = popY + (POP_H - BTN) / 2f;
            acceptX  = declineX - GAP - BTN;
            acceptY  = declineY;
            drawPopupButton(g, acceptX,  acceptY,  BTN, new Color(88,194,125,255).mulAlpha(fContent), true, fContent, fAccept);
            drawPopupButton(g, declineX, declineY, BTN, new Color(226, 96, 96,255).mulAlpha(fContent), false, fContent,     fDecline);
        }
        g.popClip();
    }

    /** Action circle scaled about its centre by {@code fade}; skipped when nearly invisible. */
    private void drawPopupButton(EvoGraphics g, float bx, float by, float s,
                                  Color col, boolean accept, float fAlpha, float fade) {
        // Draws nothing while fade is 0.01 or below, which is also the case whenever the popup is
        // fully closed.
        if (fade <= 0.01f) return;
        float cx = bx + s * 0.5f, cy = by + s * 0.5f;

        // Translating to the centre, scaling, and translating back scales the button about its
        // centre instead of its top-left corner.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(fade, fade);
        g.pose().translate(-cx, -cy);
        drawPopupButtonBody(g, bx, by, s, col, accept, fAlpha);
        g.pose().popMatrix();
    }

    private void drawPopupButtonBody(EvoGraphics g, float bx, float by, float s,
                                      Color col, boolean accept, float fAlpha) {
        g.drawRoundedRect(bx, by, s, s, RadiusFactory.pill(s), col);
        // accept draws a check mark, decline a cross, both from two rotated strokes
        Color glyph = Color.WHITE.mulAlpha(fAlpha);
        float ccx = bx + s * 0.5f, ccy = by + s * 0.5f; // button centre
        final float STROKE = 1.1f, HALF = 2.4f;
        g.pose().pushMatrix();
        g.pose().translate(ccx, ccy);
        if (accept) {
            // Both glyphs are axis-aligned bars rotated ±45° about the button centre: two unequal
            // strokes form the check, and two equal strokes form the cross.
            g.pose().rotate((float) Math.toRadians(-45));
            g.drawRoundedRect(-HALF, 0.4f, HALF * 2f, STROKE,
                    RadiusFactory.pill(STROKE), glyph);            // long stroke
            g.drawRoundedRect(-HALF, -HALF + 0.6f, STROKE, 2.6f, RadiusFactory.pill(STROKE), glyph); // short stroke
        } else {
            g.pose().rotate((float) Math.toRadians(45));
            g.drawRoundedRect(-(HALF + 0.2f), -STROKE * 0.5f, (HALF + 0.2f) * 2f, STROKE,
                    RadiusFactory.pill(STROKE), glyph);
            g.drawRoundedRect(-STROKE * 0.5f, -(HALF + 0.2f), STROKE, (HALF + 0.2f) * 2f,
                    RadiusFactory.pill(STROKE), glyph);
        }
        g.pose().popMatrix();
    }

    /** The island's full on-screen bounds for the overlay pass, from its
     *  cached declared bounds scaled about the anchor. Falls back to the base
     *  box before the first render. */
    @Override public float overlayX()      { return overlayMeasured ? x + (overlayLeft  - x) * scale : super.overlayX(); }
    @Override public float overlayY()      { return overlayMeasured ? y + (overlayTop   - y) * scale : super.overlayY(); }
    @Override public float overlayWidth()  { return overlayMeasured ? (overlayRight  - overlayLeft) * scale : super.overlayWidth(); }
    @Override public float overlayHeight() { return overlayMeasured ? (overlayBottom - overlayTop)  * scale : super.overlayHeight(); }

    /** The island's morph shape in the same screen coordinates as
     *  {@link #overlayX()}; falls back to the overlay box before the first render. */
    public IslandBounds searchAnchor() {
        // Before the first render the fallback radius is half the height, which gives a pill over
        // the overlay box.
        if (islandShape == null) return new IslandBounds(overlayX(), overlayY(),
                overlayWidth(), overlayHeight(), overlayHeight() * 0.5f, overlayWidth());

        // Applies the same anchor-relative scaling as the overlay getters, so both share screen
        // coordinates.
        return new IslandBounds(x + (islandShape.x() - x) * scale,
                y + (islandShape.y() - y) * scale,
                islandShape.width() * scale, islandShape.height() * scale,
                islandShape.radius() * scale, islandShape.spanWidth() * scale);
    }

    /** Map a screen coordinate into island-local space by removing the
     *  render scale about the anchor. */
    private float localX(double screenX) { return (float) (x + (screenX - x) / scale); }
    private float localY(double screenY) { return (float) (y + (screenY - y) / scale); }

    /** Solid chat bubble glyph — a rounded body with a small tail. */
    private void drawChatBubble(EvoGraphics g, float x, float y, float size, Color col) {
        float body = size * 0.74f;
        g.drawRoundedRect(x, y, size, body, RadiusFactory.uniform(size * 0.30f), col);
        float tail = size * 0.28f;
        g.drawRoundedRect(x + size * 0.16f, y + body - tail * 0.4f, tail, tail,
                RadiusFactory.all(RadiusRole.HAIRLINE), col);
    }

    @Override public boolean handleHudClick(double mx, double my, int button) {
        // island first, in island-local coordinates
        if (island.handleClick(localX(mx), localY(my), button)) return true;
        // Clicks are ignored while the popup is leaving or has not yet reached 90% of its slide,
        // so a half-visible row cannot be activated.
        if (activePopup == null || popupLeaving || popupSlide.value() < 0.9f) return false;
        if (button != 0) return false;
        if (activePopup.kind() == SocialService.PopupKind.MESSAGE) {
            // the whole row opens that friend's chat; grab the username before dismissing
            if (MathUtil.isHovered(localX(mx), localY(my), msgX, msgY, msgW, msgH)) {
                // The username is read into a local before the popup is dismissed and the screen
                // switched.
                String open = activePopup.username();
                SocialService.dismissPopup(); popupLeaving = true; closePopupAnim();
                ClickGuiScreen cgui = Evolution.getInstance().getMenuScreen();
                Minecraft.getInstance().gui.setScreen(cgui);
                cgui.openFriendChat(open);
                return true;
            }
            // MESSAGE popups have no buttons, so a click outside the row falls through unhandled.
            return false;
        }
        // popups without a choice are not clickable; they leave on timeout or replacement
        if (!activePopup.kind().needsChoice()) return false;
        // The 2 px margin on each side widens the 10 px button hit box to 14 px.
        float h = 2f;                                      // hit-box margin around the buttons
        if (MathUtil.isHovered(localX(mx), localY(my), acceptX - h, acceptY - h, popupButtonSize + h * 2, popupButtonSize + h * 2)) {
            SocialService.resolvePopup(true); popupLeaving = true; closePopupAnim(); return true;
        }
        if (MathUtil.isHovered(localX(mx), localY(my), declineX - h, declineY - h, popupButtonSize + h * 2, popupButtonSize + h * 2)) {
            SocialService.resolvePopup(false); popupLeaving = true; closePopupAnim(); return true;
        }
        return false;
    }
}
