/*
 * Animates a melee weapon for one hand by building a per-bone pose buffer each frame. Each prepare
 * call takes the equipped skin's model, rebinds when the model or skin key changes (allocating
 * buffers and rolling a variant), and rewinds when the held item or slot changes. It then advances
 * three tracks by a clamped frame delta and composes the result. The main state machine plays a
 * draw once after every rewind and only then accepts attacks and inspects. The movement machine
 * steps through run_start, a run loop locked to walked distance, and run_end. Callers must call
 * prepare before reading pose or hidden.
 */
package evo.systems.cosmetic.melee;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import evo.systems.cosmetic.melee.AnimationPlayer.PlayMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Animation state machine for an equipped melee weapon.
 * <p>
 * One controller drives one hand. The controller owns three {@link AnimationPlayer} tracks:
 * <ul>
 *   <li>{@code baseTrack}: loops "static_idle" for as long as the model is bound</li>
 *   <li>{@code mainTrack}: "draw" / "inspect" / "melee_N" actions, played once</li>
 *   <li>{@code movementTrack}: "run_start" / "run" / "run_end", applied additively over the
 *       static pose</li>
 * </ul>
 * The static pose is the base track plus whatever the main track animates while it is active;
 * switching main clips cross-fades from the previous static pose. The movement layer is always
 * additive, so the run cycle plays over whatever the static pose is.
 */
public final class MeleeAnimationController {

    /**
     * getInstance returns this controller and offHand returns the other, and the private
     * constructor keeps these the only two instances.
     */
    private static final MeleeAnimationController INSTANCE = new MeleeAnimationController();
    private static final MeleeAnimationController OFF_HAND = new MeleeAnimationController();

    /** Clip names referenced by the state machine. */
    private static final String CLIP_STATIC_IDLE = "static_idle";
    private static final String CLIP_DRAW = "draw";
    private static final String CLIP_DRAW_ALTERNATE = "draw_1"; // Picked at random when present
    private static final String CLIP_INSPECT = "inspect";
    private static final String CLIP_INSPECT_ALTERNATE = "inspect_1"; // Picked at random when present
    /**
     * onAttack appends a number from 1 to PRIMARY_ATTACK_VARIANTS to this prefix.
     */
    private static final String CLIP_MELEE_PRIMARY = "melee_"; // Primary melee animations (e.g. melee_1 & melee_2)
    private static final String CLIP_MELEE_SECONDARY = "melee_3"; // Secondary melee animation
    private static final String CLIP_RUN = "run"; // Sprint cycle played while the player is sprinting
    private static final String CLIP_RUN_START = "run_start"; // Run in animation
    private static final String CLIP_RUN_END = "run_end"; // Run out animation

    /**
     * Blend lengths in seconds. These define how long the engine takes to blend from
     * previous animation to the next (e.g. draw -> idle). These are not how long the
     * current animation is played.
     */
    private static final float TRANSITION_INSTANT = 0.0f;
    private static final float TRANSITION_ACTION = 0.2f;
    private static final float TRANSITION_ATTACK = 0.06f;
    private static final float TRANSITION_RUN_START = 0.2f;
    /**
     * The loop blends in over the same length as run_start, so the run_start-to-run handoff and
     * the run-in take equal time.
     */
    private static final float TRANSITION_RUN_LOOP = TRANSITION_RUN_START;
    private static final float TRANSITION_RUN_END = 0.3f;

    /** Caps the frame step so a long hitch cannot fling the pose. */
    private static final float MAX_DELTA_SECONDS = 0.25f;
    private static final float NANOS_PER_SECOND = 1_000_000_000f;

