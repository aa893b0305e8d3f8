/*
 * Turns a placement's palette into quads ready for rendering, lazily. The first request for a
 * palette index transforms its block state through the placement and looks up the game's block
 * model. It then gathers the quads of every model part and computes one RGB colour per quad from
 * the tint and directional shading. Results are cached per palette index for the life of one
 * placement object, and matches tells a caller whether the mesher still belongs to the current
 * placement. A missing model, a model with no quads or a failed bake resolves to an empty quad set
 * instead of an exception.
 */
package evo.systems.schematic;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Resolves the vanilla model of every distinct palette entry once per placement and hands the quads back per
 * palette index, with the placement's transform applied to each state.
 */
public final class SchematicMesher {

    /** Colour of untinted quads. */
    public static final int OPAQUE_WHITE = 0xFFFFFF;

    private static final String BAKE_FAILURE = "schematic model bake failed for {}";
    /** Fixed seed so model part selection is deterministic. */
    private static final long MODEL_SEED = 42L;
    /** One 8-bit colour channel. */
    private static final int CHANNEL_MASK = 0xFF;
    /** Bit offsets of the channels inside a packed RGB int. */
    private static final int RED_SHIFT = 16;
    private static final int GREEN_SHIFT = 8;
    /** Per-direction shade intensities. */
    private static final float SHADE_TOP = 1.0F;
    private static final float SHADE_BOTTOM = 0.5F;
    private static final float SHADE_NORTH_SOUTH = 0.8F;
    private static final float SHADE_EAST_WEST = 0.6F;

    private final SchematicPlacement placement;
    /**
     * One slot per palette entry, null until that index is first requested. An entry that resolved
     * to EMPTY is cached too, so a failed bake is not retried.
     */
    private final BlockQuads[] cache;

    public SchematicMesher(SchematicPlacement placement) {
        this.placement = placement;
        this.cache = new BlockQuads[placement.getData().getPalette().length];
    }

    /**
     * Compares by identity. Every placement edit in the manager creates a new object, so a mesher
     * built for an earlier placement reports false even when the values are equal.
     */
    public boolean matches(SchematicPlacement value) {
        return placement == value;
    }

    /**
     * Bakes on first request and stores the result. paletteIndex must be within the palette
     * length.
     */
    public BlockQuads get(int paletteIndex) {
        var cached = cache[paletteIndex];
        if (cached != null) {
            return cached;
        }
        var resolved = bake(paletteIndex);
        cache[paletteIndex] = resolved;
        return resolved;
    }

    private BlockQuads bake(int paletteIndex) {
        var source = placement.getData().getPalette()[paletteIndex];
        var rotatedState = placement.transform(source);
        var client = Minecraft.getInstance();

        try {
            BlockStateModel model = client.getModelManager().getBlockStateModelSet().get(rotatedState);
            if (model == null) {
                return BlockQuads.EMPTY;
            }

            var parts = new ArrayList<BlockStateModelPart>();
            // A new random source with the fixed seed on every bake means a model with random
            // variants picks the same parts each time for the same state.
            model.collectParts(RandomSource.create(MODEL_SEED), parts);

            var quads = new ArrayList<BakedQuad>();
            var cullFaces = new ArrayList<Direction>();
            for (var part : parts) {
                // Quads with no cull face are gathered first, then each direction's quads, so the
                // quads and cullFaces lists stay aligned index by index.
                collect(part.getQuads(null), null, quads, cullFaces);
                for (var direction : Direction.values()) {
                    collect(part.getQuads(direction), direction, quads, cullFaces);
                }
            }

            if (quads.isEmpty()) {
                return BlockQuads.EMPTY;
            }

            var colors = new int[quads.size()];
            for (int index = 0; index < quads.size(); index++) {
                // Colours are computed once per quad at bake time, using the origin the placement
                // had when this mesher was built.
                colors[index] = resolveColor(client, rotatedState, quads.get(index));
            }

            return new BlockQuads(
                    quads.toArray(new BakedQuad[0]),
                    cullFaces.toArray(new Direction[0]),
                    colors
            );
        } catch (Exception exception) {
            // A model that fails to bake yields no quads.
            EvoLog.warn(LogCategory.RENDER, BAKE_FAILURE, rotatedState, exception);
            return BlockQuads.EMPTY;
        }
    }

