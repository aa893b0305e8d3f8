/*
 * Exposes waypoint display and sharing options to the waypoint renderer and sync code, places
 * quick waypoints from a hotkey, and persists the waypoint list inside this module's saved JSON. A
 * key press reaches placeQuickWaypoint, which ray-casts through quickTarget, adds the point with
 * WaypointStore.quickAdd, marks WaypointSync dirty and reports the result as a notification.
 * onRender hands each overlay frame to WaypointRenderer while markers are on and a world is
 * loaded. save and load nest the store's own JSON under one key beside the base module settings;
 * load also takes the old form, a bare array of points under that key (WaypointStore.importLegacy).
 */
package evo.systems.base.modules.impl.render;

import com.evo.eventapi.EventTarget;
import com.google.gson.JsonObject;

import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.notify.NotificationManager;
import evo.systems.waypoint.Waypoint;
import evo.systems.waypoint.WaypointIcon;
import evo.systems.waypoint.WaypointRenderer;
import evo.systems.waypoint.WaypointStore;
import evo.systems.waypoint.WaypointSync;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

@ModuleInfo(name = "Waypoints", category = Category.RENDER, description = "In-world waypoint markers, navigation and friend sharing")
public final class WaypointsModule extends evo.systems.base.modules.Module {
    /**
     * Single shared instance; it starts enabled because the constructor toggles it on.
     */
    public static final WaypointsModule INSTANCE = new WaypointsModule();

    /**
     * Key under which the store's data sits in this module's save object.
     */
    private static final String STORAGE_KEY = "Waypoints";

    private static final float MARKER_SCALE_MIN = 0.5F;
    private static final float MARKER_SCALE_MAX = 2.0F;
    private static final float MARKER_SCALE_DEFAULT = 1.0F;
    private static final float MARKER_SCALE_STEP = 0.1F;

    private static final float QUICK_REACH_MIN = 8.0F;
    private static final float QUICK_REACH_MAX = 256.0F;
    private static final float QUICK_REACH_DEFAULT = 128.0F;
    /**
     * Steps of 8 from 8 to 256 blocks for the quick-waypoint ray.
     */
    private static final float QUICK_REACH_STEP = 8.0F;

    private static final float MAX_DISTANCE_MIN = 32.0F;
    private static final float MAX_DISTANCE_MAX = 2048.0F;
    private static final float MAX_DISTANCE_DEFAULT = 512.0F;
    private static final float MAX_DISTANCE_STEP = 32.0F;

    private static final String NOTIFY_ADDED_TITLE = "Waypoint Added";
    private static final String NOTIFY_LIMIT_TITLE = "Waypoint Limit";
    private static final String NOTIFY_LIMIT_STATUS = "Remove one to add more";
    private static final String NOTIFY_NO_WORLD_TITLE = "No World";
    private static final String NOTIFY_NO_WORLD_STATUS = "Join a world to add waypoints";

    private final BooleanSetting markers = (BooleanSetting) new BooleanSetting("World Markers", true)
            .description("Render waypoint markers in the world");
    /**
     * The marker sub-options take markers::isEnabled as a condition, tying them to the World
     * Markers switch.
     */
    private final BooleanSetting labels = (BooleanSetting) new BooleanSetting("Marker Labels", true, markers::isEnabled)
            .description("Show the waypoint name on its marker");
    private final BooleanSetting distance = (BooleanSetting) new BooleanSetting("Marker Distance", true, markers::isEnabled)
            .description("Show the distance to the waypoint on its marker");
    private final BooleanSetting beam = (BooleanSetting) new BooleanSetting("Marker Beam", true, markers::isEnabled)
            .description("Draw a light beam from the waypoint up into the sky");
    private final NumberSetting markerScale = (NumberSetting) new NumberSetting("Marker Size", MARKER_SCALE_DEFAULT,
            MARKER_SCALE_MIN, MARKER_SCALE_MAX, MARKER_SCALE_STEP, markers::isEnabled)
            .description("Scale of the world markers");
    private final NumberSetting maxDistance = (NumberSetting) new NumberSetting("Max Distance", MAX_DISTANCE_DEFAULT,
            MAX_DISTANCE_MIN, MAX_DISTANCE_MAX, MAX_DISTANCE_STEP, markers::isEnabled)
            .description("How far a waypoint marker stays visible");
    private final BooleanSetting edgeArrows = (BooleanSetting) new BooleanSetting("Off-screen Arrows", true, markers::isEnabled)
            .description("Point towards the tracked waypoint when it leaves the screen");

    private final BooleanSetting navigation = (BooleanSetting) new BooleanSetting("Island Navigation", true)
            .description("Show the tracked waypoint on the Dynamic Island");

    private final BooleanSetting shareWithFriends = (BooleanSetting) new BooleanSetting("Share With Friends", true)
            .description("Share newly placed waypoints with your friends by default");
    private final BooleanSetting showFriends = (BooleanSetting) new BooleanSetting("Friend Waypoints", true)
            .description("Render waypoints shared by your friends");

    private final KeyBindSetting quickKey = (KeyBindSetting) new KeyBindSetting("Quick Waypoint", 2)
            .description("Drop a waypoint on the block you are looking at");
    private final NumberSetting quickReach = (NumberSetting) new NumberSetting("Quick Reach", QUICK_REACH_DEFAULT,
            QUICK_REACH_MIN, QUICK_REACH_MAX, QUICK_REACH_STEP)
            .description("How far the quick waypoint looks for a block before falling back to your feet");

