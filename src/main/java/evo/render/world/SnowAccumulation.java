/*
 * Keeps one cover value, ramped up or down by update, and a square grid of cells centred on the
 * camera's block. On draw, rescan refills each cell's surface height, light and drift, but only
 * when the radius or camera block has changed or 700 ms have passed. draw then derives buildup
 * from cover, sets the shader uniforms, and emit writes a cap quad plus up to four riser quads per
 * cell, in camera-relative coordinates, into one quad buffer. All per-cell arrays are indexed ix *
 * span + iz and only ever grow, so they can be longer than span * span. Nothing draws until update
 * has raised cover past MIN_VISIBLE.
 */
package evo.render.world;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import evo.render.EvoRenderTypes;
import evo.render.shader.ShaderProgram;

import it.unimi.dsi.fastutil.objects.Reference2FloatOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3fc;

/**
 * Snow accumulation: a grid of box columns around the camera that rise while snow falls and melt
 * away after.
 *
 * <p>The grid {@link #rescan rescans} the surfaces around the camera - the heightmap supplies the
 * top block and its shape says whether it can carry snow - and {@link #update} ramps the {@link
 * #cover}. Each usable cell is drawn as a column whose height follows a per-cell {@link
 * #smoothNoise drift field}, so some cells pile deeper than others. Fog fading uses the frame's
 * {@link FogSnapshot}. The geometry is streamed into one draw buffer each frame.
 */
public final class SnowAccumulation {
    /**
     * While the radius and the camera's block column are unchanged, the scanned grid is reused for
     * up to this many milliseconds.
     */
    private static final long SCAN_INTERVAL_MS = 700L;

    /** Marks a cell the scan found no usable surface on. */
    private static final float NO_SURFACE = Float.NaN;

    /** The brightest a light sample reads: the range {@link #light} is measured against. */
    private static final float MAX_LIGHT = 15.0F;
    /** Snow stays faintly lit in total darkness. */
    private static final float LIGHT_FLOOR = 0.16F;
    /** Exponent applied to the light level; above 1 it darkens the mid-tones. */
    private static final float LIGHT_CURVE = 1.4F;

    /** The cover at which the layer starts to gain thickness. */
    private static final float BUILDUP_START = 0.55F;

    /** Frequency of the drift field per block. */
    private static final float DRIFT_SCALE = 0.17F;
    /** The drift's floor, centred so the drift averages near 1.0. */
    private static final float DRIFT_MIN = 0.6F;
    /** The drift's span above its floor: drift ranges from 0.6 to 1.4. */
    private static final float DRIFT_SPAN = 0.8F;

    /** Fraction of the radius at which cells start to fade out toward the grid edge. */
    private static final float EDGE_FADE_START = 0.7F;

    /**
     * Per-second loss of cover while snow is not falling, so full cover returns to bare ground in
     * 90 seconds.
     */
    private static final float MELT_PER_SECOND = 1.0F / 90.0F;

    /** Smallest cover that counts as visible. */
    private static final float MIN_VISIBLE = 0.001F;

    /** Layer depth is quantised to one pixel of a 16-pixel block. */
    private static final float PIXELS_PER_BLOCK = 16.0F;

    /** Thickness of the top band a block's shape must fully cover to carry snow. */
    private static final double TOP_SLICE = 0.001;

    /** Lifts every snow face clear of the ground beneath, so the cap never draws coplanar with it. */
    private static final float SURFACE_LIFT = 0.004F;

    /**
     * Offset from a cell's minimum corner to its centre.
     */
    private static final float HALF_CELL = 0.5F;

    /** Grid the camera anchor snaps to. */
    private static final double ANCHOR_GRID = 1024.0;
    /** Distance from the anchor at which it is rebased. */
    private static final double ANCHOR_REBASE_DISTANCE = 2048.0;

