/*
 * Lets the player pat a living entity they are aiming at by holding a key. On every player tick,
 * with no screen open, it applies a 200 ms repeat cooldown, then casts a ray from the eyes that
 * walls cut short to find an entity that passes isPattable. A hit entity goes to PatManager and
 * PatNetwork, then the module plays the sound and swings the arm, locally and optionally over the
 * network. The public accessors expose the settings to other code, and lastPatMillis is the only
 * mutable state, reset in onDisable.
 */
package evo.systems.base.modules.impl.cosmetics;

import com.evo.eventapi.EventTarget;

import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.pat.PatManager;
import evo.systems.pat.PatNetwork;
import evo.systems.pat.PatSounds;
import evo.util.input.Key;

import net.minecraft.network.protocol.game.ServerboundSwingPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

@ModuleInfo(name = "PatPat", description = "Aim at a mob with an empty hand and hold the key to pat it", category = Category.COSMETICS)
public final class PatPatModule extends evo.systems.base.modules.Module {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final PatPatModule INSTANCE = new PatPatModule();

    /**
     * Converts the Duration setting from seconds to milliseconds in durationMillis.
     */
    private static final float MILLIS_PER_SECOND = 1_000f;
    /**
     * Grows the entity search box by a quarter block on every side, so entities that only graze
     * the look ray still become candidates.
     */
    private static final float AIM_MARGIN = 0.25f;
    /**
     * A partial tick of 1 takes the eye position and view vector at the current tick instead of
     * between ticks.
     */
    private static final float FULL_TICK = 1f;

    //minimum time between two pats while the key is held
    private static final long REPEAT_COOLDOWN_MILLIS = 200L;

    //lower bound for the reach used when aiming
    private static final double MIN_REACH = 0.5;

    private final KeyBindSetting patKey = new KeyBindSetting("Pat key", GLFW.GLFW_KEY_V)
            .description("Hold to pat the mob you are aiming at");

    private final NumberSetting duration = new NumberSetting("Duration", 0.24f, 0.12f, 0.9f, 0.02f)
            .description("Seconds a single pat animation lasts");
    private final NumberSetting size = new NumberSetting("Hand size", 0.85f, 0.4f, 1.6f, 0.05f)
            .description("Width of the hand in blocks");
    private final NumberSetting height = new NumberSetting("Height offset", 0.11f, -0.5f, 1f, 0.01f)
            .description("Extra height of the hand above the name tag anchor");
    private final NumberSetting weight = new NumberSetting("Pat weight", 0.425f, 0f, 1f, 0.025f)
            .description("How far the mob is pressed down, in blocks");

    private final NumberSetting reach = new NumberSetting("Reach", 3.5f, 1.5f, 6f, 0.5f)
            .description("How far a mob can be and still be patted");

    private final BooleanSetting players = new BooleanSetting("Pat players", true)
            .description("Allow patting other players");
    private final BooleanSetting emptyHand = new BooleanSetting("Empty hand only", true)
            .description("Only pat while the main hand is empty");

    private final BooleanSetting hideName = new BooleanSetting("Hide name tag", true)
            .description("Hide the name tag while the mob is being patted");

    //the local swing only draws for you; the packet is what others actually see
    private final BooleanSetting swing = new BooleanSetting("Swing arm", true)
            .description("Play your own arm swing on every pat");
    /**
     * This only has an effect while Swing arm is on, because pat returns before the packet step
     * when swing is disabled.
     */
    private final BooleanSetting broadcastSwing = new BooleanSetting("Show swing to others", true,
            swing::isEnabled)
            .description("Send the swing to the server so other players see it");

    private final BooleanSetting sound = new BooleanSetting("Sound", true)
            .description("Play the pat sound");
    private final NumberSetting volume = new NumberSetting("Volume", 1f, 0.1f, 2f, 0.05f,
            sound::isEnabled)
            .description("Loudness of the pat sound");

    private final BooleanSetting sync = new BooleanSetting("Sync with others", true)
            .description("Share your pats with Evo users on the same server");
    private final BooleanSetting showOthers = new BooleanSetting("Show others", true,
            sync::isEnabled)
            .description("Show pats made by other Evo users");
    /**
     * hearsOthers also requires Sound, Sync and Show others, so turning this on alone never makes
     * other pats audible.
     */
    private final BooleanSetting hearOthers = new BooleanSetting("Hear nearby pats", true,
            () -> sync.isEnabled() && showOthers.isEnabled() && sound.isEnabled())
            .description("Play the pat sound when another Evo user pats nearby");
    private final NumberSetting radius = new NumberSetting("Sync radius", 32f, 8f, 64f, 4f,
            sync::isEnabled)
            .description("How close another Evo user must be to exchange pats");

    /**
     * Wall-clock time of the last successful pat; at 0 the first press always passes the cooldown.
     */
    private long lastPatMillis;

    private PatPatModule() {
    }

    public long durationMillis() {
        // The cast truncates, so the default 0.24 s gives 240 ms.
        return (long) (duration.getCurrent() * MILLIS_PER_SECOND);
    }