    private WaypointsModule() {
        // Turned on at construction, so the module is enabled unless a loaded save says otherwise.
        super.setToggled(true);
    }

    public boolean showsMarkers() {
        return markers.isEnabled();
    }

    public boolean showsLabels() {
        return labels.isEnabled();
    }

    public boolean showsDistance() {
        return distance.isEnabled();
    }

    public boolean showsBeam() {
        return beam.isEnabled();
    }

    public float markerScale() {
        return markerScale.getCurrent();
    }

    public float maxDistance() {
        return maxDistance.getCurrent();
    }

    public boolean showsEdgeArrows() {
        return edgeArrows.isEnabled();
    }

    public boolean showsNavigation() {
        return navigation.isEnabled();
    }

    public boolean sharesWithFriends() {
        return shareWithFriends.isEnabled();
    }

    public boolean showsFriendWaypoints() {
        return showFriends.isEnabled();
    }

    public int quickKeyCode() {
        return quickKey.getKeyCode();
    }

    public void setQuickKeyCode(int code) {
        quickKey.setKeyCode(code);
    }

    public String quickKeyName() {
        String name = quickKey.getNameKey();
        // A missing key name becomes an empty string, so callers never receive null.
        return name == null ? "" : name;
    }

    public float quickReach() {
        return quickReach.getCurrent();
    }

    /**
     * Callers must ensure mc.player is set; the player's own block is the fallback for a missing
     * level or a miss.
     */
    private BlockPos quickTarget() {
        BlockPos fallback = mc.player.blockPosition();
        if (mc.level == null) {
            return fallback;
        }

        float reach = quickReach();
        // Interpolating with the partial tick makes the ray match the rendered view rather than
        // the last tick.
        Vec3 origin = mc.player.getEyePosition(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        Vec3 look = mc.player.getViewVector(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        // Scales the view vector by reach; e.g. looking along +X from (0, 64, 0) with reach 128
        // ends at (128, 64, 0).
        Vec3 end = origin.add(look.x * reach, look.y * reach, look.z * reach);

        // Uses outline shapes and ignores fluids, so water and lava do not stop the ray.
        BlockHitResult hit = mc.level.clip(new ClipContext(origin, end,
                ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, mc.player));
        // Anything other than a block hit, including empty air within reach, falls back to the
        // player's feet.
        if (hit == null || hit.getType() != HitResult.Type.BLOCK) {
            return fallback;
        }

        // Place on the face that was hit, not inside the block
        return hit.getBlockPos().relative(hit.getDirection()).immutable();
    }

    public void placeQuickWaypoint() {
        // Disabled means a silent no-op, even for direct calls that bypass onKey.
        if (!isEnabled()) return;
        if (mc.player == null || mc.level == null) {
            NotificationManager.getInstance().addCustomNotification(WaypointIcon.PIN.getGlyph(),
                    NOTIFY_NO_WORLD_TITLE, NOTIFY_NO_WORLD_STATUS);
            return;
        }

        // A null result is reported as the waypoint limit being reached.
        Waypoint waypoint = WaypointStore.getInstance().quickAdd(quickTarget(), sharesWithFriends());
        if (waypoint == null) {
            NotificationManager.getInstance().addCustomNotification(WaypointIcon.PIN.getGlyph(),
                    NOTIFY_LIMIT_TITLE, NOTIFY_LIMIT_STATUS);
            return;
        }

        // Only successful additions are flagged for syncing.
        WaypointSync.markDirty();
        NotificationManager.getInstance().addCustomNotification(WaypointIcon.PIN.getGlyph(),
                NOTIFY_ADDED_TITLE, waypoint.name());
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        // Reacts only to the initial press, and only with no screen open, so typing in chat or
        // menus never drops a waypoint.
        if (event.getAction() != GLFW.GLFW_PRESS || !isEnabled() || mc.gui.screen() != null) {
            return;
        }

        int code = quickKeyCode();
        // A code of -1 means the key is unbound.
        if (code != -1 && event.getKeyCode() == code) {
            placeQuickWaypoint();
        }
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        // Skips rendering without a loaded world and player, or while world markers are off.
        if (mc.level == null || mc.player == null || !showsMarkers()) {
            return;
        }
        WaypointRenderer.getInstance().render(event.getContext(), event.getTickDelta());
    }

    @Override
    public JsonObject save() {
        // Base settings are written first, then the store fills a fresh object that is attached
        // under STORAGE_KEY.
        JsonObject save = super.save();
        JsonObject waypoints = new JsonObject();
        WaypointStore.getInstance().save(waypoints);
        save.add(STORAGE_KEY, waypoints);
        return save;
    }

    @Override
    public void load(JsonObject data) {
        super.load(data);
        // Null data or a missing key leaves the store untouched; base settings are still loaded
        // first. The old form, a bare array under the same key, is imported as legacy points.
        if (data != null && data.has(STORAGE_KEY) && data.get(STORAGE_KEY).isJsonObject()) {
            WaypointStore.getInstance().load(data.getAsJsonObject(STORAGE_KEY));
        } else if (data != null) {
            WaypointStore.getInstance().importLegacy(data);
        }
    }
}