    /**
     * Keyed by state identity and cleared only by reset; it stores NaN results too.
     */
    private final Reference2FloatOpenHashMap<BlockState> topCache = new Reference2FloatOpenHashMap<>();
    /**
     * Reused for every lookup; computeSupportTop reads it through getShape, so it must hold the
     * scanned block's position when supportTop runs.
     */
    private final BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();

    /**
     * Parallel per-cell arrays: surface holds the world Y snow rests on, or NaN; light runs from
     * 0.16 to 1; cellDrift runs from 0.6 to 1.4; cellTop holds the camera-relative cap height.
     */
    private float[] surface = new float[0];
    private float[] light = new float[0];
    private float[] cellDrift = new float[0];
    private float[] cellTop = new float[0];
    /**
     * Layer depth in blocks at drift 1.0, recomputed every draw by computeBuildup.
     */
    private float buildup;
    /**
     * 2 * radius + 1 once scanned; it stays 0 before the first scan, which makes draw return
     * early.
     */
    private int span;

    /** The radius the grid was last built at - a change forces a rescan. */
    private int radius = -1;

    /**
     * Integer.MIN_VALUE ensures the first rescan's block comparison does not match.
     */
    private int originX = Integer.MIN_VALUE;
    private int originZ = Integer.MIN_VALUE;

    private long scanTime;

    /** 0 is bare ground, 1 is full cover. */
    private float cover;

    /**
     * NaN means no anchor yet, so anchor() snaps a fresh one.
     */
    private double anchorX = Double.NaN;
    private double anchorZ = Double.NaN;

    /**
     * Leaves the arrays and span as they are; for any non-negative radius, the radius of -1 makes
     * the next draw rescan.
     */
    public void reset() {
        topCache.clear();
        cover = 0.0F;
        radius = -1;
        originX = Integer.MIN_VALUE;
        originZ = Integer.MIN_VALUE;
        anchorX = Double.NaN;
        anchorZ = Double.NaN;
    }

    /** Whether there is enough cover to draw. */
    public boolean isVisible() {
        return cover > MIN_VISIBLE;
    }

    /** Advance the snow: accrue while it falls; once it stops, melt at a fixed rate. */
    public void update(final float deltaSeconds, final float accumulation, final boolean active) {
        if (active) {
            // accumulation is a rate per second; for example, 0.02 over a 0.05 s frame adds 0.001,
            // and cover is capped at 1.
            cover = Math.min(1.0F, cover + accumulation * deltaSeconds);
        } else {
            // Full cover takes 90 seconds to reach 0, and cover never goes below 0.
            cover = Math.max(0.0F, cover - MELT_PER_SECOND * deltaSeconds);
        }
    }

    /**
     * Draw the accumulation: rescanning the grid when due, then emitting the cell field into the
     * snow pipeline.
     */
    public void draw(
            final ShaderProgram program,
            final Camera camera,
            final ClientLevel level,
            final int radius,
            final float accumulation,
            final int snowColourRgb,
            final FogSnapshot fog,
            final float time,
            final int width,
            final int height
    ) {
        // An invisible layer skips the rescan too, so no world queries run while the ground is
        // bare.
        if (!isVisible() || program == null) {
            return;
        }

        final Vec3 pos = camera.position();

        this.rescan(level, pos, radius);

        // A non-empty grid still guarantees nothing about content: every cell may be NaN, in which
        // case emit writes no vertices.
        if (span == 0) {
            return;
        }

        computeBuildup(accumulation);

        program.use();
        program.setResolution(width, height);
        program.setTime(time);

        // Same 0xRRGGBB unpacking as elsewhere; the high byte is ignored.
        final float snowR = ((snowColourRgb >> 16) & 0xFF) / 255.0F;
        final float snowG = ((snowColourRgb >> 8) & 0xFF) / 255.0F;
        final float snowB = (snowColourRgb & 0xFF) / 255.0F;
        program.setTintColor(snowR, snowG, snowB);

        // The fog colour travels in the top-left colour uniform; fade is fixed at 1 and progress
        // carries the cover.
        program.setTopLeftColor(fog.red(), fog.green(), fog.blue(), 1.0F);
        program.setFade(1.0F);
        program.setProgress(cover);

        // The horizontal camera position is sent relative to a coarse anchor, keeping the floats
        // small; for example, x 5000.3 anchors at 4096 and sends 904.3, and y is sent unchanged.
        anchorX = anchor(anchorX, pos.x);
        anchorZ = anchor(anchorZ, pos.z);

        program.setCameraPos(
                (float) (pos.x - anchorX),
                (float) pos.y,
                (float) (pos.z - anchorZ)
        );

        EvoRenderTypes.setCurrentLayer(EvoRenderTypes.positionColor());

        final BufferBuilder builder = EvoRenderTypes.begin(
                PrimitiveTopology.QUADS,
                DefaultVertexFormat.POSITION_COLOR
        );

        // Vertices are already relative to the camera, so they need no anchor.
        emit(builder, camera, pos, fog);
        EvoRenderTypes.drawCurrent(builder);
    }

