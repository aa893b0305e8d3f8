/*
 * On each overlay render this module finds every primed TNT entity with a positive fuse and draws
 * a small centred panel above it. The panel shows the remaining seconds and can also show a TNT
 * item icon and a shrinking bar that fades from green to red. The panel's position comes from
 * projecting a point above the entity into GUI space through the shared `screen` vector. The icon
 * and bar settings set the panel's size: a disabled part adds neither its size nor its gap.
 */
package evo.systems.base.modules.impl.combat;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;
import evo.util.math.ProjectionUtil;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Draws the remaining fuse of primed TNT above it.
 */
@ModuleInfo(name = "TNTTimer", category = Category.COMBAT, description = "Shows the remaining fuse of primed TNT")
public final class TNTTimerModule extends evo.systems.base.modules.Module {

    /**
     * Single shared instance; the private constructor keeps other code from creating more.
     */
    public static final TNTTimerModule INSTANCE = new TNTTimerModule();

    /**
     * Fuse length in ticks treated as a full bar; a larger fuse is clamped to full progress.
     */
    private static final float DEFAULT_FUSE = 80f;

    /**
     * Static and built on the first icon draw, so one stack is shared and never rebuilt.
     */
    private static ItemStack tntStack;
    /**
     * Scratch output for `projectToGui`, overwritten for each entity; its values only count after
     * that call returns true.
     */
    private final Vector3f screen = new Vector3f();

    private final BooleanSetting icon = (BooleanSetting) new BooleanSetting("Icon", true)
            .description("Draw a TNT icon next to the timer");
    private final BooleanSetting bar = (BooleanSetting) new BooleanSetting("Fuse Bar", true)
            .description("Draw a shrinking bar representing the fuse time");

    private TNTTimerModule() {}

    private static ItemStack tntStack() {
        if (tntStack == null) tntStack = new ItemStack(Items.TNT);
        return tntStack;
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        // With no loaded level there are no entities to label.
        if (mc.level == null) return;

        EvoGraphics graphics = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        SizedFont font = Fonts.BOLD.getFont(7.0f);

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof PrimedTnt tnt)) continue;

            int fuse = tnt.getFuse();
            // A fuse of zero or less gets no label.
            if (fuse <= 0) continue;

            // Uses the position interpolated with the frame's tick delta so the label moves
            // smoothly between ticks. It is lifted by the entity's bounding-box height plus half a
            // block.
            Vec3 position = tnt.getPosition(event.getTickDelta())
                    .add(0.0, tnt.getBbHeight() + 0.5, 0.0);
            // When projection reports failure the entity is skipped and `screen` keeps stale
            // values.
            if (!ProjectionUtil.projectToGui(position, screen)) continue;

            float cx = screen.x;
            float cy = screen.y;

            // Example: fuse 40 gives 40 / 80 = 0.5, a colour halfway between red and green. Fuse
            // 100 gives 1.25, which is clamped to 1 (full green).
            float progress = Mth.clamp(fuse / DEFAULT_FUSE, 0.0f, 1.0f);
            Color fuseColor = Color.lerp(Color.RED, Color.GREEN, progress);

            // The fuse is in ticks, so dividing by 20 gives seconds: 40 becomes "2.0s".
            // `String.format` uses the default locale, so the decimal separator may differ.
            String text = String.format("%.1f", fuse / 20.0f) + "s";
            float textWidth = font.width(text);
            float textHeight = font.height();

            float pad = 3.0f;
            float innerGap = 2.0f;
            // A disabled icon or bar sets its size and gap to zero so the panel shrinks to fit.
            float iconSize = icon.isEnabled() ? textHeight : 0.0f;
            float iconGap = icon.isEnabled() ? innerGap : 0.0f;
            float barGap = bar.isEnabled() ? innerGap : 0.0f;
            float barHeight = bar.isEnabled() ? 1.5f : 0.0f;

            float contentHeight = Math.max(iconSize, textHeight);
            // Example with the icon on, a text height of 7 and a text width of 20: 7 + 2 + 20 + 3
            // * 2 = 35 wide.
            float width = iconSize + iconGap + textWidth + pad * 2.0f;
            // With the same text and both parts on: 7 + 2 * 2 + 2 + 1.5 = 14.5 high.
            float height = contentHeight + innerGap * 2.0f + barGap + barHeight;
            // Subtracting half the size centres the panel on the projected point.
            float x = cx - width / 2.0f;
            float y = cy - height / 2.0f;

            graphics.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.INNER), theme.getForegroundColor());

            float ix = x + pad;
            float iy = y + innerGap;

            if (icon.isEnabled()) {
                // The item is rendered at 16 units, so this scale shrinks it to the text height.
                float scale = iconSize / 16.0f;
                // Push and pop keep the translate and scale from leaking into the text and bar
                // drawn next.
                graphics.pushMatrix();
                graphics.pose().translate(ix, iy + (contentHeight - iconSize) / 2.0f);
                graphics.pose().scale(scale, scale);
                graphics.item(tntStack(), 0, 0);
                graphics.popMatrix();
                // Shifts the text start past the icon and its gap.
                ix += iconSize + iconGap;
            }

            // Centres the text vertically in the content row; the offset is zero while the icon
            // height equals the text height.
            graphics.drawText(font, text, ix, iy + (contentHeight - textHeight) / 2.0f, theme.getWhite());

            if (bar.isEnabled()) {
                float barX = x + pad;
                // The bar sits one inner gap above the panel's bottom edge.
                float barY = y + height - innerGap - barHeight;
                float barWidth = width - pad * 2.0f;

                // A dim full-width track is drawn first, then the coloured fill on top, its width
                // scaled by progress. Swapping the two would hide the fill.
                graphics.drawRoundedRect(barX, barY, barWidth, barHeight, RadiusFactory.pill(barHeight), Color.BLACK.mulAlpha(0.35f));
                graphics.drawRoundedRect(barX, barY, barWidth * progress, barHeight, RadiusFactory.pill(barHeight), fuseColor);
            }
        }
    }
}
