/*
 * Lists the local player's active item cooldowns, one row per cooldown group, with the item's
 * icon and name, the remaining seconds and a draining progress bar, under a header showing the
 * row count. Rows are matched to vanilla cooldown entries by group each frame; a group that
 * cleared shrinks away before it is removed. The panel width follows the widest present row
 * through a spring, and the panel scales toward nothing when nothing cools down and chat is
 * closed.
 */
package evo.systems.base.modules.hud;

import evo.Evolution;
import evo.mixin.ItemCooldownInstanceAccessor;
import evo.mixin.ItemCooldownsAccessor;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.systems.base.font.SizedFont;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class CooldownsHud extends HudElement {

    private static final String TITLE = "Cooldowns";
    private static final String COOLDOWN_ICON = "c";
    private static final float ROW_HEIGHT = 18.0f;
    private static final float ICON_SIZE = 10.0f;
    private static final float ITEM_PIXELS = 16.0f;
    private static final float TIME_GAP = 12.0f;
    private static final float TICKS_PER_SECOND = 20.0f;

    private final Spring animationWidth = Spring.layout(MotionRole.MEDIUM, 100);
    private final Spring animationVisible = Spring.layout(MotionRole.MEDIUM, 0);
    private final List<CooldownRow> rows = new ArrayList<>();

    public CooldownsHud(String name, float x, float y, float width, float height, float offsetX, float offsetY, Align align) {
        super(name, x, y, width, height, offsetX, offsetY, align);
    }

    @Override
    public void render(EvoGraphics g) {
        for (CooldownRow row : rows) row.present = false;
        float clock = 0f;
        if (mc.player != null) {
            ItemCooldowns cooldowns = mc.player.getCooldowns();
            ItemCooldownsAccessor access = (ItemCooldownsAccessor) cooldowns;
            clock = access.getTickCount() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
            access.getCooldowns().forEach((group, raw) -> observe(group, (ItemCooldownInstanceAccessor) raw));
        }
        rows.removeIf(row -> !row.present && row.animation.value() == 0.0f);

        long cooling = rows.stream().filter(row -> row.present).count();
        String count = String.valueOf(cooling);
        SizedFont font = HudStyle.textFont();
        float naturalWidth = HudStyle.headerWidth(COOLDOWN_ICON, TITLE, count);
        float renderHeight = HudStyle.headerHeight();
        for (CooldownRow row : rows) {
            if (row.present) naturalWidth = Math.max(naturalWidth, row.width(font, clock));
            renderHeight += ROW_HEIGHT * row.animation.value();
        }
        width = animationWidth.update(naturalWidth);
        height = renderHeight;

        float visible = animationVisible.update(mc.gui.screen() instanceof ChatScreen || cooling > 0);
        if (visible <= 0f) return;

        g.pushMatrix();
        g.pose().translate(x + width / 2f, y + height / 2f);
        g.pose().scale(visible, visible);
        g.pose().translate(-(x + width / 2f), -(y + height / 2f));

        HudStyle.surface(g, x, y, width, height, RadiusFactory.uniform(HudMetrics.radiusPanel()), Color.WHITE);
        HudStyle.header(g, COOLDOWN_ICON, TITLE, count, x, y, width);

        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        float rowY = y + HudStyle.headerHeight();
        for (int i = 0; i < rows.size(); i++) {
            CooldownRow row = rows.get(i);
            float shown = row.animation.update(row.present ? 1.0f : 0.0f);
            HudStyle.listRow(g, x, rowY, width, ROW_HEIGHT * shown, i % 2 == 0, i == rows.size() - 1);
            if (shown > 0.5f) row.render(g, font, theme, x, rowY, width, clock, shown);
            rowY += ROW_HEIGHT * shown;
        }
        g.popMatrix();
    }

    private void observe(Identifier group, ItemCooldownInstanceAccessor instance) {
        CooldownRow row = null;
        for (CooldownRow candidate : rows) if (candidate.group.equals(group)) row = candidate;
        if (row == null) {
            row = new CooldownRow(group);
            rows.add(row);
        }
        // Refreshed every frame, so a cooldown restarted for the same group is picked up.
        row.startTime = instance.getStartTime();
        row.endTime = instance.getEndTime();
        row.present = true;
    }

    private static final class CooldownRow {
        private final Identifier group;
        private final ItemStack icon;
        private final Spring animation = Spring.layout(MotionRole.FAST, 0.01f);
        private boolean present = true;
        private int startTime;
        private int endTime;

        private CooldownRow(Identifier group) {
            this.group = group;
            // A group id that names an item shows that item; other groups show a bare row.
            Item item = BuiltInRegistries.ITEM.getOptional(group).orElse(Items.AIR);
            this.icon = item == Items.AIR ? ItemStack.EMPTY : item.getDefaultInstance();
        }

        private String name() {
            return icon.isEmpty() ? group.getPath() : icon.getHoverName().getString();
        }

        /**
         * E.g. end 120 at clock 101 gives 19 / 20 = 0.95 s, shown as "1.0s".
         */
        private String timeText(float clock) {
            return String.format("%.1fs", Math.max(0f, endTime - clock) / TICKS_PER_SECOND);
        }

        private float remainingFraction(float clock) {
            int duration = endTime - startTime;
            if (duration <= 0) return 0f;
            return Math.clamp((endTime - clock) / duration, 0f, 1f);
        }

        private float width(SizedFont font, float clock) {
            return ROW_HEIGHT + font.width(name()) + TIME_GAP + font.width(timeText(clock)) + HudStyle.pad();
        }

        private void render(EvoGraphics g, SizedFont font, Theme theme, float x, float rowY, float width, float clock, float alpha) {
            if (!icon.isEmpty()) {
                g.pushMatrix();
                g.pose().translate(x + (ROW_HEIGHT - ICON_SIZE) / 2f, rowY + (ROW_HEIGHT - ICON_SIZE) / 2f);
                g.pose().scale(ICON_SIZE / ITEM_PIXELS, ICON_SIZE / ITEM_PIXELS);
                g.item(icon, 0, 0);
                g.popMatrix();
            }
            float textY = rowY + (ROW_HEIGHT - font.height()) / 2f;
            g.drawText(font, name(), x + ROW_HEIGHT, textY, theme.getWhite().mulAlpha(alpha));
            String time = timeText(clock);
            g.drawText(font, time, x + width - HudStyle.pad() - font.width(time), textY, theme.getColor().mulAlpha(alpha));
            HudStyle.progress(g, x + HudStyle.pad(), rowY + ROW_HEIGHT - HudStyle.progressHeight() - 1f,
                    width - HudStyle.pad() * 2, remainingFraction(clock), theme.getColor().mulAlpha(0.75f * alpha));
        }
    }
}