    /**
     * Example: surface 64.0, camera y 70.5 (lift -70.496), buildup 0.5 and drift 1.2 give depth
     * round(9.6)/16 = 0.625 and a top of -5.871; NaN surfaces stay NaN.
     */
    private void computeCellTops(final float lift) {
        final int cellCount = span * span;

        // Grows only and is never shrunk.
        if (cellTop.length < cellCount) {
            cellTop = new float[cellCount];
        }

        for (int i = 0; i < cellCount; i++) {
            final float surfaceY = surface[i];

            cellTop[i] = Float.isNaN(surfaceY) ? NO_SURFACE : surfaceY + lift + layerDepth(cellDrift[i]);
        }
    }

    private float layerDepth(final float drift) {
        // Math.round(float) yields an int, so the depth is always a whole multiple of 1/16 block.
        return Math.round(buildup * drift * PIXELS_PER_BLOCK) / PIXELS_PER_BLOCK;
    }

    private void emit(final BufferBuilder builder, final Camera camera, final Vec3 pos, final FogSnapshot fog) {
        final Vector3fc forward = camera.forwardVector();
        final float forwardX = forward.x();
        final float forwardY = forward.y();
        final float forwardZ = forward.z();

        // World block coordinates of grid cell (0, 0), matching the origin rescan used.
        final int originCellX = originX - radius;
        final int originCellZ = originZ - radius;

        // Example: radius 20 starts fading at 14 blocks over a range of 6, so a centre at 17
        // blocks gets edgeFade 0.5; the floor of 1 keeps radius 0 from dividing by zero.
        final float fadeStart = radius * EDGE_FADE_START;
        final float fadeRange = Math.max(radius - fadeStart, 1.0F);

        /* One top per cell for every consumer - the caps and their risers - so a cap and the
         * neighbouring riser land on the same plane. The lift is camera relative because the
         * vertices are. */
        final float capLift = (float) (SURFACE_LIFT - pos.y);
        computeCellTops(capLift);

        for (int ix = 0; ix < span; ix++) {
            for (int iz = 0; iz < span; iz++) {
                final int cell = ix * span + iz;
                final float groundY = surface[cell];

                /* No usable surface under this cell. */
                if (Float.isNaN(groundY)) {
                    continue;
                }

                final float localMinX = (float) (originCellX + ix - pos.x);
                final float localMinZ = (float) (originCellZ + iz - pos.z);
                final float centerDx = localMinX + HALF_CELL;
                final float centerDz = localMinZ + HALF_CELL;

                final float edgeFade = 1.0F - Mth.clamp(
                        (Mth.sqrt(centerDx * centerDx + centerDz * centerDz) - fadeStart) / fadeRange,
                        0.0F,
                        1.0F
                );

                if (edgeFade <= 0.0F) {
                    continue;
                }

                /* The riser base: the lifted ground surface, camera-relative. */
                final float baseY = groundY + capLift;
                // Despite its name, groundEyeY is the cell's cap height relative to the eye.
                final float groundEyeY = cellTop[cell];

                /* Skip cells more than a few blocks away that lie well behind the view direction. */
                final float cellDistance = Mth.sqrt(
                        centerDx * centerDx + groundEyeY * groundEyeY + centerDz * centerDz
                );

                // Cells within 3 blocks are never culled by direction.
                if (cellDistance > 3.0) {
                    final float forwardDot = (centerDx * forwardX + groundEyeY * forwardY + centerDz * forwardZ)
                            / cellDistance;

                    // For a unit forward vector, this is the cosine to the cap centre; below -0.35
                    // the cell lies more than about 110 degrees off the view direction.
                    if (forwardDot < -0.35F) {
                        continue;
                    }
                }

                /* Packed data rather than a colour: alpha carries the edge fade, red the light
                 * and green the fog mix. */
                final int faceColor =
                        (channel(edgeFade) << 24)
                                | (channel(light[cell]) << 16)
                                | (channel(fog.mix(cellDistance)) << 8);

                final float x0 = localMinX;
                final float z0 = localMinZ;
                final float x1 = localMinX + 1.0F;
                final float z1 = localMinZ + 1.0F;

                // Cap corners run (x0,z0), (x0,z1), (x1,z1), (x1,z0).
                builder.addVertex(x0, groundEyeY, z0).setColor(faceColor);
                builder.addVertex(x0, groundEyeY, z1).setColor(faceColor);
                builder.addVertex(x1, groundEyeY, z1).setColor(faceColor);
                builder.addVertex(x1, groundEyeY, z0).setColor(faceColor);

                /* Four risers down to each neighbour's top, or to the base where a neighbour has
                 * none; risers hidden by an equal or higher neighbour are skipped. */
                faceSkirt(builder, neighborTop(ix - 1, iz), baseY, groundEyeY, x0, z0, x0, z1, faceColor);
                faceSkirt(builder, neighborTop(ix + 1, iz), baseY, groundEyeY, x1, z1, x1, z0, faceColor);
                faceSkirt(builder, neighborTop(ix, iz - 1), baseY, groundEyeY, x1, z0, x0, z0, faceColor);
                faceSkirt(builder, neighborTop(ix, iz + 1), baseY, groundEyeY, x0, z1, x1, z1, faceColor);
            }
        }
    }