    /** The run cycle spans this many blocks of horizontal travel, so it stays in step with the legs. */
    private static final float RUN_CYCLE_DISTANCE = 2.0f;
    /**
     * With 2, attackIndex alternates 0 and 1, which produces melee_1 and then melee_2.
     */
    private static final int PRIMARY_ATTACK_VARIANTS = 2; // Attack animations [1-N]
    /**
     * runMode holds only these two values; in RUN_MODE_CYCLE the distance walked drives the loop's
     * progress instead of time.
     */
    private static final int RUN_MODE_IDLE = -1;
    private static final int RUN_MODE_CYCLE = 0;

    /**
     * Scale channels rest at 1 so that multiplying the additive scale into the static scale leaves
     * the static scale unchanged.
     */
    private static final float NEUTRAL_SCALE = 1.0f;

    /**
     * An attack cannot be retriggered until its clip has played this fraction of its length,
     * capped at {@link #ATTACK_RETRIGGER_MAX_SECONDS} seconds.
     */
    private static final float ATTACK_RETRIGGER_FRACTION = 0.5f;
    /**
     * For example, a 2 s clip gives min(1.0, 0.6) = 0.6 s, and a 0.8 s clip gives 0.4 s.
     */
    private static final float ATTACK_RETRIGGER_MAX_SECONDS = 0.6f;

