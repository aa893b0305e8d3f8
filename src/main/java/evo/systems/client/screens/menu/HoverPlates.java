/*
 * Turns a hover spring's value into matching geometry and paint for menu controls, cards and rows.
 * Callers turn a base growth constant into a width-relative amount with amount. Both the hit test
 * and the paint transform go through scale, so the clickable box grows exactly as far as the drawn
 * one. Painting is bracketed: call push before drawing the subject and pass its flag to pop
 * afterwards, and draw plates, lifted text and icon shifts in between from the same amount. All
 * members are static and hold no state.
 */
package evo.systems.client.screens.menu;

import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

/// Shared hover handling for the menu: growth amounts, scale, hit testing,
/// plates, and the text and icon response.
///
/// - **Measurement** (`amount`, `scale`, `hits`) gives every control's hitbox
///   and paint the same number.
/// - **Response** (`push`, `plate`, `liftText`, `iconShift`) paints what that
///   number describes.
public final class HoverPlates {

    private HoverPlates() {}

    /// Width the base growth amounts are authored against.
    public static final float REFERENCE_WIDTH = 172f;

    /**
     * Base growth fractions fed to amount: controls grow by 0.05 and cards by 0.12 of their width
     * when that width equals REFERENCE_WIDTH.
     */
    public static final float CONTROL_AMOUNT = 0.05f;
    public static final float CARD_AMOUNT = 0.12f;

    /// At or below this presence the plate is not drawn at all.
    public static final float VISIBLE = 1f / 1_000f;

    public static final float TOOLTIP_THRESHOLD = 0.5f;

    /// Alpha of the plate at full hover.
    public static final float PLATE_ALPHA = 0.55f;

    /// Fraction of the distance to the theme's white the text travels at
    /// `amount == 1`.
    public static final float TEXT_LIFT = 0.4f;

    /**
     * Icon offset at amount 1; iconShift scales it linearly.
     */
    public static final float ICON_SHIFT = 1.2f;

    /**
     * Row insets apply to both sides, so a row plate is 8px narrower and 4px shorter than its row.
     */
    public static final float PLATE_INSET_X = 4f;
    public static final float PLATE_INSET_Y = 2f;

    public static final float PLATE_GROW = 2f;

    /// Lower bound for the width used in [#amount], so a zero width cannot divide by zero.
    private static final float MIN_WIDTH = 1f;

    private static final float FULL = 1f;

    /// The spring every hover track is created with, defined once so no caller
    /// can reach for an easing of its own.
    public static Spring spring() {
        // The transform preset with the MEDIUM motion role, starting at rest at 0 so an untouched
        // subject shows no growth.
        return Spring.transform(MotionRole.MEDIUM, 0f);
    }

    /// A track on the layout preset, for card hovers.
    public static Spring cardSpring() {
        return Spring.layout(MotionRole.SETTLED, 0f);
    }

    public static CornerRadii plateRadius() {
        return RadiusFactory.all(RadiusRole.CARD);
    }

    /// Growth fraction for the width it is applied to, relative to
    /// [#REFERENCE_WIDTH], so an element authored once takes the same share
    /// of whatever width it ends up with.
    public static float amount(float base, float width) {
        // Scales base inversely with width. With base 0.05, width 344 gives 0.05 × 172 / 344 =
        // 0.025 and width 86 gives 0.1. A width of 0 or less is clamped to MIN_WIDTH, which gives
        // 0.05 × 172 = 8.6.
        return base * (REFERENCE_WIDTH / Math.max(MIN_WIDTH, width));
    }

    public static float controlAmount(float width) {
        return amount(CONTROL_AMOUNT, width);
    }

    public static float cardAmount(float width) {
        return amount(CARD_AMOUNT, width);
    }

    /**
     * Delegates to HoverBounds, so the hit test and push use one scale for the same amount and
     * width.
     */
    public static float scale(float amount, float width) {
        return HoverBounds.of(amount, width);
    }

    public static float settle(float amount) {
        return HoverBounds.settle(amount);
    }

    /// Whether the pointer is inside the box scaled by the hover amount.
    public static boolean hits(double pointerX, double pointerY, float x, float y, float width, float height,
                               float amount, float refWidth) {
        return HoverBounds.contains(pointerX, pointerY, x, y, width, height, scale(amount, refWidth));
    }

    /// False until the cache holds valid bounds.
    public static boolean hits(double pointerX, double pointerY, BoundsCache cache, Spring spring, float amount) {
        return cache.isValid() && hits(pointerX, pointerY, cache.x(), cache.y(),
                cache.width(), cache.height(), spring.value(), amount);
    }

