/*
 * Holds the sun-shaft settings as public final fields and ties their lifetime to the module.
 * Turning the module off runs the base disable logic first, then calls GodRays.release().
 */
package evo.systems.base.modules.impl.render;

import evo.render.post.GodRays;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.util.color.Color;

@ModuleInfo(name = "GodRays", category = Category.RENDER, description = "Sun shafts that break through terrain and leaves, ignored while a shaderpack is loaded")
public final class GodRaysModule extends evo.systems.base.modules.Module {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final GodRaysModule INSTANCE = new GodRaysModule();

    /**
     * The numeric arguments read as default, minimum, maximum and step. For example, Strength
     * defaults to 110 and moves in steps of 10 between 10 and 400.
     */
    public final NumberSetting strength = (NumberSetting) new NumberSetting("Strength", 110f, 10f, 400f, 10f).description("How bright the shafts are added on top of the scene");
    public final NumberSetting reach = (NumberSetting) new NumberSetting("Reach", 65f, 20f, 100f, 5f).description("How far the shafts stretch away from the sun, in percent of the distance to it");
    public final NumberSetting samples = (NumberSetting) new NumberSetting("Samples", 28f, 8f, 64f, 2f).description("Taps per pixel along the shaft, higher is smoother and costlier");
    /**
     * Shown as Falloff and kept between 80 and 100.
     */
    public final NumberSetting decay = (NumberSetting) new NumberSetting("Falloff", 96f, 80f, 100f, 1f).description("How quickly a shaft fades along its length");
    public final ColorSetting rayColor = (ColorSetting) new ColorSetting("Ray Color", new Color(255, 206, 148, 255)).description("Tints the shafts, warm by default like low sunlight, white keeps the sun's own color");
    public final BooleanSetting sunsetBoost = (BooleanSetting) new BooleanSetting("Sunset Boost", true).description("Strengthen the shafts while the sun sits low, like at sunrise and sunset");

    private GodRaysModule() {}

    @Override
    public void onDisable() {
        super.onDisable();
        // Disabling the module always releases what GodRays holds, so nothing is kept while the
        // effect is off.
        GodRays.release();
    }
}