    private static final float FULL_TURN_DEGREES = 360.0f;
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0);
    private static final float HALF_TURN_RADIANS = (float) Math.PI;

    /**
     * START means the draw still has to be played; the first updateMain after a rewind plays it
     * and moves to IDLE.
     */
    private enum MainState {
        START,
        IDLE
    }

    private enum MovementState {
        IDLE,
        RUN
    }

    private final AnimationPlayer baseTrack = new AnimationPlayer();
    private final AnimationPlayer mainTrack = new AnimationPlayer();
    private final AnimationPlayer movementTrack = new AnimationPlayer();

    /**
     * Scratch objects that slerpRotation reuses for every bone each frame, so blending allocates
     * nothing.
     */
    private final Quaternionf fadeFrom = new Quaternionf();
    private final Quaternionf fadeTo = new Quaternionf();
    private final Vector3f fadeEuler = new Vector3f();
    private final float[] fadeCandidate = new float[3];
    private final float[] fadeAlternate = new float[3];

    /**
     * The model instance and the skin key together identify the binding; prepare rebinds when
     * either differs.
     */
    private MeleeModel model;
    private String modelKey;
    /**
     * prepare sets this flag once a model is available, and only consumeRendered clears it.
     */
    private boolean renderedSinceTick;
    private MeleeSkin.Variant variant = MeleeSkin.Variant.DEFAULT;

    /** Pose buffers (9 floats per bone), sized to the model's bone count. */
    private float[] staticPose = new float[0];
    private float[] additivePose = new float[0];
    /** Frozen starts of the cross-fades towards the current static/movement pose. */
    private float[] staticFade = new float[0];
    private float[] additiveFade = new float[0];
    /**
     * Sum of the static and additive layers, returned by pose(); the array is replaced on every
     * bind.
     */
    private float[] composedPose = new float[0];
    /**
     * One flag per bone, filled once per bind from the chosen variant's hidden bones.
     */
    private boolean[] hidden = new boolean[0];

    /**
     * The remaining times count down in advance, and the blend weight is 1 - remaining / duration.
     */
    private float staticFadeRemaining;
    private float staticFadeDuration;
    private float additiveFadeRemaining;
    private float additiveFadeDuration;

    private MainState mainState = MainState.START;
    private MovementState movementState = MovementState.IDLE;

    /**
     * Zero-based index of the next primary variant.
     */
    private int attackIndex;
    /**
     * Only playAttack sets this, and only after its clip started; playMain clears it for every
     * other main clip, so an inspect or draw never counts as an attack.
     */
    private boolean attacking;

    private int runMode = RUN_MODE_IDLE;
    /**
     * The value of moveDist when the loop started, so that the loop's progress 0 lines up with
     * that point.
     */
    private float runAnchor;

    /**
     * 0 means no earlier sample exists, and delta then returns 0.
     */
    private long lastNanos;
    private Item heldItem;
    /**
     * -1 never equals a real slot, so the next check reports a change.
     */
    private int heldSlot = -1;

    private MeleeAnimationController() {
    }

    public static MeleeAnimationController getInstance() {
        return INSTANCE;
    }

    /** The off hand's own controller, driven independently from the main hand's. */
    public static MeleeAnimationController offHand() {
        return OFF_HAND;
    }

    /** Drops the per-weapon state of every controller. */
    public static void resetAll() {
        INSTANCE.reset();
        OFF_HAND.reset();
    }

    /**
     * Unlike restart, this also unbinds the model, clears the base track and forgets the held
     * identity. The pose arrays and variant are kept until the next bind replaces them.
     */
    public void reset() {
        model = null;
        modelKey = null;
        baseTrack.clear();
        mainTrack.clear();
        movementTrack.clear();
        mainState = MainState.START;
        movementState = MovementState.IDLE;
        runMode = RUN_MODE_IDLE;
        attacking = false;
        attackIndex = 0;
        heldItem = null;
        heldSlot = -1;
        staticFadeRemaining = 0.0f;
        additiveFadeRemaining = 0.0f;
        lastNanos = 0;
    }

    /** Drops the bound model and all playback state, if a model is bound. */
    public void stop() {
        if (model == null) {
            return;
        }
        reset();
    }

    /** Rewinds the state machine so the draw clip plays on the next update. */
    public void restart() {
        // The model, the base idle loop and the pose buffers stay. Zeroing the fades makes the
        // next frame snap instead of blending from a stale snapshot.
        mainState = MainState.START;
        movementState = MovementState.IDLE;
        runMode = RUN_MODE_IDLE;
        attacking = false;
        mainTrack.clear();
        movementTrack.clear();
        staticFadeRemaining = 0.0f;
        additiveFadeRemaining = 0.0f;
    }

    /** Bone-major composed transforms, valid after {@link #prepare}. Do not retain or mutate. */
    public float[] pose() {
        // 9 floats per bone. The array is replaced on bind, so fetch it again after each prepare.
        return composedPose;
    }

    public boolean[] hidden() {
        return hidden;
    }

    /** Whether this controller prepared a model since the last call; clears the flag. */
    public boolean consumeRendered() {
        boolean value = renderedSinceTick;
        renderedSinceTick = false;
        return value;
    }

    /**
     * Rebinds (and re-rolls the variant) when the equipped skin changes and rewinds when the
     * held item changes.
     */
    public MeleeModel prepare(AbstractClientPlayer player, InteractionHand hand) {
        // If there is no skin, player or loaded model, prepare returns null and touches no state,
        // not even the rendered flag.
        MeleeSkin skin = MeleeSkinCatalog.equipped();
        if (skin == null || player == null) {
            return null;
        }
        MeleeModel loaded = MeleeModelLoader.get(skin);
        if (loaded == null) {
            return null;
        }
        renderedSinceTick = true;
        // On a bind frame the held check is skipped. Because bind nulls heldItem, the next
        // prepare's check reports a change and calls restart.
        if (loaded != model || !skin.getKey().equals(modelKey)) {
            bind(skin, loaded);
        } else if (heldChanged(player, hand)) {
            restart();
        }
        // Advance runs before compose so that the pose reflects state changes made this frame.
        advance(player, delta());
        compose();
        return model;
    }

    /** Plays a primary attack, alternating between its variants, or the secondary attack. */
    public void onAttack(boolean primary) {
        // Requests are dropped until the draw has started, and while the previous attack is still
        // inside its retrigger window; nothing is queued.
        if (model == null || mainState != MainState.IDLE || attackInProgress()) {
            return;
        }
        String base;
        if (primary) {
            base = variantName(CLIP_MELEE_PRIMARY + (attackIndex + 1));
            // The index moves on even if the clip turns out to be missing. For example, index 0
            // plays melee_1 and sets 1, then melee_2 is played and 0 is set.
            attackIndex = (attackIndex + 1) % PRIMARY_ATTACK_VARIANTS;
        } else {
            base = variantName(CLIP_MELEE_SECONDARY);
        }
        playAttack(base);
    }

    /** Whether the current attack clip is still inside its retrigger window. */
    private boolean attackInProgress() {
        // Once a ONCE_STOP clip ends, the track is no longer active, so a finished attack never
        // blocks.
        if (attacking && mainTrack.isActive()) {
            float window = Math.min(mainTrack.getClip().getLength() * ATTACK_RETRIGGER_FRACTION,
                    ATTACK_RETRIGGER_MAX_SECONDS);
            return mainTrack.getTime() < window;
        }
        return false;
    }

    /** Via {@link #TRANSITION_ATTACK} blend in, plays once. */
    private void playAttack(String clip) {
        if (playMain(clip, TRANSITION_ATTACK)) {
            attacking = true;
        }
    }

    /** Plays an inspect clip, picking the alternate one at random when present. */
    public void onInspect() {
        // There is no retrigger check here, so an inspect can replace an attack in mid-swing.
        if (model == null || mainState != MainState.IDLE) {
            return;
        }
        String alternate = variantName(CLIP_INSPECT_ALTERNATE);
        // When the alternate clip exists, each of the two clips has an even chance.
        boolean useAlternate = model.hasClip(alternate) && ThreadLocalRandom.current().nextBoolean();
        playMain(useAlternate ? alternate : variantName(CLIP_INSPECT), TRANSITION_ACTION);
    }

    /** Swapping slots can keep the same item id, so the slot is part of the identity. */
    private boolean heldChanged(AbstractClientPlayer player, InteractionHand hand) {
        Item held = player.getItemInHand(hand).getItem();
        // The off hand always uses the fixed slot value 40, so its identity changes only with the
        // item.
        int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40;
        if (held == heldItem && slot == heldSlot) {
            return false;
        }
        heldItem = held;
        heldSlot = slot;
        return true;
    }

    private void bind(MeleeSkin skin, MeleeModel loaded) {
        // Forces a rewind on the next held item check.
        heldItem = null;
        heldSlot = -1;
        model = loaded;
        modelKey = skin.getKey();
        int bones = loaded.boneCount();
        // Per-bone layout: channels 0–2 hold rotation in degrees, 3–5 are summed and blended
        // linearly, and 6–8 hold scale.
        int size = bones * 9;
        staticPose = new float[size];
        additivePose = new float[size];
        staticFade = new float[size];
        additiveFade = new float[size];
        composedPose = new float[size];
        hidden = new boolean[bones];

        List<MeleeSkin.Variant> variants = skin.getVariants();
        // The variant is drawn uniformly at random on every bind, so rebinding the same skin can
        // change its look.
        variant = variants.isEmpty()
                ? MeleeSkin.Variant.DEFAULT
                : variants.get(ThreadLocalRandom.current().nextInt(variants.size()));
        loaded.markHidden(variant.hiddenBones(), hidden);

        restart();
        baseTrack.play(loaded.clip(variantName(CLIP_STATIC_IDLE)), PlayMode.LOOP);
        // The first advance after a bind sees a delta of 0, so it cannot jump by the time spent
        // unbound.
        lastNanos = 0;
    }

    private String variantName(String base) {
        String suffix = variant.suffix();
        if (suffix.isEmpty()) {
            return base;
        }
        String suffixed = base + suffix;
        // With suffix S, "draw" becomes "drawS" only if the model has that clip; otherwise the
        // plain name is used.
        return model != null && model.hasClip(suffixed) ? suffixed : base;
    }

    private float delta() {
        long now = System.nanoTime();
        if (lastNanos == 0) {
            // The first sample only records the time.
            lastNanos = now;
            return 0.0f;
        }
        float delta = (now - lastNanos) / NANOS_PER_SECOND;
        lastNanos = now;
        // lastNanos is still updated while paused, so resuming does not produce one large step.
        if (Minecraft.getInstance().isPaused()) {
            return 0.0f;
        }
        // A 1 s hitch becomes 0.25 s, and a clock that went backwards becomes 0.
        return Math.max(0.0f, Math.min(delta, MAX_DELTA_SECONDS));
    }

    private void advance(AbstractClientPlayer player, float deltaSeconds) {
        baseTrack.advance(deltaSeconds);
        mainTrack.advance(deltaSeconds);
        movementTrack.advance(deltaSeconds);
        // Fades count down before the state updates, so a fade started in this frame is composed
        // at weight 0 and starts exactly from the snapshot.
        staticFadeRemaining = Math.max(0.0f, staticFadeRemaining - deltaSeconds);
        additiveFadeRemaining = Math.max(0.0f, additiveFadeRemaining - deltaSeconds);

        // Main goes first because updateMovement checks whether the main track has stopped.
        updateMain();
        updateMovement(player);
    }

    private void updateMain() {
        if (mainState == MainState.START) {
            String alternate = variantName(CLIP_DRAW_ALTERNATE);
            boolean useAlternate = model.hasClip(alternate) && ThreadLocalRandom.current().nextBoolean();
            // The instant transition starts no fade, so the draw snaps in from whatever was shown
            // before.
            playMain(useAlternate ? alternate : variantName(CLIP_DRAW), TRANSITION_INSTANT);
            mainState = MainState.IDLE;
        }
    }

    private void updateMovement(AbstractClientPlayer player) {
        // Sprinting only counts while the main track reports stopped, so an attack, inspect or
        // draw makes a running weapon play run_end.
        boolean sprinting = player.isSprinting() && mainTrack.isStopped();
        if (movementState == MovementState.IDLE) {
            // If a skin has no run_start clip, it never enters RUN.
            if (sprinting && model.hasClip(variantName(CLIP_RUN_START))) {
                movementState = MovementState.RUN;
                runMode = RUN_MODE_IDLE;
                playMovement(variantName(CLIP_RUN_START), PlayMode.ONCE_HOLD, TRANSITION_RUN_START);
            }
            return;
        }
        if (!sprinting) {
            movementState = MovementState.IDLE;
            runMode = RUN_MODE_IDLE;
            playMovement(variantName(CLIP_RUN_END), PlayMode.ONCE_HOLD, TRANSITION_RUN_END);
            return;
        }
        // Once run_start has reached its end and holds its last frame, the controller switches to
        // the loop a single time.
        if (runMode != RUN_MODE_CYCLE && movementTrack.isHolding()) {
            runMode = RUN_MODE_CYCLE;
            runAnchor = player.moveDist;
            playMovement(variantName(CLIP_RUN), PlayMode.LOOP, TRANSITION_RUN_LOOP);
        }
        // In the air the loop keeps advancing by time; on the ground its progress comes from
        // distance.
        if (runMode == RUN_MODE_CYCLE && player.onGround()) {
            // For example, anchor 10.0 and moveDist 13.5 give 3.5 % 2 = 1.5, so progress is 0.75.
            // Java's % keeps the sign, so -0.5 is shifted to 1.5.
            float travel = (player.moveDist - runAnchor) % RUN_CYCLE_DISTANCE;
            if (travel < 0.0f) {
                travel += RUN_CYCLE_DISTANCE;
            }
            movementTrack.setProgress(travel / RUN_CYCLE_DISTANCE);
        }
    }

    private boolean playMain(String clip, float fade) {
        // A missing clip returns false and leaves the track, the fade and attacking unchanged.
        AnimationClip source = model.clip(clip);
        if (source == null) {
            return false;
        }
        beginStaticFade(fade);
        mainTrack.play(source, PlayMode.ONCE_STOP);
        attacking = false;
        return true;
    }

    private void playMovement(String clip, PlayMode mode, float fade) {
        AnimationClip source = model.clip(clip);
        if (source == null) {
            // A missing clip empties the layer, which then composes as neutral with no fade
            // started.
            movementTrack.clear();
            return;
        }
        beginAdditiveFade(fade);
        movementTrack.play(source, mode);
    }

    private void beginStaticFade(float duration) {
        if (duration <= 0.0f) {
            staticFadeRemaining = 0.0f;
            return;
        }
        // The snapshot is last frame's static pose after blending, so a fade that interrupts
        // another fade starts from what was on screen.
        System.arraycopy(staticPose, 0, staticFade, 0, staticPose.length);
        staticFadeDuration = duration;
        staticFadeRemaining = duration;
    }

    private void beginAdditiveFade(float duration) {
        if (duration <= 0.0f) {
            additiveFadeRemaining = 0.0f;
            return;
        }
        System.arraycopy(additivePose, 0, additiveFade, 0, additivePose.length);
        additiveFadeDuration = duration;
        additiveFadeRemaining = duration;
    }

    private void compose() {
        // The static pose: base track (idle) always, main track (draw / inspect / attack) only
        // while it is active.
        fillNeutral(staticPose);
        baseTrack.evaluate(staticPose);
        if (mainTrack.isActive()) {
            // The main clip is evaluated over the base result in the same buffer.
            mainTrack.evaluate(staticPose);
        }

        blendStatic();

        // The movement (run) layer is additive around the neutral scale (1) and cross-faded
        // linearly from its previous pose.
        fillNeutral(additivePose);
        if (movementTrack.isActive()) {
            movementTrack.evaluate(additivePose);
        }
        // The additive fade is linear on all nine channels, rotation included.
        blend(additivePose, additiveFade, additiveFadeRemaining, additiveFadeDuration);
        for (int bone = 0; bone < composedPose.length; bone += 9) {
            for (int channel = 0; channel < 3; channel++) {
                // Rotation and the middle channels add the movement offsets, while scale
                // multiplies. For example, static scale 1.2 times additive 1 stays 1.2.
                composedPose[bone + 0 + channel] = staticPose[bone + 0 + channel] + additivePose[bone + 0 + channel];
                composedPose[bone + 3 + channel] = staticPose[bone + 3 + channel] + additivePose[bone + 3 + channel];
                composedPose[bone + 6 + channel] = staticPose[bone + 6 + channel] * additivePose[bone + 6 + channel];
            }
        }
    }

    private static void blend(float[] current, float[] from, float remaining, float duration) {
        if (remaining <= 0.0f || duration <= 0.0f) {
            return;
        }
        // With 0.05 s left of 0.2 s, the weight is 0.75, which moves three quarters of the way
        // from the snapshot to the current value.
        float weight = 1.0f - remaining / duration;
        for (int index = 0; index < current.length; index++) {
            float source = from[index];
            current[index] = source + (current[index] - source) * weight;
        }
    }

    private void blendStatic() {
        if (staticFadeRemaining <= 0.0f || staticFadeDuration <= 0.0f) {
            return;
        }
        float weight = 1.0f - staticFadeRemaining / staticFadeDuration;
        int bones = staticPose.length / 9;
        for (int bone = 0; bone < bones; bone++) {
            int offset = bone * 9;
            // Only channels 3–8 are lerped here; rotation goes through slerpRotation instead.
            for (int channel = offset + 3; channel < offset + 9; channel++) {
                float source = staticFade[channel];
                staticPose[channel] = source + (staticPose[channel] - source) * weight;
            }
            slerpRotation(bone, offset + 0, weight);
        }
    }

    /**
     * Rotations are blended as quaternions of the rotation applied over the bone's rest
     * rotation, then converted back to Euler angles. Crossing two Euler angles channel by
     * channel would cut the corner through the wrong axis.
     */
    private void slerpRotation(int bone, int rotation, float weight) {
        // The rest rotations are added to angles already converted to radians, so they are used as
        // radians.
        float restX = model.restRotationX(bone);
        float restY = model.restRotationY(bone);
        float restZ = model.restRotationZ(bone);
        orientation(staticFade, rotation, restX, restY, restZ, fadeFrom);
        orientation(staticPose, rotation, restX, restY, restZ, fadeTo);
        // The ZYX Euler extraction matches orientation's Z, then Y, then X order.
        fadeFrom.slerp(fadeTo, weight).getEulerAnglesZYX(fadeEuler);

        // These undo orientation's signs: X and Y were subtracted from rest, and Z was added.
        fadeCandidate[0] = (restX - fadeEuler.x) / DEGREES_TO_RADIANS;
        fadeCandidate[1] = (restY - fadeEuler.y) / DEGREES_TO_RADIANS;
        fadeCandidate[2] = (fadeEuler.z - restZ) / DEGREES_TO_RADIANS;
        // The second Euler solution of the same rotation, (x+π, π−y, z+π), is turned back into
        // pose angles the same way.
        fadeAlternate[0] = (restX - fadeEuler.x - HALF_TURN_RADIANS) / DEGREES_TO_RADIANS;
        fadeAlternate[1] = (restY - HALF_TURN_RADIANS + fadeEuler.y) / DEGREES_TO_RADIANS;
        fadeAlternate[2] = (fadeEuler.z + HALF_TURN_RADIANS - restZ) / DEGREES_TO_RADIANS;

        float straight = alignTurns(fadeCandidate, rotation, weight);
        float flipped = alignTurns(fadeAlternate, rotation, weight);
        // The solution closer to the channel-wise lerp is kept, which avoids sudden flips between
        // the two Euler forms.
        System.arraycopy(flipped < straight ? fadeAlternate : fadeCandidate, 0, staticPose, rotation, 3);
    }

    /**
     * A rotation can be spelled 350° or -10° with no visible difference, so candidates are
     * shifted by whole turns only. Each is then measured against where the original angles
     * are heading, and the closer one is kept.
     */
    private float alignTurns(float[] candidate, int rotation, float weight) {
        float distance = 0.0f;
        for (int channel = 0; channel < 3; channel++) {
            float source = staticFade[rotation + channel];
            float target = source + (staticPose[rotation + channel] - source) * weight;
            // Each channel is shifted by whole turns towards the target. For example, a candidate
            // of -10 with target 350 becomes 350 at distance 0.
            candidate[channel] += Math.round((target - candidate[channel]) / FULL_TURN_DEGREES) * FULL_TURN_DEGREES;
            distance += Math.abs(target - candidate[channel]);
        }
        return distance;
    }

    /** The rotation applied over the bone's rest pose. */
    private static void orientation(float[] pose, int rotation, float restX, float restY, float restZ, Quaternionf out) {
        // Pose X and Y angles are subtracted from the rest rotation, while Z is added to it.
        out.rotationZ(restZ + pose[rotation + 2] * DEGREES_TO_RADIANS)
                .rotateY(restY - pose[rotation + 1] * DEGREES_TO_RADIANS)
                .rotateX(restX - pose[rotation] * DEGREES_TO_RADIANS);
    }

    private static void fillNeutral(float[] data) {
        Arrays.fill(data, 0.0f);
        // bone starts at each bone's scale offset, so only channels 6–8 of every 9 are set to 1.
        for (int bone = 6; bone < data.length; bone += 9) {
            data[bone] = NEUTRAL_SCALE;
            data[bone + 1] = NEUTRAL_SCALE;
            data[bone + 2] = NEUTRAL_SCALE;
        }
    }
}
