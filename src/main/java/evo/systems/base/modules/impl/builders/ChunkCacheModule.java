/*
 * Keeps the client chunk storage radius in step with the module through a hook on the end of every
 * client tick, which runs whether the module is on or off. Each sync compares the tracked level,
 * the pending release flag and the last applied radius with the current level and Radius setting.
 * It calls the storage update only when one of them differs. The Release button only sets a flag
 * that the next sync consumes, and the volatile fields are shared between that callback and the
 * tick hook. A player tick handler prints a status line every 100 ticks.
 */
package evo.systems.base.modules.impl.builders;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleIcons;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.notify.NotificationManager;
import evo.util.ChatUtil;

import java.lang.ref.WeakReference;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Builder module that keeps already visited chunks loaded past the server view
 * distance. While active it widens the client chunk storage to the Radius
 * setting and rebuilds the render geometry; when it turns off or the cache is
 * released, the radius goes back to the effective render distance.
 */
@ModuleInfo(
    name = "Chunk Cache",
    category = Category.BUILDERS,
    description = "Keeps chunks you already visited loaded past the server view distance",
    restrictedOn = ServerRestriction.HOLYWORLD
)
public final class ChunkCacheModule extends evo.systems.base.modules.Module {

    /**
     * Shared empty reference standing for no tracked level; its get() is null, which never equals
     * a live level, so the first sync in any world counts as a world change. Declared
     * before INSTANCE, whose construction reads it.
     */
    private static final WeakReference<ClientLevel> NO_LEVEL = new WeakReference<>(null);

    /**
     * The Release button's callback reaches the module through this instance, which is assigned
     * before any callback can run.
     */
    public static final ChunkCacheModule INSTANCE = new ChunkCacheModule();

    private static final String STATUS_FORMAT = "%d chunks held, radius %d";
    private static final String MESSAGE_NO_WORLD = "Join a world first";
    private static final String MESSAGE_RELEASED = "Cache released";
    private static final String VIEW_RADIUS_ACTION = "chunk cache view radius";

    /** Extra chunks added to the radius for the storage range. */
    private static final int STORAGE_MARGIN = 3;

    /** Ticks between status readouts in chat. */
    private static final int STATUS_INTERVAL_TICKS = 100;

    /** Marks that no radius has been applied. */
    private static final int NO_RADIUS = -1;

    private final NumberSetting radius = (NumberSetting) new NumberSetting("Radius", 24, 8, 48, 2)
        .description("Chunk radius kept in memory, each step costs RAM");
    private final ButtonSetting release = new ButtonSetting("Release", () -> INSTANCE.requestRelease());

    /**
     * Held weakly so the tracked level does not keep a left world reachable; only compared by
     * identity with the current level.
     */
    private volatile WeakReference<ClientLevel> appliedLevel = NO_LEVEL;
    /** Radius last applied to the chunk storage, {@link #NO_RADIUS} when nothing was applied. */
    private volatile int appliedRadius = NO_RADIUS;
    private volatile boolean holding;
    /**
     * Set from the button callback and cleared by the next sync or by forget.
     */
    private volatile boolean releaseRequested;
    /**
     * Touched only by onUpdate, counting player ticks since the last status line.
     */
    private int statusTick;

    private ChunkCacheModule() { }

    /**
     * Hooks the view radius sync into the client tick once at startup.
     * The sync drops the hold on its own when the module is off, so the hook
     * stays registered for the whole session.
     */
    public static void initialize() {
        // Registers a new listener on every call, so this must run exactly once or the sync would
        // run several times per tick.
        ClientTickEvents.END_CLIENT_TICK.register(INSTANCE::synchronizeViewRadius);
    }

    /**
     * Whether a chunk radius is currently widened to the Radius setting, false
     * while the module is off or right after the cache was released through
     * the Release button.
     */
    public boolean isHolding() {
        return holding;
    }

    /**
     * Chunk radius the module keeps held.
     */
    public int radius() {
        // The cast drops any fraction of the setting value.
        return (int) radius.getCurrent();
    }

    /**
     * Radius plus the storage margin.
     */
    public int storageRange() {
        // With a radius of 24 this gives 27.
        return radius() + STORAGE_MARGIN;
    }