    private float neighborTop(final int ix, final int iz) {
        // Neighbours outside the grid count as missing, so edge risers drop to this cell's own
        // base.
        if (ix < 0 || iz < 0 || ix >= span || iz >= span) {
            return NO_SURFACE;
        }

        return cellTop[ix * span + iz];
    }

    /**
     * One riser from the cap down to the neighbour's top, or to the base below a missing
     * neighbour, along the edge from {@code startX}/{@code startZ} to {@code endX}/{@code endZ}.
     */
    private void faceSkirt(final BufferBuilder builder, final float neighbourTop, final float baseY,
            final float capRenderY, final float startX, final float startZ, final float endX, final float endZ,
            final int faceColor) {

        // Example: base -6.5, neighbour top -6.0 and cap -5.8 give a riser 0.2 tall; a neighbour
        // lower than this cell's ground still stops the riser at baseY.
        final float plateauY = Float.isNaN(neighbourTop) ? baseY : Math.max(baseY, neighbourTop);

        if (capRenderY <= plateauY) {
            return;
        }

        builder.addVertex(startX, plateauY, startZ).setColor(faceColor);
        builder.addVertex(startX, capRenderY, startZ).setColor(faceColor);
        builder.addVertex(endX, capRenderY, endZ).setColor(faceColor);
        builder.addVertex(endX, plateauY, endZ).setColor(faceColor);
    }

    private void computeBuildup(final float accumulation) {
        // Smoothstep over cover 0.55..1: cover 0.775 gives t = 0.5 and a weight of 0.5, so buildup
        // is half the accumulation rate; at or below 0.55 it is 0.
        final float t = Mth.clamp((cover - BUILDUP_START) / (1.0F - BUILDUP_START), 0.0F, 1.0F);

        buildup = accumulation * t * t * (3.0F - 2.0F * t);
    }

