/*
 * Tracks Simple Voice Chat speaking activity for the overlay. Each decoded audio frame, from a
 * remote player or the local microphone, is reduced to a 0–1 loudness level and handed to a
 * VoiceSpeaker; remote speakers are found through a UUID map and an ordered list that are kept in
 * step. The render thread calls update() once per frame to advance every speaker with a clamped
 * time step and to evict remote speakers that are silent and fully hidden. Connection and local
 * voice state are pushed in through the package-private setters, and the query methods answer
 * false or null until a VoiceState is bound.
 */
package evo.systems.media.voice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Static view of the Simple Voice Chat speakers for the overlay widgets.
 * <p>
 * {@link #SPEAKERS} is an insertion-ordered registry of speakers that have sent at least one
 * frame. It is a copy-on-write list, so readers never lock.
 * <p>
 * Frame levels feed each speaker's visibility: {@link #update()} advances every speaker once per
 * frame and drops those that have stayed silent and hidden long enough.
 */
public final class VoiceTracker {
    public static final String MOD_ID = "voicechat";

    // Full scale of signed 16-bit PCM.
    private static final float  PCM_FULL_SCALE = 32_768.0F;
    // Levels at or below this are treated as silence.
    private static final float  SILENCE_FLOOR_DECIBELS = -45.0F;
    private static final float  MIN_RMS = 1e-5F;        // avoids Math#log10(0)
    // Upper bound on the time step passed to the speakers per update.
    private static final float  MAX_FRAME_DELTA_SECONDS = 0.1F;
    // A transmitting speaker counts as active while its last frame is younger than this.
    private static final long   TRANSMISSION_HOLD_NANOS = 320_000_000L;
    // Hidden talkers leave the registry after this silence; re-speaking recreates the row.
    private static final long   EVICT_AFTER_NANOS = 4_000_000_000L;
    // Capacity guard: packets from new senders beyond this count are dropped.
    private static final int    MAX_TRACKED_SPEAKERS = 64;
    // Source UUID -> registry lookup, kept in step with #SPEAKERS by the mutation calls below.
    private static final ConcurrentHashMap<UUID, VoiceSpeaker> SPEAKERS_BY_ID = new ConcurrentHashMap<>();
    // Iterated every frame by the widgets; insertion-ordered so talkers hold a stable row.
    // CopyOnWriteArrayList keeps #getSpeakers() safe if another system iterates off-thread.
    private static final CopyOnWriteArrayList<VoiceSpeaker> SPEAKERS = new CopyOnWriteArrayList<>();
    // The local microphone participant. It has no UUID and is never part of the registry.
    private static final VoiceSpeaker LOCAL_SPEAKER = new VoiceSpeaker(null);

    /**
     * Null until the first isModPresent() call, then the cached loader answer; volatile so a value
     * cached on one thread is seen by others.
     */
    private static volatile Boolean modPresent;
    /**
     * Set by bindLocalState; each query reads it once into a local so a concurrent rebind cannot
     * change it between the null check and the call.
     */
    private static volatile VoiceState localState;
    private static volatile boolean connected;
    /**
     * Read and written only by update(); it starts at zero, so the first call's step is bounded
     * only by the 0.1 s clamp.
     */
    private static long lastUpdateNanos;
    private VoiceTracker() {
    }

    public static boolean isModPresent() {
        Boolean result = modPresent;
        // The loader is asked only while nothing is cached.
        if (result == null) {
            result = FabricLoader.getInstance().isModLoaded(MOD_ID);
            modPresent = result;
        }
        return result;
    }

    public static boolean isAvailable() {
        // Available means the mod is loaded and a voice state has been bound; a live connection is
        // not required, see isConnected().
        return isModPresent() && localState != null;
    }

    /** True only while connected and the bound voice state is not disconnected. */
    public static boolean isConnected() {
        VoiceState state = localState;
        return connected && state != null && !state.isDisconnected();
    }

    public static List<VoiceSpeaker> getSpeakers() {
        return SPEAKERS;
    }

    public static VoiceSpeaker getLocalSpeaker() {
        return LOCAL_SPEAKER;
    }

    public static boolean isLocalMuted() {
        VoiceState state = localState;
        return state != null && state.isMuted();
    }

    public static boolean isLocalDisabled() {
        VoiceState state = localState;
        return state != null && state.isDisabled();
    }

    /** Whether the push-to-talk key is currently held. */
    public static boolean isPushToTalkPressed() {
        VoiceState state = localState;
        return state != null && state.isPushToTalkPressed();
    }

    /** Whether the bound voice state reports the given participant as whispering. */
    public static boolean isWhispering(UUID playerId) {
        VoiceState state = localState;
        return state != null && state.isWhispering(playerId);
    }

    /** The group the local player has joined, or null when no state is bound. */
    public static String getGroupName() {
        VoiceState state = localState;
        return state == null ? null : state.getGroupName();
    }

    /**
     * Runs once per render frame: advances every speaker and evicts the ones that have gone
     * silent and hidden.
     */
    public static void update() {
        long now = System.nanoTime();
        // Nanoseconds become seconds, then are clamped: after a 250 ms stall the speakers still
        // advance by only 0.1 s, so one long frame cannot move them further.
        float delta = Math.min(MAX_FRAME_DELTA_SECONDS, (now - lastUpdateNanos) / 1_000_000_000.0F);
        lastUpdateNanos = now;
        // A zero or negative step skips advancing, but the timestamp above is already stored, so
        // the next frame measures from now.
        if (delta <= 0.0F) return;

        boolean evicted = false;
        // Indexed loop over the copy-on-write list; this method removes entries only after the
        // loop, so indices stay valid during the pass.
        for (int index = 0; index < SPEAKERS.size(); index++) {
            VoiceSpeaker speaker = SPEAKERS.get(index);
            speaker.advance(delta, isActive(speaker, now));
            // Eviction is only flagged here, so the two removeIf passes, which copy the list, run
            // only on frames where something is actually evictable.
            evicted |= isEvictable(speaker, now);
        }
        if (evicted) {
            // `isEvictable` already excludes visible/transmitting speakers, so a reappearing UUID
            // receives a fresh object.
            SPEAKERS_BY_ID.values().removeIf(speaker -> isEvictable(speaker, now));
            // Both passes use the same timestamp, so the map and the list test against one
            // cut-off.
            SPEAKERS.removeIf(speaker -> isEvictable(speaker, now));
        }
        // The local speaker advances after the remote ones and is never evicted, since it lives
        // outside both collections.
        LOCAL_SPEAKER.advance(delta, isActive(LOCAL_SPEAKER, now));
    }

    /** Binds the local player's voice state. */
    static void bindLocalState(VoiceState state) {
        localState = state;
    }

    /** Records the connection state; disconnecting clears the registry. */
    static void setConnected(boolean value) {
        // Repeated calls with the same value do nothing, so only a change from true to false
        // clears the registry.
        if (connected == value) return;
        connected = value;
        if (!value) clear();
    }

    /** Drops the registry and ends the local transmission. */
    static void clear() {
        SPEAKERS.clear();
        SPEAKERS_BY_ID.clear();
        // The local speaker is not removed, only marked as no longer transmitting at the current
        // time.
        LOCAL_SPEAKER.endTransmission(System.nanoTime());
    }

    /**
     * Hands one decoded frame from a remote speaker to its registry entry. A null or empty
     * frame ends that speaker's transmission.
     */
    static void onReceivedAudio(UUID playerId, short[] audio, boolean whispering) {
        if (playerId == null) return;
        long now = System.nanoTime();
        // An end of transmission for an unknown UUID is ignored and does not create a registry
        // entry.
        if (audio == null || audio.length == 0) {
            VoiceSpeaker speaker = SPEAKERS_BY_ID.get(playerId);
            if (speaker != null) speaker.endTransmission(now);
            return;
        }
        VoiceSpeaker speaker = resolveSpeaker(playerId);
        // Null means the registry is full; the frame is dropped rather than displacing a tracked
        // speaker.
        if (speaker == null) return;
        speaker.submitFrame(levelOf(audio), whispering, now);
    }

    /**
     * Observes a local microphone frame. A null or empty frame ends the local transmission.
     */
    static void onLocalAudio(short[] audio, boolean whispering) {
        long now = System.nanoTime();
        if (audio == null || audio.length == 0) {
            LOCAL_SPEAKER.endTransmission(now);
            return;
        }
        LOCAL_SPEAKER.submitFrame(levelOf(audio), whispering, now);
    }

    private static VoiceSpeaker resolveSpeaker(UUID playerId) {
        VoiceSpeaker speaker = SPEAKERS_BY_ID.get(playerId);
        if (speaker != null) return speaker;
        // The cap counts map entries, and slots free up only when update() evicts or clear() runs:
        // with 64 senders tracked, a 65th UUID is refused until one of them is evicted.
        if (SPEAKERS_BY_ID.size() >= MAX_TRACKED_SPEAKERS) return null;
        // computeIfAbsent returns any entry another thread inserted since the get above, and
        // addIfAbsent keeps that shared object from appearing twice in the list.
        speaker = SPEAKERS_BY_ID.computeIfAbsent(playerId, VoiceSpeaker::new);
        SPEAKERS.addIfAbsent(speaker);
        return speaker;
    }

    private static boolean isActive(VoiceSpeaker speaker, long now) {
        // Both the transmitting flag and a frame younger than 320 ms are needed, so a sender whose
        // frames stop without an empty end frame stops counting as active after the hold.
        return speaker.isTransmitting() && now - speaker.getLastFrameNanos() < TRANSMISSION_HOLD_NANOS;
    }

    private static boolean isEvictable(VoiceSpeaker speaker, long now) {
        // All three must hold: a speaker last heard 5 s ago but with visibility still above zero
        // stays until that visibility reaches zero.
        return !speaker.isTransmitting()
                && speaker.getVisibility() <= 0.0F
                && now - speaker.getLastFrameNanos() > EVICT_AFTER_NANOS;
    }

    private static float levelOf(short[] audio) {
        // RMS of the frame, mapped from the silence floor (0) to full scale (1) in decibels.
        double energy = 0.0D;
        for (int index = 0; index < audio.length; index++) {
            double sample = audio[index];
            energy += sample * sample;
        }
        // Root mean square of the samples, normalised to full scale; a constant amplitude of 3277
        // gives an rms of about 0.1.
        float rms = (float) (Math.sqrt(energy / audio.length) / PCM_FULL_SCALE);
        if (rms <= MIN_RMS) return 0.0F;
        // Example: an rms of 0.1 gives -20 dB and a level of 1 - (-20 / -45) ≈ 0.56; an rms of 1
        // gives 0 dB and a level of 1.
        float decibels = (float) (20.0D * Math.log10(rms));
        if (decibels <= SILENCE_FLOOR_DECIBELS) return 0.0F;
        return Math.min(1.0F, 1.0F - (decibels / SILENCE_FLOOR_DECIBELS));
    }

}
