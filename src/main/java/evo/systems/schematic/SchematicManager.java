/*
 * Keeps the client's single schematic state: the decoded schematic, its placement and the latest
 * diff. These live in volatile fields and are replaced whole, never edited in place. Loading runs
 * on a daemon thread, which hands its result to the client thread through Minecraft.execute. Every
 * placement edit swaps in a derived placement object and calls restartAnimation, which resets the
 * flash ring and sets dirty. tick throttles scans, runs the scanner, compares the old and new
 * diffs to record flashes, and only then publishes the new diff.
 */
package evo.systems.schematic;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.util.ChatUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * Owns the loaded schematic, its placement, and the world-diff scan the renderer reads.
 */
public final class SchematicManager {

    public static final SchematicManager INSTANCE = new SchematicManager();

    private static final String LOAD_FAILURE = "schematic {} load failed";
    private static final String LOADER_THREAD = "evo-schematic-loader";
    private static final String MESSAGE_LOADED = "Loaded %s (%dx%dx%d, %d blocks)";
    private static final String MESSAGE_UNKNOWN = "%s uses %d block types this version does not know (%s)";
    private static final String UNKNOWN_PALETTE = "schematic {} unknown block {}";
    private static final String MESSAGE_BUSY = "Another schematic is still loading";
    private static final String MESSAGE_NONE = "No schematic loaded";
    private static final String MESSAGE_CLEARED = "Schematic cleared";
    private static final String MESSAGE_PLACED = "Schematic anchored at %d %d %d";
    /**
     * This is a hard floor between scans: not even a dirty flag or viewer movement can start two
     * scans less than 100 ms apart.
     */
    private static final long MIN_SCAN_INTERVAL_MS = 100L;
    /** Ring buffer size for flashes; once full, the oldest slot is overwritten. */
    private static final int FLASH_CAPACITY = 128;

    @Getter
    private volatile Schematic data;
    @Getter
    private volatile SchematicPlacement placement;
    @Getter
    private volatile SchematicDiff scan = SchematicDiff.EMPTY;

    private final SchematicScanner scanner = new SchematicScanner();
    private final AtomicBoolean loading = new AtomicBoolean();

    /**
     * Positions that stopped deviating since the previous scan, with the time they were seen, as a fixed ring
     * buffer of flat primitive arrays.
     */
    @Getter
    private final long[] flashPositions = new long[FLASH_CAPACITY];
    @Getter
    private final long[] flashTimes = new long[FLASH_CAPACITY];
    @Getter
    private volatile int flashCount;
    /** Wall-clock time of the last placement change. */
    @Getter
    private volatile long placementTime = System.currentTimeMillis();
    /**
     * Index of the next ring slot to write; it wraps from FLASH_CAPACITY-1 back to 0.
     */
    private int flashCursor;
    /**
     * Starts true so that the first scan after startup, like the first after any reset, is
     * compared without producing flashes.
     */
    private boolean suppressFlashes = true;

    private long lastScanTime;
    /**
     * Packed viewer position from the previous scan. The initial value makes the first tick see a
     * change of position.
     */
    private long lastViewerPos = Long.MIN_VALUE;
    /** Starts set so the very first tick scans even when nothing else changed. */
    private volatile boolean dirty = true;

    private SchematicManager() {
    }

    public boolean isLoading() {
        return loading.get();
    }

    public List<String> files() {
        return SchematicReader.list();
    }

    /** Decodes a schematic on a background thread; the result is applied on the client thread. */
    public void load(String fileName) {
        // compareAndSet lets only one load run at a time. A second call while the flag is set
        // warns and returns without starting a thread.
        if (!loading.compareAndSet(false, true)) {
            ChatUtil.displayWarning(MESSAGE_BUSY);
            return;
        }

        var loader = new Thread(() -> {
            try {
                Schematic loaded = SchematicReader.load(fileName);
                // applyLoaded writes the shared fields and posts chat messages, so it is queued
                // onto the client thread instead of running on the loader thread.
                Minecraft.getInstance().execute(() -> applyLoaded(loaded));
            } catch (Exception exception) {
                EvoLog.error(LogCategory.STORAGE, LOAD_FAILURE, fileName, exception);
                String message = exception.getMessage();
                // The message is captured in a local variable for the lambda. When the exception
                // has no message, the log format string is shown instead.
                Minecraft.getInstance().execute(() -> ChatUtil.displayError(message == null ? LOAD_FAILURE : message));
            } finally {
                // The flag is cleared in finally so that a failed load still allows the next one.
                // It drops before the queued applyLoaded runs, so a new load can start while the
                // previous result still waits to be applied.
                loading.set(false);
            }
        }, LOADER_THREAD);
        // Daemon status means a long decode does not keep the JVM running on exit.
        loader.setDaemon(true);
        loader.start();
    }

