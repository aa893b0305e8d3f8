/*
 * Keeps at most one dummy player entity in the local client level as a hit target, and reacts to
 * hits on it without involving the server. spawn() copies the local player's name, skin, pose and
 * equipment into a new entity and records it together with the level it joined. The registered
 * attack callback intercepts hits on that entity, applies damage scaled by attack cooldown, a hurt
 * flash, a sound and knockback locally, then cancels the vanilla attack. The per-tick hook stops
 * tracking the dummy when the level changes or the entity is removed, and discards its corpse once
 * the death animation has run. kill() and despawn() are the other ways the dummy's life ends.
 */
package evo.systems.base.training;

import com.mojang.authlib.GameProfile;

import evo.util.MinecraftAccess;

import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Manages a single client-side "dummy" player used as a training target.
 *
 * <p>The dummy is an entity added to the local client level. It only
 * reacts to the local player hitting it:</p>
 * <ul>
 *     <li>damage scales with the local player's attack cooldown strength,</li>
 *     <li>the hurt flash and hurt (or death) sound play,</li>
 *     <li>a knockback push is applied.</li>
 * </ul>
 *
 * <p>The manager is a singleton accessed via {@link #getInstance()}.</p>
 */
public final class DummyPlayerManager implements MinecraftAccess {

    /**
     * Created eagerly with the class, so every caller of getInstance() shares the same dummy and
     * listeners.
     */
    private static final DummyPlayerManager INSTANCE = new DummyPlayerManager();

    /** Base of the entity ids given to dummies, kept high to stay clear of regular entity ids. */
    private static final int FAKE_ID_BASE = 0x7E000000;

    /** Damage fraction landed regardless of attack cooldown. */
    private static final float BASE_DAMAGE_FRACTION = 0.2f;
    /** Additional damage fraction scaled by the player's attack cooldown strength. */
    private static final float COOLDOWN_DAMAGE_FRACTION = 0.8f;

    /** Horizontal knockback applied per hit. */
    private static final double KNOCKBACK_HORIZONTAL = 0.4d;
    /** Vertical knockback applied per hit. */
    private static final double KNOCKBACK_VERTICAL = 0.35d;

    /** Duration of the hurt flash in ticks. */
    private static final int HURT_ANIMATION_TICKS = 10;

    /** Death ticks after which the corpse is despawned. */
    private static final int CORPSE_DESPAWN_DEATH_TICKS = 30;

    /** Volume for the local hurt sound played on hit. */
    private static final float HURT_SOUND_VOLUME = 1.0f;

    /**
     * The only tracked dummy; null when none exists, and every public method treats null as
     * "nothing to do".
     */
    @Nullable
    private DummyPlayer fake;
    /**
     * Level the dummy was added to; tick() compares it with the current level to notice a world
     * change.
     */
    @Nullable
    private ClientLevel trackedWorld;
    /**
     * Grows on every spawn and is never reset, so each new dummy gets an id different from earlier
     * ones.
     */
    private int idCounter;

    private DummyPlayerManager() {
    }

    public static DummyPlayerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the attack and tick listeners used to drive the dummy.
     */
    public void init() {
        // Fires for every attack; onAttack returns PASS for anything that is not the tracked
        // dummy.
        AttackEntityCallback.EVENT.register(this::onAttack);
        ClientTickEvents.END_CLIENT_TICK.register(minecraft -> tick());
    }

    /**
     * Spawns a fresh dummy at the local player's position and rotation,
     * replacing any existing one.
     *
     * @return {@code true} if the dummy was spawned, {@code false} if the player
     * is not in a world.
     */
    public boolean spawn() {
        // Without a level and player there is nothing to copy from or add to, so no dummy is
        // created.
        if (mc.level == null || mc.player == null) return false;

        // Discarding the previous dummy first keeps the single-dummy rule.
        despawn();

        // A random UUID gives the dummy an identity separate from the local player, while the
        // copied name makes it look the same.
        GameProfile profile = new GameProfile(UUID.randomUUID(), mc.player.getGameProfile().name());
        DummyPlayer dummy = new DummyPlayer(mc.level, profile, mc.player.getSkin());
        dummy.setId(FAKE_ID_BASE + idCounter++);

        dummy.snapTo(mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getYRot(), mc.player.getXRot());
        dummy.setYHeadRot(mc.player.yHeadRot);
        dummy.yBodyRot = mc.player.yBodyRot;

        // Mirror the local player's equipment for visual consistency.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each stack is copied, so the dummy holds its own stacks rather than the player's.
            dummy.setItemSlot(slot, mc.player.getItemBySlot(slot).copy());
        }

        // Health is set before the entity joins the level, so it never appears with less than full
        // health.
        dummy.setHealth(dummy.getMaxHealth());
        mc.level.addEntity(dummy);

        fake = dummy;
        trackedWorld = mc.level;
        return true;
    }

    /**
     * Kills the dummy immediately by setting its health to zero.
     *
     * @return {@code true} if a living dummy was killed.
     */
    public boolean kill() {
        // Returns false when there is no dummy or it is already dying; otherwise zero health
        // starts the death animation, and tick() later removes the corpse.
        if (fake == null || fake.isDeadOrDying()) return false;
        fake.setHealth(0.0f);
        return true;
    }

    /**
     * Removes the dummy from the world.
     *
     * @return {@code true} if a dummy existed and was removed.
     */
    public boolean despawn() {
        if (fake == null) return false;
        // Removes the entity from its level; clearing the field afterwards lets tick() skip all
        // work.
        fake.discard();
        fake = null;
        return true;
    }

    /**
     * @return {@code true} if a dummy currently exists and is alive.
     */
    public boolean isAlive() {
        return fake != null && !fake.isDeadOrDying();
    }

    /**
     * @return the tracked dummy, or {@code null} if none is spawned.
     */
    @Nullable
    public DummyPlayer getFake() {
        return fake;
    }

    /**
     * Handles local player attacks. An attack on the living tracked dummy is
     * cancelled and replaced by locally applied damage, hurt flash, sound and
     * knockback.
     */
    private InteractionResult onAttack(Player player, Level world, InteractionHand hand, Entity target, @Nullable EntityHitResult hit) {
        // Only a hit on the living tracked dummy is handled here, and only while the local player
        // exists.
        if (fake == null || target != fake || fake.isDeadOrDying() || mc.player == null) {
            return InteractionResult.PASS;
        }

        float attackStrength = mc.player.getAttackStrengthScale(0.5f);
        double baseDamage = mc.player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Cooldown strength is squared. At half charge (0.5) the multiplier is 0.2 + 0.25 * 0.8 =
        // 0.4; at full charge it is 1.0; the 0.2 floor is always dealt.
        float multiplier = BASE_DAMAGE_FRACTION + attackStrength * attackStrength * COOLDOWN_DAMAGE_FRACTION;

        // With attack damage 4 at half charge this subtracts 1.6 health. A large enough hit drops
        // health to zero, which makes the sound below the death sound.
        fake.setHealth(fake.getHealth() - (float) (baseDamage * multiplier));
        fake.hurtTime = HURT_ANIMATION_TICKS;
        fake.hurtDuration = HURT_ANIMATION_TICKS;

        // The cooldown is reset here because the attack is cancelled, so the next hit's strength
        // is measured from this one.
        mc.player.resetOnlyAttackStrengthTicker();
        mc.player.swing(hand);

        // Push the dummy horizontally away from the player.
        Vec3 delta = fake.position().subtract(mc.player.position());
        double distance = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Standing exactly above the dummy gives zero horizontal distance; the floor avoids
        // dividing by zero, and the push is then almost purely vertical.
        distance = Math.max(0.0001d, distance);
        fake.push(delta.x / distance * KNOCKBACK_HORIZONTAL, KNOCKBACK_VERTICAL, delta.z / distance * KNOCKBACK_HORIZONTAL);

        // Hurt sound with pitch variation, played only for the local player.
        float pitch = 0.9f + Mth.clamp((float) Math.random(), 0.0f, 1.0f) * 0.2f;
        mc.level.playLocalSound(
                fake.getX(),
                fake.getY(),
                fake.getZ(),
                fake.isDeadOrDying() ? SoundEvents.PLAYER_DEATH : SoundEvents.PLAYER_HURT,
                SoundSource.PLAYERS,
                HURT_SOUND_VOLUME,
                pitch,
                false
        );

        // Never let the vanilla attack reach the dummy.
        return InteractionResult.FAIL;
    }

    /**
     * Runs at the end of every client tick through the listener registered in init().
     */
    private void tick() {
        if (fake == null) return;

        // World changed or the entity was removed — stop tracking it.
        if (mc.level == null || mc.level != trackedWorld || fake.isRemoved()) {
            // Only tracking is dropped; a removed entity or the old level needs no discard.
            // trackedWorld follows the current level.
            fake = null;
            trackedWorld = mc.level;
            return;
        }

        // Remove the corpse a moment after the death animation finishes.
        if (fake.isDeadOrDying() && fake.deathTime > CORPSE_DESPAWN_DEATH_TICKS) {
            despawn();
        }
    }
}