    /// Control form of [#hits]; false until the cache holds valid bounds.
    public static boolean hitsControl(double pointerX, double pointerY, BoundsCache cache, Spring spring) {
        return cache.isValid() && hits(pointerX, pointerY, cache, spring, controlAmount(cache.width()));
    }

    /// Open the expansion around the box centre: call it before painting
    /// anything of the subject.
    ///
    /// Does nothing at zero or below, so callers never need to guard, and the
    /// returned flag has to be handed to [#pop] so the matrix stack stays
    /// balanced.
    ///
    /// @return whether a matrix was pushed
    public static boolean push(EvoGraphics graphics, float x, float y, float boxWidth, float boxHeight,
                               float amount, float referenceWidth) {
        // Nothing is pushed when there is no hover, which is why the flag must reach pop; popping
        // every time would unbalance the matrix stack.
        if (amount <= 0f) return false;
        float cx = x + boxWidth / 2f;
        float cy = y + boxHeight / 2f;
        float scale = scale(amount, referenceWidth);
        graphics.pushMatrix();
        // Translate to the centre, scale, then translate back, so the box grows evenly around its
        // centre rather than away from its top-left corner.
        graphics.pose().translate(cx, cy);
        graphics.pose().scale(scale, scale);
        graphics.pose().translate(-cx, -cy);
        return true;
    }

    public static void pop(EvoGraphics graphics, boolean pushed) {
        if (pushed) graphics.popMatrix();
    }

    // Plates -----------------------------------------------------------------

    /// The hover plate for a row: inset 2px top and bottom and 4px on each
    /// horizontal edge.
    public static void plateRow(EvoGraphics graphics, float x, float y, float width, float height,
                                Color color, float amount, float presence) {
        // A row at (0, 0) sized 100 × 20 gets a plate at (4, 2) sized 92 × 16.
        plate(graphics, x + PLATE_INSET_X, y + PLATE_INSET_Y,
                width - PLATE_INSET_X * 2f, height - PLATE_INSET_Y * 2f, color, amount, presence);
    }

    /// The plate for a control, bounds outset 2px on each side.
    public static void plateControl(EvoGraphics graphics, float x, float y, float width, float height,
                                    Color color, float amount, float presence) {
        // A 50 × 20 control at (10, 10) gets a plate at (8, 8) sized 54 × 24.
        plate(graphics, x - PLATE_GROW, y - PLATE_GROW, width + PLATE_GROW * 2f, height + PLATE_GROW * 2f, color, amount,
                presence);
    }

    /// Skipped while presence is at or below [#VISIBLE] or the box is empty.
    public static void plate(EvoGraphics graphics, float x, float y, float width, float height,
                             Color color, float amount, float presence) {
        // Rows under 4px tall or 8px wide become empty after plateRow's insets and are skipped
        // here.
        if (presence <= VISIBLE || width <= 0f || height <= 0f) return;
        // Alpha multiplies all three factors: amount 1 at presence 0.5 gives 1 × 0.55 × 0.5 =
        // 0.275.
        float alpha = amount * PLATE_ALPHA * presence;
        graphics.drawSurface(SurfaceKind.ROW, x, y, width, height, plateRadius(),
                color.getRGBWithAlpha(alpha));
    }

    /// The single plate colour every surface uses.
    public static Color plateColor(Theme theme) {
        return theme.getForegroundLight();
    }

    /// The subject's own colour lifted toward the theme's white by
    /// `TEXT_LIFT * amount`. Mixes rather than adding alpha, so the text stays
    /// the text.
    public static Color liftText(Color color, Theme theme, float amount) {
        // At amount 0.5 the colour moves 0.4 × 0.5 = 0.2 of the way to white; an amount of zero or
        // less returns the colour unchanged.
        return amount <= 0f ? color : color.mix(theme.getWhite(), TEXT_LIFT * amount);
    }

    /// Integer form of [#liftText] for ARGB values.
    public static int liftText(int argb, Theme theme, float amount) {
        if (amount <= 0f) return argb;
        // Uses the same mix factor as the Color form, applied to packed ARGB values against the
        // RGB of the theme's white.
        float t = TEXT_LIFT * amount;
        return Color.mixRGB(argb, theme.getWhite().getRGB(), t, 1f);
    }

    /// Offset of an icon, proportional to the hover amount.
    public static float iconShift(float amount) {
        // Linear, so amount 0.5 shifts the icon by 0.6.
        return ICON_SHIFT * amount;
    }
}
