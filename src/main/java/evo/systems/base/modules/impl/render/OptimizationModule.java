/*
 * Exposes level-of-detail settings as simple queries for item and entity rendering. Every query
 * except itemLodDistanceSq also needs the module to be on. The distance settings depend on their
 * LOD toggles, and Player LOD depends on Entity LOD.
 */
package evo.systems.base.modules.impl.render;

import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.NumberSetting;

@ModuleInfo(name = "Optimization", category = Category.RENDER, description = "Client-side rendering optimizations that keep visuals intact")
public final class OptimizationModule extends evo.systems.base.modules.Module {

    public static final OptimizationModule INSTANCE = new OptimizationModule();

    private final BooleanSetting itemLod = (BooleanSetting) new BooleanSetting(
        "Item LOD", true
    ).description("Distant flat items (swords, tools, drops) skip their thin side strips. Big win on mob farms");
    private final NumberSetting itemLodDistance = (NumberSetting) new NumberSetting(
        "Item LOD Distance", 8f, 4f, 48f, 1f, itemLod::isEnabled
    ).description("Items closer than this many blocks always render in full");

    private final BooleanSetting entityLod = (BooleanSetting) new BooleanSetting(
        "Entity LOD", true
    ).description("Distant mobs skip armor, held items, eyes, capes and stuck arrows");
    private final NumberSetting entityLodDistance = (NumberSetting) new NumberSetting(
        "Entity LOD Distance", 35f, 8f, 96f, 1f, entityLod::isEnabled
    ).description("Entities closer than this many blocks always render in full");
    /**
     * Passing entityLod::isEnabled ties this toggle to Entity LOD being on.
     */
    private final BooleanSetting playerLod = (BooleanSetting) new BooleanSetting(
        "Player LOD", true, entityLod::isEnabled
    ).description("Apply Entity LOD to players too: far players lose the outer skin layer, cape, armor, held items and cosmetics");

    private OptimizationModule() {
    }

    public boolean itemLodActive() {
        return isEnabled() && itemLod.isEnabled();
    }

    /**
     * Returns the squared distance so callers can compare it with squared distances and skip a
     * square root. The default 8 gives 64. It does not check whether Item LOD is on.
     */
    public float itemLodDistanceSq() {
        float d = itemLodDistance.getCurrent();
        return d * d;
    }

    /**
     * False when the module or Entity LOD is off, or when the entity is a player and Player LOD is
     * off. Otherwise it is true only beyond the set distance: the default 35 gives 1225, and since
     * the test is strict, an entity at exactly 35 blocks still renders in full.
     */
    public boolean entityLodFar(double distanceSquared, boolean player) {
        if (!isEnabled() || !entityLod.isEnabled()) return false;
        if (player && !playerLod.isEnabled()) return false;
        double d = entityLodDistance.getCurrent();
        return distanceSquared > d * d;
    }
}