    private void rescan(final ClientLevel level, final Vec3 pos, final int radius) {
        final int cameraBlockX = Mth.floor(pos.x);
        final int cameraBlockZ = Mth.floor(pos.z);
        // Wall-clock time, so the interval is real time, independent of game ticks.
        final long now = System.currentTimeMillis();

        if (radius == this.radius && cameraBlockX == originX && cameraBlockZ == originZ
                && now - scanTime < SCAN_INTERVAL_MS) {
            return;
        }

        this.radius = radius;
        this.originX = cameraBlockX;
        this.originZ = cameraBlockZ;
        this.scanTime = now;
        // Example: radius 8 gives span 17 and 289 cells.
        this.span = radius * 2 + 1;

        final int cellCount = span * span;

        // surface and light always grow together, so they share a length; cellDrift is sized
        // separately.
        if (surface.length < cellCount) {
            surface = new float[cellCount];
            light = new float[cellCount];
        }

        if (cellDrift.length < cellCount) {
            cellDrift = new float[cellCount];
        }

        // Only the first cellCount entries are reset; light is not reset because it is read only
        // for cells that get a surface.
        Arrays.fill(surface, 0, cellCount, NO_SURFACE);

        /* The drift is sampled at world coordinates, not relative to the scan origin, so a cell
         * keeps its drift when the grid moves. */
        final int originCellX = cameraBlockX - radius;
        final int originCellZ = cameraBlockZ - radius;

        for (int ix = 0; ix < span; ix++) {
            for (int iz = 0; iz < span; iz++) {
                // smoothNoise stays within 0..1, so drift spans 0.6..1.4.
                cellDrift[ix * span + iz] = DRIFT_MIN
                        + DRIFT_SPAN * smoothNoise(
                        (originCellX + ix + HALF_CELL) * DRIFT_SCALE,
                        (originCellZ + iz + HALF_CELL) * DRIFT_SCALE
                );
            }
        }

        final int minY = level.getMinY();
        final int skyDarken = level.getSkyDarken();

        for (int ix = 0; ix < span; ix++) {
            for (int iz = 0; iz < span; iz++) {
                final int dx = ix - radius;
                final int dz = iz - radius;

                // Trims the square to a circle; with radius 2, the cell at dx 2, dz 1 (5 > 4) is
                // left NaN.
                if (dx * dx + dz * dz > radius * radius) {
                    continue;
                }

                final int wx = cameraBlockX + dx;
                final int wz = cameraBlockZ + dz;

                final int heightmapY = level.getHeight(Heightmap.Types.MOTION_BLOCKING, wx, wz);

                // A heightmap value at or below the level's minimum leaves no block beneath to
                // check.
                if (heightmapY <= minY) {
                    continue;
                }

                // The heightmap value is the Y just above the topmost block it counts, so the
                // block tested is one below, and scanPos must be set before supportTop reads it.
                scanPos.set(wx, heightmapY - 1, wz);

                final float topLocal = supportTop(level, level.getBlockState(scanPos));

                if (Float.isNaN(topLocal)) {
                    continue;
                }

                final int cell = ix * span + iz;

                // Example: a top of 0.5 under heightmap 65 puts the surface at 64.5.
                surface[cell] = (heightmapY - 1) + topLocal;

                // Light is sampled in the block above the surface.
                scanPos.set(wx, heightmapY, wz);

                final float directLight = level.getRawBrightness(scanPos, skyDarken) / MAX_LIGHT;

                // Example: raw level 7 gives 0.467, raised to 1.4 that is 0.344, so light is 0.16
                // + 0.84 × 0.344 ≈ 0.449; level 15 gives 1.0.
                light[cell] = LIGHT_FLOOR + (1.0F - LIGHT_FLOOR) * (float) Math.pow(directLight, LIGHT_CURVE);
            }
        }
    }

