/*
 * Turns glowing items held by players or lying on the ground into temporary light sources. Each
 * player tick, onUpdate gathers the sources into a map from block cell to light level. When that
 * map differs from the previous tick, it publishes a new flat array in snapshot and marks for
 * re-rendering every render section that the old or new lights touch. getBlockLight reads only
 * that array. clear undoes everything when the world or player is gone or when the module is
 * disabled.
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.systems.base.modules.settings.NumberSetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@ModuleInfo(name = "DynamicLights", description = "Held torches, lanterns and other glowing items emit real light", category = Category.RENDER)
public final class DynamicLightsModule extends evo.systems.base.modules.Module {

    /**
     * Indices 0, 1 and 2 follow this list's order, and they are what onUpdate and the Item Range
     * visibility check pass to isEnable.
     */
    public final MultiSelectSetting sources = (MultiSelectSetting) MultiSelectSetting.create("Sources", List.of("Self", "Players", "Items"))
            .describe("Self", "Light from the item you are holding")
            .describe("Players", "Light from items other players hold")
            .describe("Items", "Light from glowing items dropped on the ground")
            .description("What is allowed to emit light");

    /**
     * addSource multiplies each source's level by this value; with a maximum of 1.0 it can only
     * dim a light, never brighten it.
     */
    public final NumberSetting brightness = (NumberSetting) new NumberSetting("Brightness", 1.0f, 0.1f, 1.0f, 0.05f)
            .description("Intensity of the dynamic lighting");

    /**
     * Shown only while Items (index 2) is selected, because only the dropped-item scan uses it.
     */
    public final NumberSetting itemRange = (NumberSetting) new NumberSetting("Item Range", 48.0f, 8.0f, 96.0f, 1.0f,
            () -> sources.isEnable(2)).description("Maximum distance dropped items emit light");

    public static final DynamicLightsModule INSTANCE = new DynamicLightsModule();

    // flat x, y, z, light quads read by getBlockLight
    private static volatile double[] snapshot = new double[0];

    /**
     * Cell map from the last published tick, compared with the new map so that unchanged ticks can
     * be skipped.
     */
    private final Map<Long, Integer> prevCells = new HashMap<>();
    /**
     * Sections lit by the last published snapshot; they must be re-rendered once more when those
     * lights move or vanish, so that stale light is removed.
     */
    private final Set<Long> prevSections = new HashSet<>();

    private DynamicLightsModule() {
    }

    /**
     * Returns the strongest light any source gives the block's centre, where each source
     * contributes its level minus the straight-line distance. Example: a level 12 source in cell
     * (10, 64, 10) gives block (13, 64, 10) a distance of 3 and so level 9. Block (11, 65, 10) is
     * about 1.41 away, so 10.59 rounds to 11.
     */
    public static int getBlockLight(int blockX, int blockY, int blockZ) {
        // The field is read once into a local, so the whole loop works on one array even if
        // onUpdate assigns a new one meanwhile; no published array is written after it is
        // assigned.
        final double[] cuboids = snapshot;
        if (cuboids.length == 0) return 0;

        final double px = blockX + 0.5;
        final double py = blockY + 0.5;
        final double pz = blockZ + 0.5;

        // light falls off linearly with distance from each source; the brightest wins
        double best = 0;
        for (int i = 0; i < cuboids.length; i += 4) {
            double maxR = cuboids[i + 3];
            // A cheap per-axis rejection before the square root: a block farther than the level
            // along any one axis cannot be lit by this source.
            if (Math.abs(px - cuboids[i]) > maxR) continue;
            if (Math.abs(py - cuboids[i + 1]) > maxR) continue;
            if (Math.abs(pz - cuboids[i + 2]) > maxR) continue;
            double d = Math.sqrt((px - cuboids[i]) * (px - cuboids[i]) + (py - cuboids[i + 1]) * (py - cuboids[i + 1]) + (pz - cuboids[i + 2]) * (pz - cuboids[i + 2]));
            // A block whose distance equals the level gets exactly 0, which does not beat best, so
            // it stays unlit.
            double attenuated = maxR - d;
            if (attenuated > best) best = attenuated;
        }

        // Rounds half up, and the cap keeps the result inside the 0 to 15 light range.
        int level = (int) (best + 0.5);
        return level > 15 ? 15 : level;
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        final Player self = mc.player;
        // Without a world or a player there is nothing to light, so any sections lit earlier are
        // released.
        if (level == null || self == null) {
            clear(mc);
            return;
        }

        final boolean wantSelf = sources.isEnable(0);
        final boolean wantPlayers = sources.isEnable(1);
        final boolean wantItems = sources.isEnable(2);

        final float scale = brightness.getCurrent();
        final Map<Long, Integer> cells = new HashMap<>();

        if (wantSelf || wantPlayers) {
            for (Player player : level.players()) {
                boolean isSelf = player == self;
                // The local player obeys the Self option, and every other player obeys the Players
                // option.
                if (isSelf ? !wantSelf : !wantPlayers) continue;
                // The brighter of the two hands decides the player's light.
                int lum = Math.max(luminanceOf(player.getMainHandItem()),
                        luminanceOf(player.getOffhandItem()));
                addSource(cells, player, lum, scale);
            }
        }

        if (wantItems) {
            final double range = itemRange.getCurrent();
            // The inflated box is a cube, so items up to range blocks away along each axis count,
            // including corner items farther than range; the local player is excluded, and the
            // predicate keeps only dropped items.
            for (Entity entity : level.getEntities(self,
                    self.getBoundingBox().inflate(range), e -> e instanceof ItemEntity)) {
                addSource(cells, entity, luminanceOf(((ItemEntity) entity).getItem()), scale);
            }
        }

        // Map equality compares both cells and levels, so a tick in which every source stayed in
        // its cell costs no rebuild and no re-render.
        if (cells.equals(prevCells)) return;

        final double[] next = new double[cells.size() * 4];
        int cursor = 0;
        // Starts from last tick's sections so that areas losing light are re-rendered as well.
        final Set<Long> markedSections = new HashSet<>(prevSections);
        final Set<Long> nextSections = new HashSet<>();

        for (Map.Entry<Long, Integer> entry : cells.entrySet()) {
            long posKey = entry.getKey();
            int luminance = entry.getValue();
            int bx = BlockPos.getX(posKey);
            int by = BlockPos.getY(posKey);
            int bz = BlockPos.getZ(posKey);
            next[cursor++] = bx + 0.5;
            next[cursor++] = by + 0.5;
            next[cursor++] = bz + 0.5;
            next[cursor++] = luminance;
            // The light level doubles as the reach, matching the falloff in getBlockLight.
            collectSections(nextSections, bx, by, bz, luminance);
        }
        markedSections.addAll(nextSections);

        // Published before the sections are marked dirty, so their re-render reads the new lights.
        snapshot = next;
        // re-render both the sections lit before and the ones lit now
        if (mc.level != null) {
            for (long sectionKey : markedSections) {
                int sx = SectionPos.x(sectionKey);
                int sy = SectionPos.y(sectionKey);
                int sz = SectionPos.z(sectionKey);
                mc.level.setSectionRangeDirty(sx, sy, sz, sx, sy, sz);
            }
        }

        // State changes only after a new snapshot is published; the early return above leaves it
        // untouched.
        prevCells.clear();
        prevCells.putAll(cells);
        prevSections.clear();
        prevSections.addAll(nextSections);
    }

    /**
     * Folds one entity into the cell map at its scaled level; a source with no light, or one whose
     * scaled level rounds to 0, is dropped.
     */
    private void addSource(Map<Long, Integer> cells, Entity source, int luminance, float scale) {
        if (luminance <= 0) return;
        // Example: luminance 14 at brightness 0.5 gives 7, while luminance 3 at 0.1 gives 0.3,
        // which rounds to 0 and is skipped.
        int level = Math.round(luminance * scale);
        if (level <= 0) return;
        if (level > 15) level = 15;

        // light sits at the bounding box centre
        double y = source.getY() + source.getBbHeight() * 0.5;
        // Mth.floor maps a negative coordinate to the cell below it, so -0.2 becomes -1, unlike a
        // plain int cast.
        long posKey = BlockPos.asLong(Mth.floor(source.getX()), Mth.floor(y), Mth.floor(source.getZ()));
        Integer existing = cells.get(posKey);
        // When several sources share a cell only the brightest is kept, so each cell yields one
        // quad in the snapshot.
        if (existing == null || existing < level) cells.put(posKey, level);
    }

    /**
     * Adds every 16-block section that the cube of half-width radius around the block overlaps.
     * Example: x = 10 with radius 12 spans -2 to 22, and the arithmetic shift floors those ends to
     * sections -1 through 1.
     */
    private void collectSections(Set<Long> out, int x, int y, int z, int radius) {
        int minCx = (x - radius) >> 4;
        int maxCx = (x + radius) >> 4;
        int minCy = (y - radius) >> 4;
        int maxCy = (y + radius) >> 4;
        int minCz = (z - radius) >> 4;
        int maxCz = (z + radius) >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cy = minCy; cy <= maxCy; cy++) {
                for (int cz = minCz; cz <= maxCz; cz++) {
                    out.add(SectionPos.asLong(cx, cy, cz));
                }
            }
        }
    }

    /**
     * Empties the snapshot and re-renders last tick's lit sections so that their light disappears.
     */
    private void clear(Minecraft mc) {
        // Returns early once nothing is lit, since onUpdate calls this on every tick while no
        // world or player exists.
        if (prevCells.isEmpty() && prevSections.isEmpty()) return;
        snapshot = new double[0];
        // Without a world nothing can be re-rendered, but the stored state below is still reset.
        if (mc.level != null) {
            for (long sectionKey : prevSections) {
                int sx = SectionPos.x(sectionKey);
                int sy = SectionPos.y(sectionKey);
                int sz = SectionPos.z(sectionKey);
                mc.level.setSectionRangeDirty(sx, sy, sz, sx, sy, sz);
            }
        }
        prevCells.clear();
        prevSections.clear();
    }

    /**
     * Light level for a stack: a block item takes its block's default emission, while any other
     * item, or a block item whose block emits 0, falls back to the SPECIAL table; unknown items
     * give 0.
     */
    private static int luminanceOf(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        Item item = stack.getItem();
        if (item instanceof BlockItem blockItem) {
            int fromBlock = blockItem.getBlock().defaultBlockState().getLightEmission();
            if (fromBlock > 0) return fromBlock;
        }
        Integer special = SPECIAL.get(item);
        return special == null ? 0 : special;
    }

    /**
     * Extra emitters that are not block items, filled once in the static block below.
     */
    private static final Map<Item, Integer> SPECIAL = new HashMap<>();

    static {
        SPECIAL.put(Items.LAVA_BUCKET, 15);
        SPECIAL.put(Items.GLOW_BERRIES, 14);
    }

    @Override
    public void onDisable() {
        // Clearing first removes the published light and re-renders the lit sections before the
        // base class runs its own disable handling.
        clear(Minecraft.getInstance());
        super.onDisable();
    }
}
