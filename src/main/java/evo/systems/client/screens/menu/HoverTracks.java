/*
 * Keeps one hover spring per subject so each subject's hover value carries across frames. Each
 * frame, callers call hover once per subject, which creates or advances its spring and stamps the
 * current frame. They then call endFrame once, which advances the counter and now and then drops
 * tracks whose stamp is too old. Keyed tracks live in a map and can be evicted; indexed springs
 * live in an array that only grows.
 */
package evo.systems.client.screens.menu;

import evo.render.anim.Spring;

import java.util.HashMap;
import java.util.Map;

/// One [HoverPlates#spring] per hover subject, created on first sight and
/// forgotten once a subject has not been touched for [#EVICT_AFTER_FRAMES].
///
/// Stale tracks are swept every [#SWEEP_INTERVAL_FRAMES] frames rather than
/// every frame. Indexed subjects use a growing array of springs instead.
public final class HoverTracks {

    /// Frames a track may go untouched before it is evicted.
    private static final int EVICT_AFTER_FRAMES = 360;

    /// How often, in frames, stale tracks are swept.
    private static final int SWEEP_INTERVAL_FRAMES = 120;

    /// Extra slots allocated past the requested index when the indexed array grows.
    private static final int SLOT_GROWTH = 16;

    /// Tracks keyed by subject.
    private final Map<Object, Track> tracks = new HashMap<>();
    /// Springs for indexed subjects.
    private Spring[] slots = new Spring[0];
    private int frame;
    private int sweptFrame;

    public float hover(Object subject, boolean hovered) {
        float t = hovered ? 1f : 0f;
        Track track = tracks.get(subject);
        // A new track jumps straight to the target instead of animating, so a subject first seen
        // while hovered shows full hover at once.
        if (track == null) {
            tracks.put(subject, new Track(t, frame));
            return t;
        }
        track.touchedFrame = frame;
        return track.spring.update(t);
    }

    /// Indexed form.
    public float hover(int slot, boolean hovered) {
        // Negative slots get no spring and report the raw target.
        if (slot < 0) return hovered ? 1f : 0f;
        if (slot >= slots.length) grow(slot);
        return slots[slot].update(hovered ? 1f : 0f);
    }

    /// Current value for a subject, without creating a track.
    public float peek(Object subject) {
        Track track = tracks.get(subject);
        return track == null ? 0f : track.spring.value();
    }

    /// Indexed [#peek].
    public float peek(int slot) {
        if (slot < 0 || slot >= slots.length) return 0f;
        return slots[slot].value();
    }

    public void endFrame() {
        frame++;
        // With sweeps every 120 frames and eviction after 360, a track is removed between 361 and
        // 480 frames after its last touch.
        if (frame - sweptFrame < SWEEP_INTERVAL_FRAMES) return;
        sweptFrame = frame;
        var stale = tracks.entrySet().iterator();
        while (stale.hasNext()) {
            if (frame - stale.next().getValue().touchedFrame > EVICT_AFTER_FRAMES) stale.remove();
        }
    }

    private void grow(int slot) {
        // Asking for slot 3 on an empty array allocates 19 slots, 0 to 18, and fills each with a
        // fresh spring.
        Spring[] grown = new Spring[slot + SLOT_GROWTH];
        System.arraycopy(slots, 0, grown, 0, slots.length);
        for (int i = slots.length; i < grown.length; i++) grown[i] = HoverPlates.spring();
        slots = grown;
    }

    private static final class Track {
        private final Spring spring = HoverPlates.spring();
        private int touchedFrame;

        private Track(float value, int frame) {
            spring.jumpTo(value);
            touchedFrame = frame;
        }
    }
}
