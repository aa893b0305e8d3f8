/*
 * Keeps undo and redo history for one theme as full codec snapshots, while a cheap hash of every
 * token decides when something changed. Callers attach a theme, then call update every frame.
 * Update samples the hash at most every 100 ms, and once a changed hash has held still for the
 * settle window, commit pushes the previous snapshot onto past and clears future. Undo, redo and
 * revert move snapshots between the two stacks and write them back through restore, which re-reads
 * the hash so a re-applied state is never taken for a new edit. A separate committed snapshot and
 * hash mark the baseline that hasUncommitted compares against.
 */
package evo.systems.client.screens.menu.appearance;

import com.google.gson.JsonObject;

import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeCodec;
import evo.systems.base.theme.token.ThemeToken;
import evo.systems.base.theme.token.ThemeTokens;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Snapshot-diff undo or redo for one theme, stored as {@link ThemeCodec} {@link JsonObject}
 * states. History watches the theme's fingerprint and records a state once a change has held
 * unchanged for a settle window, so a drag records as one step.
 */
public final class ThemeHistory {

    /**
     * Maximum depth of past; trim drops the oldest snapshots beyond it.
     */
    private static final int CAPACITY = 64;
    /** A fingerprint that holds unchanged this long is a settled value. */
    private static final long SETTLE_MILLIS = 260L;
    /** Samples the fingerprint this often, not every frame. */
    private static final long SAMPLE_MILLIS = 100L;

    /**
     * Folds a value into {@link #fingerprint} with an FNV-1a style xor-multiply rather than
     * summing the tokens, so changes in different tokens do not cancel each other out. Seed and
     * prime are the 64-bit FNV constants.
     */
    private static final long SEED = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    // Slider fingerprints are quantized to steps of 1/4096.
    private static final float QUANTIZE = 4096F;
    private static final int FLAG_TRUE = 1;
    private static final int FLAG_FALSE = 0;

    /**
     * Both stacks are used at the head, so the top of past is the state just before present, and
     * the top of future is the next redo target.
     */
    private final Deque<JsonObject> past = new ArrayDeque<>();
    private final Deque<JsonObject> future = new ArrayDeque<>();

    private Theme tracked;
    /**
     * The snapshot of the last recorded state, which is always the one undo moves to future and
     * redo moves to past.
     */
    private JsonObject present;

    /**
     * The hash from the latest sample, compared against each new sample and against
     * committedFingerprint.
     */
    private long fingerprint;
    /**
     * The time the fingerprint was last seen to move; the settle window is measured from here.
     */
    private long changedAt;
    private long sampledAt;
    /**
     * True between a detected change and its commit; flushPending uses it to record that edit
     * early.
     */
    private boolean pending;

    /** While held, {@link #update} records nothing. */
    private boolean suspended;

    /**
     * Starts as the same object as present after attach; it is compared with present by equals,
     * not by identity.
     */
    private JsonObject committed;
    private long committedFingerprint;

    /**
     * Starts recording against {@code tracked}. A new theme resets the history, and the seed
     * state becomes the committed baseline every later revert returns to.
     */
    public void attach(Theme tracked) {
        // Re-attaching the same instance is ignored, so its history survives; only a different
        // theme starts over.
        if (tracked == null || tracked == this.tracked) return;
        this.tracked = tracked;
        past.clear();
        future.clear();
        present = ThemeCodec.write(tracked);
        fingerprint = fingerprintOf(tracked);
        pending = false;
        // The attach-time snapshot is also the first baseline, so a freshly attached theme reports
        // no uncommitted changes.
        committed = present;
        committedFingerprint = fingerprint;
    }

    /** The theme currently recorded, {@code null} until the first {@link #attach}. */
    public Theme tracked() {
        return tracked;
    }

    /**
     * Whether the theme differs from the last {@link #markCommitted}. Diffed by fingerprint
     * rather than by snapshot, so it costs one read per token.
     */
    public boolean hasUncommitted() {
        return tracked != null && fingerprint != committedFingerprint;
    }

    /**
     * Makes the current theme the baseline. Pending settles are flushed first, and the pair of
     * stacks is left untouched: committing a theme is not an edit.
     */
    public void markCommitted() {
        if (tracked == null) return;
        // Flushing first keeps a settling edit as its own undo step instead of letting it vanish
        // into the new baseline.
        flushPending();
        committed = ThemeCodec.write(tracked);
        // Re-reading the hash folds in any change not yet sampled, so hasUncommitted turns false
        // at once.
        fingerprint = fingerprintOf(tracked);
        committedFingerprint = fingerprint;
    }

    /**
     * Restores the committed baseline. An edit in progress is recorded as a step first, and the
     * revert itself is recorded too, so undo can return to the state before the revert.
     */
    public void revertToCommitted() {
        if (tracked == null || committed == null) return;
        flushPending();
        // When present already equals the baseline there is no step to record, but restore still
        // runs, so the theme is rewritten from committed either way.
        if (!committed.equals(present)) {
            past.push(present);
            trim();
            // A revert counts as a new edit, so the redo branch is discarded.
            future.clear();
            present = committed;
        }
        restore(committed);
    }