    /**
     * The top of a block's shape in block-local units - the height snow rests at - or
     * {@link #NO_SURFACE} for anything it should not pile on. Results are cached per state.
     */
    private float supportTop(final ClientLevel level, final BlockState state) {
        // containsKey is needed because cached NaN results must be told apart from absent ones.
        if (topCache.containsKey(state)) {
            return topCache.getFloat(state);
        }

        final float top = computeSupportTop(level, state);

        // The key ignores position, so the shape found at the first position is reused for that
        // state everywhere.
        topCache.put(state, top);

        return top;
    }

    private float computeSupportTop(final ClientLevel level, final BlockState state) {
        /* Air, fluids and invisible blocks carry no snow. */
        if (state.isAir() || !state.getFluidState().isEmpty()
                || state.getRenderShape() == RenderShape.INVISIBLE) {
            return NO_SURFACE;
        }

        final VoxelShape shape = state.getShape(level, scanPos);

        if (shape.isEmpty()) {
            return NO_SURFACE;
        }

        // Block-local maximum Y of the shape.
        final double top = shape.max(Direction.Axis.Y);

        /* Shapes reaching above the block carry none. */
        if (top > 1.0) {
            return NO_SURFACE;
        }

        /* Snow rests only on a top face that covers the whole block. */
        final VoxelShape band = Shapes.box(0.0, Math.max(0.0, top - TOP_SLICE), 0.0, 1.0, top, 1.0);

        // ONLY_FIRST leaves the parts of the band the shape does not fill; for example, a top
        // reaching 1.0 over only half the block leaves a gap and is rejected.
        if (Shapes.joinIsNotEmpty(band, shape, BooleanOp.ONLY_FIRST)) {
            return NO_SURFACE;
        }

        return (float) top;
    }

    /**
     * Smooth 2D value noise over integer lattice hashes - coherent lumps instead of per-cell salt.
     */
    private static float smoothNoise(final float x, final float z) {
        // At integer points this returns the lattice value; between them, smoothstep weights blend
        // the four surrounding corners.
        final int x0 = Mth.floor(x);
        final int z0 = Mth.floor(z);
        final float fx = x - x0;
        final float fz = z - z0;
        final float ux = fx * fx * (3.0F - 2.0F * fx);
        final float uz = fz * fz * (3.0F - 2.0F * fz);
        final float top = Mth.lerp(ux, lattice(x0, z0), lattice(x0 + 1, z0));
        final float bottom = Mth.lerp(ux, lattice(x0, z0 + 1), lattice(x0 + 1, z0 + 1));

        return Mth.lerp(uz, top, bottom);
    }

    /** Deterministic 0..1 value at an integer lattice point from a 2D integer hash. */
    private static float lattice(final int x, final int z) {
        // Java int multiplication wraps silently on overflow, so these products mix bits rather
        // than failing.
        int h = x * 0x27d4eb2d ^ z * 0x165667b1;

        h = (h ^ (h >>> 15)) * 0x85ebca6b;

        // The low 24 bits times 2^-24 give a value in [0, 1); 24 bits fit exactly in a float's
        // mantissa.
        return ((h ^ (h >>> 13)) & 0xFFFFFF) * (1.0F / (1 << 24));
    }

    private static int channel(final float value) {
        // Example: 0.5 becomes 127.5, which rounds to 128; out-of-range values clamp to 0..255.
        return Mth.clamp(Math.round(value * 255.0F), 0, 255);
    }

    /**
     * The camera anchor: kept while the camera stays within {@link #ANCHOR_REBASE_DISTANCE} of it,
     * otherwise snapped down to the {@link #ANCHOR_GRID} beneath the camera.
     */
    private static double anchor(final double current, final double cameraCoord) {
        // A NaN anchor always snaps; otherwise the anchor holds until the camera is 2048 or more
        // blocks away.
        if (!Double.isNaN(current) && Math.abs(cameraCoord - current) < ANCHOR_REBASE_DISTANCE) {
            return current;
        }

        return Math.floor(cameraCoord / ANCHOR_GRID) * ANCHOR_GRID;
    }
}
