/*
 * Gives each UI key two smoothed 0-to-1 values, one for hover and one for selection. Each value is
 * produced by a spring that keeps its state across frames. Callers pass a boolean each frame and
 * get back the eased value. The owner must call endFrame once per frame. That call moves the frame
 * counter forward and, every 120 frames, drops tracks that have not been read for more than 360
 * frames. Keys are compared with equals and hashCode, and hover and select keep separate maps, so
 * one key can carry both.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.anim.Spring;
import evo.systems.base.theme.MotionRole;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps a spring per hovered or selected key; keys nothing has asked about
 * for a while are dropped.
 */
public final class HoverTracker {

    /** Frames between checks for keys nothing has asked about. */
    private static final int SWEEP_INTERVAL_FRAMES = 120;
    /** How many frames an unvisited key survives. */
    private static final int EVICT_AFTER_FRAMES = 360;
    private static final MotionRole HOVER_ROLE = MotionRole.MEDIUM;

    /**
     * A spring plus the frame it was last advanced on, which eviction compares against.
     */
    private static final class Track {
        private final Spring spring;
        private int touchedFrame;

        private Track(MotionRole role, float initial, int frame, boolean transform) {
            // Hover tracks ask for transform springs and select tracks for layout springs.
            this.spring = transform ? Spring.transform(role, initial) : Spring.layout(role, initial);
            this.touchedFrame = frame;
        }
    }

    private final Map<Object, Track> hoverTracks = new HashMap<>();
    private final Map<Object, Track> selectTracks = new HashMap<>();
    /**
     * Frame counter advanced only by endFrame. Without that call, tracks never age and nothing is
     * evicted.
     */
    private int frame;
    private int sweptFrame;

    public float hover(Object key, boolean isHovered) {
        return advance(hoverTracks, key, HOVER_ROLE, isHovered ? 1f : 0f, true);
    }

    public float hover(Object key, MotionRole role, boolean isHovered) {
        return advance(hoverTracks, key, role, isHovered ? 1f : 0f, true);
    }

    /**
     * The hover value a key earned on an earlier frame, untouched. Reading
     * through {@link #hover} would advance the spring a second time this frame.
     */
    public float peekHover(Object key) {
        final Track track = hoverTracks.get(key);
        return track == null ? 0f : track.spring.value();
    }

    public float select(Object key, MotionRole role, boolean isSelected) {
        return advance(selectTracks, key, role, isSelected ? 1f : 0f, false);
    }

    public void endFrame() {
        frame++;
        // With sweptFrame starting at 0, sweeps run at frames 120, 240, 360 and so on.
        if (frame - sweptFrame < SWEEP_INTERVAL_FRAMES) return;
        sweptFrame = frame;
        evict(hoverTracks);
        evict(selectTracks);
    }

    private float advance(Map<Object, Track> tracks, Object key, MotionRole role, float target, boolean transform) {
        Track track = tracks.get(key);
        if (track == null) {
            // A key seen for the first time starts already at its target and returns it
            // unanimated, so a chip hovered on first sight shows full hover at once.
            tracks.put(key, new Track(role, target, frame, transform));
            return target;
        }
        track.touchedFrame = frame;
        // The role is reapplied every call, so a caller may change the timing role of an existing
        // key.
        track.spring.setRole(role);
        return track.spring.update(target);
    }

    private void evict(Map<Object, Track> tracks) {
        final Iterator<Map.Entry<Object, Track>> iterator = tracks.entrySet().iterator();
        while (iterator.hasNext()) {
            // Strictly greater than: a track touched at frame 100 survives the sweep at 360 and is
            // removed at 480, where 480 - 100 = 380 > 360.
            if (frame - iterator.next().getValue().touchedFrame > EVICT_AFTER_FRAMES) iterator.remove();
        }
    }
}
