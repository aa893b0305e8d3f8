/*
 * Draws one category row of the sidebar each frame and returns how far its hover animation has
 * progressed. Two springs drive it: one follows the active flag and blends the idle and active
 * colours, the other follows hover and feeds the plate, text lift, press scaling and icon shift.
 * Because render retargets and advances both springs, it must run once per frame for them to
 * animate. The icon is always drawn, scaled by the sidebar expansion. The label and item count
 * appear only once the expansion passes a small threshold. Everything after the press setup is
 * wrapped in a HoverPlates push/pop pair.
 */
package evo.systems.client.screens.menu;

import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.theme.ColorRole;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.ResolvedTheme;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import lombok.Getter;

import net.minecraft.util.Mth;

public class SidebarRow {

    private static final float HALF = 2.0f;
    private static final float ICON_INSET = 8.0f;
    private static final float LABEL_GAP = 6.0f;
    private static final float COUNT_INSET = 7.0f;
    private static final float IDLE_COUNT_ALPHA = 0.45f;
    private static final float LABEL_THRESHOLD = 0.01f;
    private static final float HOVER_SCALE = 0.05f;
    private static final float ICON_SCALE_COLLAPSED = 0.8f;
    private static final int ICON_FONT_SIZE = 7;

    @Getter
    private final Category category;
    private final Spring animationSwitch;
    /** Pointer-hover progress in [0, 1] for this row - plate fade + subtle icon lift. */
    private final Spring hoverAnimation = Spring.transform(MotionRole.MEDIUM, 0.0f);

    private static CornerRadii RADIUS_ROW() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    public SidebarRow(Category category) {
        this.category = category;
        // A COMBAT row starts with the switch spring at 1, so it is fully in active colours on its
        // first frame instead of fading in; every other category starts at 0.
        this.animationSwitch = Spring.layout(MotionRole.MEDIUM, category == Category.COMBAT ? 1.0f : 0.0f);
    }

    public float render(RenderContext context, Theme theme, float x, float y, float width, float height, float sidebarExpansionAnimation,
                        boolean active, Color activeText, Color idleText,
                        Color idleIconBackground, Color iconBackgroundActive, boolean isHovered, int count, int allCount, float contentAlpha) {
        // The target is set before update so this frame's step already heads toward the current
        // active state.
        this.animationSwitch.animateTo(active ? 1.0f : 0.0f);
        this.animationSwitch.update();

        // The spring value is the blend weight, so 0 gives the idle colour and 1 the active one
        // for both the icon and the label.
        Color iconBackground = idleIconBackground.mix(iconBackgroundActive, this.animationSwitch.value());
        Color label = idleText.mix(activeText, this.animationSwitch.value());

        // Hover-driven tactile lift, faded by content alpha so it never bleeds out of a faded row.
        this.hoverAnimation.animateTo(isHovered ? 1.0f : 0.0f);
        float hover = this.hoverAnimation.update();
        HoverPlates.plateRow(context, x, y, width, height, HoverPlates.plateColor(theme), contentAlpha, hover);
        // Lighten the label colour on hover.
        Color textHover = HoverPlates.liftText(label, theme, hover);

        SizedFont iconFont = Fonts.ICONS.getFont((float) ICON_FONT_SIZE);
        float iconY = (height - iconFont.height()) / 2.0f;
        // At expansion 0 the icon scale is 1 and at expansion 1 it is 0.8; halfway, 0.5 gives 1 +
        // 0.5 × (0.8 − 1) = 0.9.
        float iconScale = Mth.lerp(sidebarExpansionAnimation, (float) 1, ICON_SCALE_COLLAPSED);
        float iconWidth = iconFont.width(this.category.getIcon());

        // Tactile press feedback on the row and a small shift of the category icon.
        boolean lifted = HoverPlates.push(context, x, y, width, height, hover, HOVER_SCALE);
        float iconShift = HoverPlates.iconShift(hover);

        // Scale the icon around its unshifted centre.
        context.pushMatrix();
        // The row is translated to the icon's centre, scaled, then translated back, so the scale
        // pivots on the centre. The pivot leaves out iconShift, so the hover shift moves the glyph
        // but never the pivot.
        context.pose().translate(x + ICON_INSET + iconWidth / HALF, y + iconY + iconFont.height() / HALF);
        context.pose().scale(iconScale, iconScale);
        context.pose().translate(-(x + ICON_INSET + iconWidth / HALF), -(y + iconY + iconFont.height() / HALF));
        context.drawText(iconFont, this.category.getIcon(), x + ICON_INSET + iconShift, y + iconY, iconBackground);
        context.popMatrix();

        // Label and count are skipped entirely while expansion is 0.01 or less, so a collapsed
        // sidebar shows only icons.
        if (sidebarExpansionAnimation > LABEL_THRESHOLD) {
            SizedFont bodyFont = TextRenderer.font(TextRole.BODY);
            // The label starts after the scaled icon width, so it tracks the shrinking icon. For
            // example, width 10 at scale 0.8 puts it at x + 8 + 8 + 6 = x + 22.
            float textX = x + ICON_INSET + iconWidth * iconScale + LABEL_GAP;
            // The label is centred vertically with the icon font height, not the body font height.
            float textY = y + (height - iconFont.height()) / 2.0f;
            context.drawText(bodyFont, this.category.getName(), textX, textY, textHover);

            // The count appears only when allCount is positive, but count itself may be zero.
            if (allCount > 0) {
                SizedFont micro = TextRenderer.font(TextRole.MICRO);
                String countText = String.valueOf(count);
                // A non-zero count uses the active icon colour faded with expansion. A zero count
                // uses the faint surface colour at contentAlpha × expansion × 0.45.
                Color countColor = count > 0
                        ? iconBackgroundActive.mulAlpha(sidebarExpansionAnimation)
                        : ResolvedTheme.current().color(ColorRole.ON_SURFACE_FAINT).mulAlpha(contentAlpha * sidebarExpansionAnimation * IDLE_COUNT_ALPHA);
                // The count is right-aligned, with its right edge COUNT_INSET pixels inside the
                // row.
                float countX = x + width - COUNT_INSET - micro.width(countText);
                context.drawText(micro, countText, countX, y + (height - micro.height()) / 2.0f, countColor);
            }
        }

        HoverPlates.pop(context, lifted);
        // The caller receives the current hover progress from the hover spring.
        return hover;
    }
}
