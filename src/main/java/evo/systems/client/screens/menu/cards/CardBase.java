/*
 * Base for menu cards, holding springs that ease a card toward its layout position and a hover
 * spring that drives a scale-up. Each updatePhysics call moves the position springs toward the
 * targets, then clamps the result into the given area and snaps the springs to it. The
 * mouse-scaling methods undo the hover scale around the card centre, so input lines up with the
 * enlarged drawing. Static helpers give the theme-scaled header height and gap, plus a frame
 * counter that all cards share.
 */
package evo.systems.client.screens.menu.cards;

import evo.render.BoundsCache;
import evo.render.RenderContext;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.SpacingStep;
import evo.systems.client.screens.menu.HoverPlates;
import evo.util.input.MouseButton;

/**
 * Shared move spring and static hover/scroll helpers for menu cards.
 */
public abstract class CardBase {

    /** Base card header height, before theme scaling. */
    public static final float CARD_HEADER_BASE_HEIGHT = 22f;
    /**
     * isHovered checks the hover spring's target against this value, not its eased value, so it
     * flips as soon as the hover state changes.
     */
    private static final float HOVER_TARGET_THRESHOLD = 0.5f;

    /**
     * Static, so one counter serves every card. It only increases and wraps to negative on int
     * overflow.
     */
    private static int layoutFrame;

    public static void beginLayoutFrame() {
        layoutFrame++;
    }

    public static int layoutFrame() {
        return layoutFrame;
    }

    /** Global base height of card headers in the menu; scaled by the active theme. */
    public static float cardHeaderHeight() {
        return cardHeaderHeight(CARD_HEADER_BASE_HEIGHT);
    }

    /** Header height from an explicit base, scaled by the active theme. */
    public static float cardHeaderHeight(final float base) {
        // Scales the base by the theme's row scale. For example, 22 × 1.25 = 27.5.
        return base * ResolvedTheme.current().rowScale();
    }

    /** Vertical spacing between card header and its first setting. */
    public static float cardSettingGap() {
        return ResolvedTheme.current().spacing(SpacingStep.XL);
    }

    /**
     * Returns the settled layout position once one has been stored, and otherwise the y value
     * passed in.
     */
    protected float autoScrollY(final float animationY) {
        return Float.isNaN(settledLayoutY) ? animationY : settledLayoutY;
    }

    /**
     * NaN means no settled position yet, which is why autoScrollY tests it with isNaN rather than
     * a comparison.
     */
    public float settledLayoutY = Float.NaN;

    public float currentX, currentY;

    /**
     * Null until the first updatePhysics call, so resetPhysics does nothing before then.
     */
    protected Spring animationPosition;
    protected Spring animationY;
    private boolean physicsInitialized = false;

    protected Spring hoverAnimation = HoverPlates.cardSpring();

    public float getHoverValue() {
        return hoverAnimation.value();
    }

    public boolean isHovered() {
        return hoverAnimation.target() >= HOVER_TARGET_THRESHOLD;
    }

    /** Current settled amount of the shared hover treatment. */
    public float getSettledHover() {
        return HoverPlates.settle(getHoverValue());
    }

    public static float cardHoverScale(final float hoverValue, final float cardWidth) {
        return HoverPlates.scale(hoverValue, HoverPlates.cardAmount(cardWidth));
    }

    /**
     * Maps the mouse back through the hover scale about the card's centre. For example, a centre
     * at 100, a mouse at 120 and a scale of 1.05 give about 119.05. The value is unchanged when
     * there is no hover or the bounds are invalid.
     */
    public double scaleMouseX(final double mouseX, final BoundsCache bounds) {
        final float hoverValue = getHoverValue();
        if (!(hoverValue > 0f && bounds.isValid())) return mouseX;
        final float originX = bounds.x() + bounds.width() * 0.5f;
        return originX + (mouseX - originX) / cardHoverScale(hoverValue, bounds.width());
    }

    public double scaleMouseY(final double mouseY, final BoundsCache bounds) {
        final float hoverValue = getHoverValue();
        if (!(hoverValue > 0f && bounds.isValid())) return mouseY;
        final float originY = bounds.y() + bounds.height() * 0.5f;
        // Uses the card width for the scale amount on this axis too, so both axes share one
        // factor.
        return originY + (mouseY - originY) / cardHoverScale(hoverValue, bounds.width());
    }

    public void updatePhysics(final float targetX, final float targetY, final float areaLeft, final float areaRight,
                              final float areaTop, final float areaBottom, final float cardWidth) {

        // The first call places the springs and current position directly on the target, so a new
        // card does not slide in from elsewhere.
        if (!physicsInitialized) {
            animationPosition = Spring.layout(MotionRole.FAST, targetX);
            animationY = Spring.layout(MotionRole.SETTLED, targetY);
            this.currentX = targetX;
            this.currentY = targetY;
            physicsInitialized = true;
        }

        animationPosition.animateTo(targetX);
        animationY.animateTo(targetY);
        this.currentX = animationPosition.update();
        this.currentY = animationY.update();
        // After each step the position is clamped to the area and the spring jumps there, so it
        // does not keep pushing past the edge. The bottom check runs after the top check and only
        // when the area has positive height, so a card 120 tall in a 0 to 100 area ends at y =
        // −20.
        if (this.currentY < areaTop) {
            this.currentY = areaTop;
            animationY.jumpTo(this.currentY);
        }
        if (this.currentY + getHeight() > areaBottom && areaBottom > areaTop) {
            this.currentY = areaBottom - getHeight();
            animationY.jumpTo(this.currentY);
        }
        if (this.currentX < areaLeft) {
            this.currentX = areaLeft;
            animationPosition.jumpTo(this.currentX);
        }
        // The same right-edge clamp as the bottom one, using the card width passed in rather than
        // getHeight().
        if (this.currentX + cardWidth > areaRight && areaRight > areaLeft) {
            this.currentX = areaRight - cardWidth;
            animationPosition.jumpTo(this.currentX);
        }
    }

    public void resetPhysics(final float exactX, final float exactY) {
        if (animationPosition != null && animationY != null) {
            animationPosition.jumpTo(exactX);
            animationY.jumpTo(exactY);
            this.currentX = exactX;
            this.currentY = exactY;
        }
    }

    public abstract void render(final RenderContext context, final float innerX, final float x, final SizedFont font, final float startX, final float startY, final float endX, final float endY, final int mouseYRough, final float mouseX, final float mouseY);

    public abstract float getHeight();

    public abstract void onMouseClicked(final double mouseX, final double mouseY, final MouseButton button);

    public abstract void onMouseReleased(final double mouseX, final double mouseY, final MouseButton button);

    public abstract void onMouseDragged(final double mouseX, final double mouseY, final MouseButton button, final double endY, final double startY);

    /**
     * By default the card does not consume keys or typed characters, is listed, and sorts in group
     * 0 with rank 0.
     */
    public boolean keyPressed(final int key, final int bind, final int action) {
        return false;
    }

    public boolean charTyped(final char character, final int modifiers) {
        return false;
    }

    public abstract boolean mouseScrolled(final double mouseX, final double mouseY, final double amountX, final double amountY);

    public abstract Category getCategory();

    public abstract String getName();

    public boolean isListed() {
        return true;
    }

    public int getSortGroup() {
        return 0;
    }

    public float getSortRank() {
        return 0f;
    }
}
