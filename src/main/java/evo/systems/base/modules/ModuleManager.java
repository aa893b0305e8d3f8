/*
 * Keeps the client's ordered list of modules and routes shared input and tick events to them.
 * Construction runs the grouped register methods through VmRuntime.exec, then records every
 * setting's default, then subscribes to the event bus and to the end-of-tick callback. After that,
 * the list is read by name lookup, by the enabled-set query, by key handling and by the per-tick
 * availability sync. Each VmRuntime.exec call receives an argument array and a list of member
 * descriptors, each written as owner, member name and JVM type signature joined by NUL characters.
 */
package evo.systems.base.modules;

import com.evo.eventapi.EventManager;
import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.modules.impl.cosmetics.MeleeSkinsModule;
import evo.systems.base.modules.settings.Setting;
import evo.systems.security.VmRuntime;
import evo.util.MinecraftAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import org.lwjgl.glfw.GLFW;

/**
 * Lombok makes every field private and final, so the modules reference never changes, although the
 * list it points to is still filled and read after construction.
 */
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class ModuleManager implements MinecraftAccess {
    /**
     * Registration order is list order, and the getter hands out this live list itself, so callers
     * see later additions and can change it.
     */
    @Getter List<Module> modules = new ArrayList<>();

    /**
     * The order of these steps matters: settings can only capture their defaults once init has
     * filled the list. Event and tick hooks come last, so no key press or tick can reach a module
     * before its defaults are recorded.
     */
    public ModuleManager() {
        // Passes this instance to VmRuntime.exec, together with descriptors for the five register
        // methods of this class.
        init();
        for (Module module : modules) {
            // Snapshots each setting's current value as its default; a module added to the list
            // after this loop never has its defaults captured here.
            for (Setting setting : module.getSettings())
                setting.captureDefault();
        }
        // Subscribes this instance to the event bus; onKey is the only handler this class marks
        // with @EventTarget.
        EventManager.register(this);
        // Runs at the end of every client tick for as long as the client runs; the hook is never
        // removed here.
        ClientTickEvents.END_CLIENT_TICK.register(this::syncAvailability);
    }

    /**
     * The descriptors list the render, crosshair, builders, cosmetics and misc register methods in
     * that order, and that order is also their order in the list.
     */
    private void init() {
        VmRuntime.exec(new Object[]{this}, "VM#92",
                new String[]{"evo/systems/base/modules/ModuleManager\0registerRender\0()V",
                "evo/systems/base/modules/ModuleManager\0registerCrosshair\0()V",
                "evo/systems/base/modules/ModuleManager\0registerBuilders\0()V",
                "evo/systems/base/modules/ModuleManager\0registerCosmetics\0()V",
                "evo/systems/base/modules/ModuleManager\0registerMisc\0()V"});
    }

    /**
     * Its descriptors name the singleton INSTANCE field of each miscellaneous module and the
     * registerModule method, which appears once, directly after the first module.
     */
    private void registerMisc() {
        VmRuntime.exec(new Object[]{this}, "VM#93",
                new String[]{"evo/systems/base/modules/impl/misc/StorageTrackerModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/StorageTrackerModule;",
                "evo/systems/base/modules/ModuleManager\0registerModule\0(Levo/systems/base/modules/Module;)V",
                "evo/systems/base/modules/impl/misc/FTHelperModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/FTHelperModule;",
                "evo/systems/base/modules/impl/misc/AutoSwapModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/AutoSwapModule;",
                "evo/systems/base/modules/impl/misc/FastSwapModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/FastSwapModule;",
                "evo/systems/base/modules/impl/misc/AucHelperModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/AucHelperModule;",
                "evo/systems/base/modules/impl/misc/AutoReissueModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/AutoReissueModule;",
                "evo/systems/base/modules/impl/misc/InventorySortModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/InventorySortModule;",
                "evo/systems/base/modules/impl/misc/ItemScrollerModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/ItemScrollerModule;",
                "evo/systems/base/modules/impl/misc/TotemCounterModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/TotemCounterModule;",
                "evo/systems/base/modules/impl/misc/TotemSoundModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/TotemSoundModule;",
                "evo/systems/base/modules/impl/misc/TrainerModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/TrainerModule;",
                "evo/systems/base/modules/impl/misc/SoundsModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/SoundsModule;",
                "evo/systems/base/modules/impl/misc/AutoSprintModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/AutoSprintModule;",
                "evo/systems/base/modules/impl/misc/ReplayModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/ReplayModule;",
                "evo/systems/base/modules/impl/misc/DiscordRPCModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/DiscordRPCModule;",
                "evo/systems/base/modules/impl/misc/MiniGamesModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/MiniGamesModule;"});
    }

    /**
     * Same descriptor layout as the other groups: the first module's INSTANCE, then
     * registerModule, then the remaining builder modules.
     */
    private void registerBuilders() {
        VmRuntime.exec(new Object[]{this}, "VM#94",
                new String[]{"evo/systems/base/modules/impl/builders/SchematicsModule\0INSTANCE\0Levo/systems/base/modules/impl/builders/SchematicsModule;",
                "evo/systems/base/modules/ModuleManager\0registerModule\0(Levo/systems/base/modules/Module;)V",
                "evo/systems/base/modules/impl/builders/ShowcaseModule\0INSTANCE\0Levo/systems/base/modules/impl/builders/ShowcaseModule;",
                "evo/systems/base/modules/impl/builders/ChunkCacheModule\0INSTANCE\0Levo/systems/base/modules/impl/builders/ChunkCacheModule;"});
    }

    /**
     * The cosmetics group includes MeleeSkinsModule. onKey also calls that module directly,
     * whether or not it has a key binding.
     */
    private void registerCosmetics() {
        VmRuntime.exec(new Object[]{this}, "VM#95",
                new String[]{"evo/systems/base/modules/impl/cosmetics/CosmeticsModule\0INSTANCE\0Levo/systems/base/modules/impl/cosmetics/CosmeticsModule;",
                "evo/systems/base/modules/ModuleManager\0registerModule\0(Levo/systems/base/modules/Module;)V",
                "evo/systems/base/modules/impl/cosmetics/GraffitiModule\0INSTANCE\0Levo/systems/base/modules/impl/cosmetics/GraffitiModule;",
                "evo/systems/base/modules/impl/cosmetics/MeleeSkinsModule\0INSTANCE\0Levo/systems/base/modules/impl/cosmetics/MeleeSkinsModule;",
                "evo/systems/base/modules/impl/cosmetics/PatPatModule\0INSTANCE\0Levo/systems/base/modules/impl/cosmetics/PatPatModule;",
                "evo/systems/base/modules/impl/cosmetics/CameraModule\0INSTANCE\0Levo/systems/base/modules/impl/cosmetics/CameraModule;",
                "evo/systems/base/modules/impl/cosmetics/SkinWheelModule\0INSTANCE\0Levo/systems/base/modules/impl/cosmetics/SkinWheelModule;"});
    }

    /**
     * The smallest group, naming only the crosshair module's INSTANCE and registerModule.
     */
    private void registerCrosshair() {
        VmRuntime.exec(new Object[]{this}, "VM#96",
                new String[]{"evo/systems/base/modules/impl/combat/CrosshairModule\0INSTANCE\0Levo/systems/base/modules/impl/combat/CrosshairModule;",
                "evo/systems/base/modules/ModuleManager\0registerModule\0(Levo/systems/base/modules/Module;)V"});
    }

    /**
     * The largest group; it names modules from the misc, render and combat packages, all under the
     * same tag. It sits first in init, so these modules lead the list.
     */
    private void registerRender() {
        VmRuntime.exec(new Object[]{this}, "VM#97",
                new String[]{"evo/systems/base/modules/impl/misc/InterfaceModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/InterfaceModule;",
                "evo/systems/base/modules/ModuleManager\0registerModule\0(Levo/systems/base/modules/Module;)V",
                "evo/systems/base/modules/impl/misc/MenuModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/MenuModule;",
                "evo/systems/base/modules/impl/misc/NoRenderModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/NoRenderModule;",
                "evo/systems/base/modules/impl/render/CustomHandModule\0INSTANCE\0Levo/systems/base/modules/impl/render/CustomHandModule;",
                "evo/systems/base/modules/impl/render/ViewModelModule\0INSTANCE\0Levo/systems/base/modules/impl/render/ViewModelModule;",
                "evo/systems/base/modules/impl/render/SwingAnimationModule\0INSTANCE\0Levo/systems/base/modules/impl/render/SwingAnimationModule;",
                "evo/systems/base/modules/impl/render/ChamsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/ChamsModule;",
                "evo/systems/base/modules/impl/render/ArmorColorModule\0INSTANCE\0Levo/systems/base/modules/impl/render/ArmorColorModule;",
                "evo/systems/base/modules/impl/render/EnchantGlintModule\0INSTANCE\0Levo/systems/base/modules/impl/render/EnchantGlintModule;",
                "evo/systems/base/modules/impl/render/WorldTweaksModule\0INSTANCE\0Levo/systems/base/modules/impl/render/WorldTweaksModule;",
                "evo/systems/base/modules/impl/render/MotionBlurModule\0INSTANCE\0Levo/systems/base/modules/impl/render/MotionBlurModule;",
                "evo/systems/base/modules/impl/render/AspectRatioModule\0INSTANCE\0Levo/systems/base/modules/impl/render/AspectRatioModule;",
                "evo/systems/base/modules/impl/render/GodRaysModule\0INSTANCE\0Levo/systems/base/modules/impl/render/GodRaysModule;",
                "evo/systems/base/modules/impl/render/DynamicLightsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/DynamicLightsModule;",
                "evo/systems/base/modules/impl/combat/HitBoxModule\0INSTANCE\0Levo/systems/base/modules/impl/combat/HitBoxModule;",
                "evo/systems/base/modules/impl/render/JumpCirclesModule\0INSTANCE\0Levo/systems/base/modules/impl/render/JumpCirclesModule;",
                "evo/systems/base/modules/impl/render/BetterRainModule\0INSTANCE\0Levo/systems/base/modules/impl/render/BetterRainModule;",
                "evo/systems/base/modules/impl/render/BlizzardModule\0INSTANCE\0Levo/systems/base/modules/impl/render/BlizzardModule;",
                "evo/systems/base/modules/impl/render/BlockOverlayModule\0INSTANCE\0Levo/systems/base/modules/impl/render/BlockOverlayModule;",
                "evo/systems/base/modules/impl/combat/ParticlesModule\0INSTANCE\0Levo/systems/base/modules/impl/combat/ParticlesModule;",
                "evo/systems/base/modules/impl/render/FireFlyModule\0INSTANCE\0Levo/systems/base/modules/impl/render/FireFlyModule;",
                "evo/systems/base/modules/impl/render/TrailsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/TrailsModule;",
                "evo/systems/base/modules/impl/render/ProjectileTrailsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/ProjectileTrailsModule;",
                "evo/systems/base/modules/impl/render/ElytraTrailsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/ElytraTrailsModule;",
                "evo/systems/base/modules/impl/render/DeathEffectsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/DeathEffectsModule;",
                "evo/systems/base/modules/impl/render/PlaceAnimationModule\0INSTANCE\0Levo/systems/base/modules/impl/render/PlaceAnimationModule;",
                "evo/systems/base/modules/impl/render/TargetESPModule\0INSTANCE\0Levo/systems/base/modules/impl/render/TargetESPModule;",
                "evo/systems/base/modules/impl/render/WorldLyricsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/WorldLyricsModule;",
                "evo/systems/base/modules/impl/render/WaypointsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/WaypointsModule;",
                "evo/systems/base/modules/impl/render/ConsumeESPModule\0INSTANCE\0Levo/systems/base/modules/impl/render/ConsumeESPModule;",
                "evo/systems/base/modules/impl/combat/TNTTimerModule\0INSTANCE\0Levo/systems/base/modules/impl/combat/TNTTimerModule;",
                "evo/systems/base/modules/impl/combat/PredictionsModule\0INSTANCE\0Levo/systems/base/modules/impl/combat/PredictionsModule;",
                "evo/systems/base/modules/impl/render/FoodInfoModule\0INSTANCE\0Levo/systems/base/modules/impl/render/FoodInfoModule;",
                "evo/systems/base/modules/impl/render/NameTagsModule\0INSTANCE\0Levo/systems/base/modules/impl/render/NameTagsModule;",
                "evo/systems/base/modules/impl/render/GuiPresenceModule\0INSTANCE\0Levo/systems/base/modules/impl/render/GuiPresenceModule;",
                "evo/systems/base/modules/impl/render/HMIModule\0INSTANCE\0Levo/systems/base/modules/impl/render/HMIModule;",
                "evo/systems/base/modules/impl/misc/ZoomModule\0INSTANCE\0Levo/systems/base/modules/impl/misc/ZoomModule;",
                "evo/systems/base/modules/impl/render/BetterMinecraftModule\0INSTANCE\0Levo/systems/base/modules/impl/render/BetterMinecraftModule;",
                "evo/systems/base/modules/impl/render/SpatialGUIModule\0INSTANCE\0Levo/systems/base/modules/impl/render/SpatialGUIModule;",
                "evo/systems/base/modules/impl/render/OptimizationModule\0INSTANCE\0Levo/systems/base/modules/impl/render/OptimizationModule;"});
    }

    /**
     * Uses an index loop over the live list on every tick and asks each module to recompute its
     * own availability. onKey reads that availability through isAvailable.
     */
    private void syncAvailability(Minecraft client) {
        for (int i = 0; i < modules.size(); i++)
            modules.get(i).syncAvailability();
    }

    /**
     * Passes both this instance and the module, with descriptors naming this class's modules field
     * and List.add. A module passed twice therefore appears twice in the list.
     */
    private void registerModule(Module module) {
        VmRuntime.exec(new Object[]{this, module}, "VM#98",
                new String[]{"evo/systems/base/modules/ModuleManager\0modules\0Ljava/util/List;",
                "java/util/List\0add\0(Ljava/lang/Object;)Z"});
    }

    /**
     * Returns the first module in registration order that matches. Each candidate goes to
     * VmRuntime.exec along with the name, with descriptors naming Module.getName and
     * String.equalsIgnoreCase. A nonzero Integer result counts as a match. Returns null when
     * nothing matches, including on an empty list.
     */
    public Module getModule(String name) {
        return modules.stream()
                .filter(module -> ((Integer) VmRuntime.exec(new Object[]{name, module}, "VM#100",
                        new String[]{"evo/systems/base/modules/Module\0getName\0()Ljava/lang/String;",
                        "java/lang/String\0equalsIgnoreCase\0(Ljava/lang/String;)Z"})).intValue() != 0)
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds a new HashSet on every call. The result is a snapshot with no defined order, and
     * later toggles do not change it; with no enabled modules it is an empty set, never null.
     */
    public Set<Module> getActiveModules() {
        Set<Module> activeModules = new HashSet<>();
        for (Module module : modules) {
            if (module.isEnabled())
                activeModules.add(module);
        }
        return activeModules;
    }


    /**
     * Reacts only to presses, not releases or repeats, and only while no screen is open, so typing
     * in chat or menus never toggles modules.
     */
    @EventTarget
    public void onKey(KeyEvent event) {
        // mc comes from MinecraftAccess; a null screen means the player is in the game world with
        // no GUI in front.
        if (mc.gui.screen() == null && event.getAction() == GLFW.GLFW_PRESS) {
            // MeleeSkinsModule sees every accepted press before the binding loop, even when no
            // module is bound to that key.
            MeleeSkinsModule.INSTANCE.onKeyPressed(event.getKeyCode());
            for (Module module : modules) {
                // GLFW_KEY_UNKNOWN marks a module with no binding, so an unknown key code never
                // toggles those modules. Bindings need not be unique: if two available modules are
                // both bound to the R key (82), one press toggles both, in list order.
                if (module.getKeyCode() == event.getKeyCode() && module.getKeyCode() != GLFW.GLFW_KEY_UNKNOWN && module.isAvailable()) {
                    module.toggle();
                }
            }
        }
    }

}