    public float patWeight() {
        return weight.getCurrent();
    }

    public float handScale() {
        return size.getCurrent();
    }

    public float heightOffset() {
        return height.getCurrent();
    }

    public boolean hidesNameTag() {
        return hideName.isEnabled();
    }

    public boolean syncs() {
        return sync.isEnabled();
    }

    public boolean showsOthers() {
        // Show others counts only while Sync is on.
        return sync.isEnabled() && showOthers.isEnabled();
    }

    public boolean hearsOthers() {
        return sound.isEnabled() && showsOthers() && hearOthers.isEnabled();
    }

    public double syncRadius() {
        return radius.getCurrent();
    }

    public void playPatSound(LivingEntity entity) {
        // Public, so callers outside this class can play the sound at an entity with the
        // configured volume.
        Vec3 position = entity.position();
        //the sound comes from the top of the mob's bounding box
        PatSounds.playPat(position.x, position.y + entity.getBbHeight(), position.z, volume.getCurrent());
    }

    @Override
    public void onDisable() {
        super.onDisable();
        // Clears active pats so none stay drawn after disabling, and zeroes the cooldown so the
        // next enable can pat right away.
        PatManager.getInstance().clear();
        lastPatMillis = 0L;
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        // An open screen such as chat blocks patting, so typing the key there does nothing.
        if (!isEnabled() || mc.player == null || mc.level == null || mc.gui.screen() != null) {
            return;
        }

        var keyCode = patKey.getKeyCode();
        // A key code of -1 means the key is unbound.
        if (keyCode == -1 || !Key.isKeyDown(keyCode)) {
            return;
        }

        //holding the key pats repeatedly, so throttle it
        long now = System.currentTimeMillis();
        // With the last pat at 1000 ms, a tick at 1150 gives 150 and is skipped, while one at 1200
        // passes, so holding the key pats about every fourth 50 ms tick.
        if (now - lastPatMillis < REPEAT_COOLDOWN_MILLIS) {
            return;
        }

        var target = aimedEntity();
        if (target == null) {
            return;
        }

        // The timestamp is set only on a hit, so missing starts no cooldown and a pat fires as
        // soon as the aim lands.
        lastPatMillis = now;
        pat(target);
    }

    /**
     * Records the pat locally first, then shares it, then plays the feedback.
     */
    private void pat(LivingEntity entity) {
        PatManager.getInstance().pat(entity);
        PatNetwork.publish(entity);

        if (sound.isEnabled()) {
            playPatSound(entity);
        }

        if (!swing.isEnabled()) {
            return;
        }

        //local swing only; the packet for other players is sent separately below
        mc.player.swing(InteractionHand.MAIN_HAND, false);

        // Spectators and a missing connection skip the packet, so only the local swing plays.
        if (broadcastSwing.isEnabled() && !mc.player.isSpectator() && mc.player.connection != null) {
            mc.player.connection.send(new ServerboundSwingPacket(InteractionHand.MAIN_HAND));
        }
    }

    private LivingEntity aimedEntity() {
        var player = mc.player;
        if (player.isDeadOrDying()) {
            return null;
        }
        // When Empty hand only is on, holding any item in the main hand stops aiming.
        if (emptyHand.isEnabled() && !player.getMainHandItem().isEmpty()) {
            return null;
        }

        // Reach is the setting capped by the player's interaction range, with a floor of 0.5: a
        // setting of 6 with a range of 3 gives 3, and a setting of 1.5 with a range of 0.2 gives
        // 0.5.
        var reachDistance = Math.max(Math.min(reach.getCurrent(), player.entityInteractionRange()), MIN_REACH);
        var eye = player.getEyePosition(FULL_TICK);
        var look = player.getViewVector(FULL_TICK);
        var end = eye.add(look.scale(reachDistance));

        //a wall in the way should stop the pat the same way it stops a normal hit
        var block = mc.level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.getType() != HitResult.Type.MISS) {
            // Moves the ray end to the block hit, so the squared distance below shrinks and
            // entities behind the wall are excluded.
            end = block.getLocation();
        }

        // The box sweeps the player's bounding box along the full look vector, and isPattable
        // filters the candidates inside it.
        var hit = ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(look.scale(reachDistance)).inflate(AIM_MARGIN),
                this::isPattable,
                eye.distanceToSqr(end));
        if (hit != null && hit.getEntity() instanceof LivingEntity living) {
            return living;
        }

        return null;
    }

    private boolean isPattable(Entity entity) {
        // Only living entities other than the local player qualify.
        if (!(entity instanceof LivingEntity living) || entity == mc.player) {
            return false;
        }
        if (!living.isAlive() || living.isSpectator() || living.isInvisible()) {
            return false;
        }
        if (!living.isPickable()) {
            return false;
        }
        // Other players pass only when Pat players is on; all other living entities always pass
        // here.
        return players.isEnabled() || !(living instanceof Player);
    }
}