    private static void collect(
            List<BakedQuad> source,
            Direction cullFace,
            List<BakedQuad> outQuads,
            List<Direction> outCullFaces
    ) {
        // Returns before adding anything, so the two output lists always grow together and stay
        // the same length.
        if (source == null || source.isEmpty()) {
            return;
        }

        for (var quad : source) {
            outQuads.add(quad);
            outCullFaces.add(cullFace);
        }
    }

    /**
     * Tint is evaluated at the placement origin, or without world context when no level is loaded. Quads that
     * take shading are darkened by their face direction.
     */
    private int resolveColor(Minecraft client, BlockState state, BakedQuad quad) {
        int color = OPAQUE_WHITE;

        var materialInfo = quad.materialInfo();
        if (materialInfo.isTinted()) {
            BlockTintSource tintSource = client.getBlockColors().getTintSource(state, materialInfo.tintIndex());
            if (tintSource != null) {
                BlockPos origin = placement.getOrigin();
                int tint = client.level == null
                        ? tintSource.color(state)
                        : tintSource.colorInWorld(state, client.level, origin);
                // The mask keeps only the RGB bits and drops any alpha the tint source returns;
                // for example, 0xFF48B518 becomes 0x48B518.
                color = tint & OPAQUE_WHITE;
            }
        }

        // Quads that do not take shading keep their tint or white unchanged, whatever their
        // direction.
        return materialInfo.shade() ? shade(color, shadeFactor(quad.direction())) : color;
    }

    /** Quads without a direction are shaded like top faces. */
    private static float shadeFactor(Direction direction) {
        if (direction == null) {
            return SHADE_TOP;
        }

        return switch (direction) {
            case UP -> SHADE_TOP;
            case DOWN -> SHADE_BOTTOM;
            case NORTH, SOUTH -> SHADE_NORTH_SOUTH;
            default -> SHADE_EAST_WEST;
        };
    }

    private static int shade(int color, float factor) {
        // A factor of 1.0 or more returns the colour unchanged, which also prevents channels from
        // going above 255.
        if (factor >= SHADE_TOP) {
            return color;
        }

        // Each channel is scaled and rounded separately. For example, 0x48B518 at a factor of 0.8
        // gives red 72 to 58, green 181 to 145 and blue 24 to 19, which is 0x3A9113.
        int red = Math.round(((color >> RED_SHIFT) & CHANNEL_MASK) * factor);
        int green = Math.round(((color >> GREEN_SHIFT) & CHANNEL_MASK) * factor);
        int blue = Math.round((color & CHANNEL_MASK) * factor);
        return (red << RED_SHIFT) | (green << GREEN_SHIFT) | blue;
    }

    /**
     * Baked quads with their cull faces and colours, as parallel arrays.
     */
    public static final class BlockQuads {

        /**
         * A shared instance with size 0, used for a missing model, a model with no quads or a
         * failed bake.
         */
        public static final BlockQuads EMPTY = new BlockQuads(
                new BakedQuad[0],
                new Direction[0],
                new int[0]
        );

        private final BakedQuad[] quads;
        private final Direction[] cullFaces;
        private final int[] colors;

        /**
         * Private, so only the mesher builds instances, and it always passes three arrays of equal
         * length.
         */
        private BlockQuads(BakedQuad[] quads, Direction[] cullFaces, int[] colors) {
            this.quads = quads;
            this.cullFaces = cullFaces;
            this.colors = colors;
        }

        public int size() {
            return quads.length;
        }

        public BakedQuad quad(int index) {
            return quads[index];
        }

        public Direction cullFace(int index) {
            return cullFaces[index];
        }

        public int color(int index) {
            return colors[index];
        }
    }
}