    @Override
    public void onEnable() {
        super.onEnable();
        // Enabling without a world only notifies; the module stays on and the next sync in a level
        // applies the radius.
        if (mc.level == null) {
            notify(MESSAGE_NO_WORLD);
        }
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // Pre-increment means calls 1 to 99 return early and the 100th prints, so a line appears
        // every 100 ticks.
        if (++statusTick < STATUS_INTERVAL_TICKS) {
            return;
        }

        statusTick = 0;
        ClientLevel level = mc.level;

        if (level != null) {
            ChatUtil.displayInfo(String.format(STATUS_FORMAT,
                level.getChunkSource().getLoadedChunksCount(), radius()));
        }
    }

    /**
     * Asks the next sync to drop the held radius back to the render distance
     * without turning the module off.
     */
    private void requestRelease() {
        releaseRequested = true;
    }

    /**
     * Widens or unwidens the chunk storage radius to the Radius setting
     * depending on the module state and world, re-applying it after a world
     * change or when the applied radius differs from the setting.
     *
     * @param minecraft the client, supplying the current level
     */
    private void synchronizeViewRadius(Minecraft minecraft) {
        ClientLevel level = minecraft.level;

        if (level == null) {
            forget();
            return;
        }

        // A new level has fresh chunk storage, so the applied radius is forgotten and re-applied
        // even when the setting is unchanged.
        if (appliedLevel.get() != level) {
            appliedLevel = new WeakReference<>(level);
            appliedRadius = NO_RADIUS;
            holding = false;
        }

        // A pending release is handled before the active check and ends this sync, putting the
        // storage back to the effective render distance.
        if (releaseRequested) {
            releaseRequested = false;
            holding = false;
            apply(minecraft, level, minecraft.options.getEffectiveRenderDistance());
            notify(MESSAGE_RELEASED);
            return;
        }

        if (isActive()) {
            holding = true;
            int radius = radius();

            // Skips the costly storage update and geometry rebuild unless the setting changed, the
            // world changed or an earlier apply failed.
            if (appliedRadius != radius) {
                apply(minecraft, level, radius);
            }
        } else if (holding || appliedRadius != NO_RADIUS) {
            holding = false;
            apply(minecraft, level, minecraft.options.getEffectiveRenderDistance());
            appliedRadius = NO_RADIUS;
        }
    }

    /**
     * Drops the tracked world forgetting any radius applied to it, the held
     * number must not come from the previous world's session.
     */
    private void forget() {
        // Also drops a pending release, so pressing Release with no world loaded has no effect
        // later.
        appliedLevel = NO_LEVEL;
        appliedRadius = NO_RADIUS;
        holding = false;
        releaseRequested = false;
    }

    /**
     * Applies a radius and records it only when the update succeeded, so a
     * failed update can be retried by a later sync.
     */
    private void apply(Minecraft minecraft, ClientLevel level, int applied) {
        // appliedRadius is set only when EvoLog.run returns true, so a failed update leaves the
        // old value and the next sync tries again.
        if (EvoLog.run(LogCategory.RENDER, VIEW_RADIUS_ACTION, () -> updateViewRadius(minecraft, level, applied))) {
            appliedRadius = applied;
        }
    }

    /**
     * Sets the chunk storage view radius and rebuilds the render geometry.
     *
     * @param minecraft the client supplying the renderer
     * @param level the level whose storage to change
     * @param applied the chunk radius to apply
     */
    private void updateViewRadius(Minecraft minecraft, ClientLevel level, int applied) {
        level.getChunkSource().updateViewRadius(applied);
        // Rebuilds the compiled chunk geometry so the renderer picks up the new storage radius.
        minecraft.levelRenderer.invalidateCompiledGeometry(
            level,
            minecraft.options,
            minecraft.getEntityRenderDispatcher().camera,
            minecraft.getBlockColors()
        );
    }

    /**
     * Shows a module notification in the evo toast style.
     *
     * @param message the text to show
     */
    private void notify(String message) {
        // Uses this module's glyph and name as the toast icon and title.
        NotificationManager.getInstance().addCustomNotification(ModuleIcons.glyph(this), getName(), message);
    }
}