    private void applyLoaded(Schematic schematic) {
        this.data = schematic;
        // A new schematic always starts unrotated and unmirrored, anchored at the player's block
        // position.
        this.placement = new SchematicPlacement(schematic, anchor(), Rotation.NONE, Mirror.NONE);
        // The old diff described the previous schematic, so it is dropped until the next scan.
        this.scan = SchematicDiff.EMPTY;
        restartAnimation();

        ChatUtil.displayInfo(MESSAGE_LOADED.formatted(
                schematic.getName(),
                schematic.getSizeX(),
                schematic.getSizeY(),
                schematic.getSizeZ(),
                schematic.getBlockCount()
        ));
        if (schematic.getUnknownStates() > 0) {
            EvoLog.warn(
                    LogCategory.STORAGE,
                    UNKNOWN_PALETTE,
                    schematic.getName(),
                    schematic.getUnknownExample()
            );
            ChatUtil.displayWarning(MESSAGE_UNKNOWN.formatted(
                    schematic.getName(),
                    schematic.getUnknownStates(),
                    schematic.getUnknownExample()
            ));
        }
    }

    private BlockPos anchor() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Falls back to the world origin when no player exists.
        return player == null ? BlockPos.ZERO : player.blockPosition();
    }

    /** Anchors the placement origin at a world position. */
    public boolean placeAt(BlockPos target) {
        var current = placement;
        if (current == null) {
            ChatUtil.displayWarning(MESSAGE_NONE);
            return false;
        }
        placement = current.withOrigin(target);
        restartAnimation();
        ChatUtil.displayInfo(MESSAGE_PLACED.formatted(target.getX(), target.getY(), target.getZ()));
        return true;
    }

    public boolean placeAtPlayer() {
        return placeAt(anchor());
    }

    /** Shifts the origin by an offset through {@link #placeAt}, announcing the new anchor. */
    public boolean move(int dx, int dy, int dz) {
        var current = placement;
        if (current == null) {
            ChatUtil.displayWarning(MESSAGE_NONE);
            return false;
        }
        // Delegates to placeAt, so a move also restarts the animation and announces the anchor.
        // For example, origin (10, 64, -3) with move(1, 0, 2) anchors at (11, 64, -1).
        return placeAt(current.getOrigin().offset(dx, dy, dz));
    }

    /** Shifts the origin by an offset without any chat message. */
    public boolean nudge(int dx, int dy, int dz) {
        var value = placement;
        if (value == null) {
            return false;
        }
        // Same offset arithmetic as move, but with no chat message. It still restarts the
        // animation so a rescan follows.
        placement = value.withOrigin(value.getOrigin().offset(dx, dy, dz));
        restartAnimation();
        return true;
    }

    public void setRotation(Rotation rotation) {
        var current = placement;
        // Calls with the current value are ignored, so re-selecting a rotation does not restart
        // the fade or force a rescan.
        if (current != null && current.getRotation() != rotation) {
            placement = current.withRotation(rotation);
            restartAnimation();
        }
    }

    public void setMirror(Mirror mirror) {
        var current = placement;
        if (current != null && current.getMirror() != mirror) {
            placement = current.withMirror(mirror);
            restartAnimation();
        }
    }

    public void clear() {
        // Nulling placement makes tick return early until a new schematic is loaded.
        this.data = null;
        this.placement = null;
        this.scan = SchematicDiff.EMPTY;
        restartAnimation();
        ChatUtil.displayInfo(MESSAGE_CLEARED);
    }

    /** Drops the current diff and restarts the animation. */
    public void discardScan() {
        this.scan = SchematicDiff.EMPTY;
        restartAnimation();
    }

    /** Forces a rescan on the next tick. */
    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Restarts the fade-in, clears the flashes, skips flash detection on the next scan and requests a rescan.
     */
    private void restartAnimation() {
        // flashCount limits which ring slots count as valid, so setting it to 0 is enough and the
        // arrays keep their stale contents.
        this.placementTime = System.currentTimeMillis();
        this.flashCount = 0;
        this.flashCursor = 0;
        this.suppressFlashes = true;
        markDirty();
    }

    /**
     * Records the positions that deviated in the previous scan and are no longer occupied in the current one,
     * so the renderer can play a flash over them. Extra entries are ignored.
     */
    private void collectFlashes(SchematicDiff previous, SchematicDiff current, BlockPos viewerPos) {
        // The first call after a reset only consumes the flag. At that point previous is EMPTY or
        // belongs to the old placement, so a difference would not mean a block was fixed.
        if (suppressFlashes) {
            suppressFlashes = false;
            return;
        }
        if (previous.getCount() == 0) {
            return;
        }

        long now = System.currentTimeMillis();
        int radius = current.getRadius();
        long[] positions = previous.getPositions();
        byte[] kinds = previous.getKinds();

        for (int index = 0; index < previous.getCount(); index++) {
            if (kinds[index] == SchematicDiff.KIND_EXTRA) {
                continue;
            }
            long position = positions[index];
            // A position still in the new occupied set still deviates in some way; only positions
            // that left the set count as resolved.
            if (current.getOccupied().contains(position)) {
                continue;
            }
            // Only positions inside the current scan radius.
            if (Math.abs(BlockPos.getX(position) - viewerPos.getX()) > radius
                    || Math.abs(BlockPos.getY(position) - viewerPos.getY()) > radius
                    || Math.abs(BlockPos.getZ(position) - viewerPos.getZ()) > radius) {
                // Skips positions outside a cube of half-width radius around the viewer, so a
                // position that is merely outside the new scan range does not flash. For example,
                // with radius 32 and the viewer at x=0, a position at x=40 is skipped.
                continue;
            }
            flashPositions[flashCursor] = position;
            flashTimes[flashCursor] = now;
            // The ring wraps: after slot 127 the cursor returns to 0 and the oldest flash is
            // overwritten, while flashCount stays capped at 128.
            flashCursor = (flashCursor + 1) % FLASH_CAPACITY;
            flashCount = Math.min(FLASH_CAPACITY, flashCount + 1);
        }
    }

    /**
     * Rescans when marked dirty, when the viewer moved, or when the given interval elapsed, but never more often
     * than the minimum interval. Nothing happens without a placement, level or player.
     */
    public void tick(Minecraft client, int blocksPerFrame, int materialRadius, boolean checkWrongBlocks,
            boolean showExtra, long maxRate) {
        var schematic = placement;
        // With no placement there is nothing to compare, and dirty stays set so the first tick
        // after a placement exists scans.
        if (schematic == null) return;
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level == null || player == null) return;

        BlockPos viewer = player.blockPosition();
        long viewerKey = viewer.asLong();
        long now = System.currentTimeMillis();
        boolean movedViewer = viewerKey != lastViewerPos;

        // Without a dirty flag or viewer movement, scans wait for maxRate ms. For example, with
        // maxRate 1000 and the last scan at t=5000, a still viewer at t=5600 returns here.
        if (!dirty && !movedViewer && now - lastScanTime < maxRate) return;
        // This limit applies even when dirty is set or the viewer moved. A viewer walking every
        // tick still scans at most every 100 ms, and dirty stays set until the scan happens.
        if (now - lastScanTime < MIN_SCAN_INTERVAL_MS) return;

        // State is updated before scanning, so a scan that throws still counts toward the throttle
        // and clears dirty.
        lastScanTime = now;
        lastViewerPos = viewerKey;
        dirty = false;

        SchematicDiff previous = scan;
        // The scan runs synchronously on the calling thread and returns a fresh diff.
        SchematicDiff current = scanner.scan(
                level,
                viewer,
                schematic,
                blocksPerFrame,
                materialRadius,
                checkWrongBlocks,
                showExtra
        );
        // Flashes are computed while scan still holds the previous diff, and only then is the new
        // diff published.
        collectFlashes(previous, current, viewer);
        scan = current;
    }
}