    /** Samples the theme immediately, bypassing the sample throttle. */
    public void refreshNow() {
        if (tracked == null || suspended) return;
        // Zeroing the last sample time makes now minus sampledAt exceed SAMPLE_MILLIS, so the
        // throttle passes; a detected change still only becomes pending.
        sampledAt = 0L;
        update();
    }

    /**
     * Begins or ends a suspension. When it ends, the fingerprint is re-read and any pending edit
     * is dropped, so state seen during the suspension is not treated as an edit in progress.
     */
    public void setSuspended(boolean suspended) {
        if (this.suspended == suspended) return;
        this.suspended = suspended;
        if (!this.suspended && tracked != null) {
            // Taking the post-suspension hash as the reference means changes applied while
            // suspended show no difference on the next sample.
            fingerprint = fingerprintOf(tracked);
            pending = false;
        }
    }

    /** Samples the theme and records a state once an edit has settled. Call once per frame. */
    public void update() {
        if (tracked == null || suspended) return;
        long now = System.currentTimeMillis();
        if (now - sampledAt < SAMPLE_MILLIS) return;
        sampledAt = now;

        long current = fingerprintOf(tracked);
        // Any new value restarts the settle window, so a drag that keeps moving stays pending and
        // records once after it stops.
        if (current != fingerprint) {
            fingerprint = current;
            changedAt = now;
            pending = true;
            return;
        }
        // With samples every 100 ms, a change seen at 1000 is still unchanged at 1100 and 1200,
        // both under 260 ms, and commits at the 1300 sample.
        if (pending && now - changedAt >= SETTLE_MILLIS) {
            pending = false;
            commit();
        }
    }

    public boolean canUndo() {
        return !past.isEmpty();
    }

    public boolean canRedo() {
        return !future.isEmpty();
    }

    public void undo() {
        if (tracked == null) return;
        // An edit still settling is recorded first, so undo steps back over it rather than losing
        // it.
        flushPending();
        if (past.isEmpty()) return;
        future.push(present);
        present = past.pop();
        restore(present);
    }

    public void redo() {
        if (tracked == null || future.isEmpty()) return;
        flushPending();
        if (future.isEmpty()) return;
        // Mirror of undo: present goes to past and the next redo state becomes present.
        past.push(present);
        present = future.pop();
        restore(present);
    }

    /** Records an edit in progress now instead of waiting out its settle window. */
    private void flushPending() {
        if (!pending) return;
        pending = false;
        commit();
    }

    private void commit() {
        JsonObject snapshot = ThemeCodec.write(tracked);
        // A change that returned to the recorded value, for example a slider dragged away and
        // back, records nothing.
        if (snapshot.equals(present)) return;
        past.push(present);
        trim();
        future.clear();
        present = snapshot;
    }

    /**
     * New snapshots go in at the head, so removeLast discards the oldest; with 65 entries one is
     * removed, leaving 64.
     */
    private void trim() {
        while (past.size() > CAPACITY) past.removeLast();
    }

    private void restore(JsonObject state) {
        // Writes every token of the snapshot back into the tracked theme.
        ThemeCodec.read(tracked, state);
        // The theme now holds whatever was re-applied, so nothing is mid-settle.
        fingerprint = fingerprintOf(tracked);
        pending = false;
    }

    /** A cheap change detector, not a snapshot: every token's value is mixed into one hash. */
    private static long fingerprintOf(Theme theme) {
        // Tokens are mixed in ThemeTokens.all() order, so the same values in the same order give
        // the same hash.
        long hash = SEED;
        List<ThemeToken> tokens = ThemeTokens.all();
        for (int i = 0; i < tokens.size(); i++) {
            ThemeToken token = tokens.get(i);
            long value = switch (token.kind()) {
                // A slider at 0.5 becomes round(0.5 * 4096) = 2048; values less than one step
                // apart can round to the same integer and then do not register as a change.
                case SLIDER -> Math.round(token.readFloat(theme) * QUANTIZE);
                case COLOR -> token.readColor(theme).getRGB();
                case FLAG -> token.readFlag(theme) ? FLAG_TRUE : FLAG_FALSE;
                // A choice contributes its text's hashCode, so the selected text is what gets
                // compared.
                case CHOICE -> token.readText(theme).hashCode();
                // Actions hold no value.
                case ACTION -> 0L;
            };
            hash = mix(hash, value);
        }
        return hash;
    }

    private static long mix(long hash, long value) {
        // Xor then multiply by the prime makes each step depend on everything before it, so the
        // same value in a different token gives a different hash.
        return (hash ^ value) * PRIME;
    }
}
