/*
 * Loads block structures from the schematics folder in three NBT layouts (Litematica regions,
 * Sponge schem and vanilla structure files) and turns each one into a Schematic made of a dense
 * grid of indexes plus a shared palette. load decodes the file with read, then picks a parser by
 * file extension. Each parser resolves its palette entries through parseState and resolveBlock,
 * removes duplicates with intern and fills a grid obtained from allocate. Palette index 0 is
 * always air, so any cell left untouched stays air. Cells are addressed as (y * length + z) *
 * width + x.
 */
package evo.systems.schematic;

import evo.Evolution;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class SchematicReader {
    public static final String DIRECTORY_NAME = "schematics";
    public static final String LITEMATIC_EXTENSION = ".litematic";
    public static final String SPONGE_EXTENSION = ".schem";
    public static final String STRUCTURE_EXTENSION = ".nbt";
    /**
     * Upper limit on grid cells; at 4 bytes per int the largest grid is 33,554,432 bytes (32 MiB).
     */
    private static final long MAX_VOLUME = 8_388_608L;
    private static final int GZIP_FIRST_BYTE = 0x1f;
    private static final int GZIP_SECOND_BYTE = 0x8b;
    /**
     * Litematica packing uses at least 2 bits per entry, even when a region palette has only one
     * or two states.
     */
    private static final int MIN_PALETTE_BITS = 2;
    private static final int LONG_BITS = 64;
    private static final int VARINT_PAYLOAD_BITS = 7;
    private static final int VARINT_PAYLOAD_MASK = 0x7f;
    private static final int VARINT_CONTINUATION_MASK = 0x80;
    /**
     * Held as int so it can be passed straight to String.indexOf.
     */
    private static final int PROPERTY_START = '[';
    private static final int PROPERTY_END = ']';
    private static final String PROPERTY_SEPARATOR = ",";
    private static final String PROPERTY_ASSIGN = "=";
    private static final String KEY_REGIONS = "Regions";
    private static final String KEY_POSITION = "Position";
    private static final String KEY_SIZE = "Size";
    private static final String KEY_BLOCK_STATE_PALETTE = "BlockStatePalette";
    private static final String KEY_BLOCK_STATES = "BlockStates";
    private static final String KEY_METADATA = "Metadata";
    private static final String KEY_NAME = "Name";
    private static final String KEY_PROPERTIES = "Properties";
    private static final String KEY_SCHEMATIC = "Schematic";
    private static final String KEY_BLOCKS = "Blocks";
    private static final String KEY_PALETTE = "Palette";
    private static final String KEY_PALETTE_LOWER = "palette";
    private static final String KEY_PALETTES_LOWER = "palettes";
    private static final String KEY_BLOCKS_LOWER = "blocks";
    private static final String KEY_SIZE_LOWER = "size";
    private static final String KEY_POS_LOWER = "pos";
    private static final String KEY_STATE_LOWER = "state";
    private static final String KEY_DATA = "Data";
    private static final String KEY_BLOCK_DATA = "BlockData";
    private static final String KEY_WIDTH = "Width";
    private static final String KEY_HEIGHT = "Height";
    private static final String KEY_LENGTH = "Length";
    private static final String AXIS_X = "x";
    private static final String AXIS_Y = "y";
    private static final String AXIS_Z = "z";
    private static final String ERROR_UNKNOWN_FORMAT = "Unsupported schematic format: ";
    private static final String ERROR_EMPTY = "Schematic contains no blocks: ";
    private static final String ERROR_TOO_LARGE = "Schematic is too large: ";
    private static final String ERROR_MALFORMED = "Malformed schematic: ";

    private SchematicReader() {
    }

    /**
     * Creates the folder on first use and ignores the mkdirs result; if creation fails, listFiles
     * returns null and list handles that case.
     */
    public static File directory() {
        File folder = new File(Evolution.DIRECTORY, DIRECTORY_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Returns only regular files with a supported extension, sorted case-insensitively; if the
     * directory cannot be listed, the result is an empty immutable list.
     */
    public static List<String> list() {
        File[] files = directory().listFiles();
        if (files == null) {
            return List.of();
        }

        List<String> names = new ArrayList<>(files.length);
        for (File file : files) {
            if (file.isFile() && isSupported(file.getName())) {
                names.add(file.getName());
            }
        }

        names.sort(String::compareToIgnoreCase);
        return names;
    }

    public static boolean isSupported(String filename) {
        // Locale.ROOT keeps lowercasing independent of the user's locale, so "HOUSE.SCHEM" matches
        // as well.
        String name = filename.toLowerCase(Locale.ROOT);
        return name.endsWith(LITEMATIC_EXTENSION)
                || name.endsWith(SPONGE_EXTENSION)
                || name.endsWith(STRUCTURE_EXTENSION);
    }

    /**
     * The filename is resolved inside directory(); a missing file is reported with the
     * unsupported-format message. A parse that yields no non-air cells is rejected at the end.
     */
    public static Schematic load(String filename) throws IOException {
        File file = new File(directory(), filename);
        if (!file.isFile()) {
            throw new IOException(ERROR_UNKNOWN_FORMAT + filename);
        }

        CompoundTag root = read(file);
        // The lowercased copy is used only for matching the extension; the label keeps the file's
        // original casing.
        String name = filename.toLowerCase(Locale.ROOT);
        String label = stripExtension(filename);

        Schematic schematic;

        if (name.endsWith(LITEMATIC_EXTENSION)) {
            schematic = readLitematic(label, root);
        } else if (name.endsWith(SPONGE_EXTENSION)) {
            schematic = readSponge(label, root);
        } else if (name.endsWith(STRUCTURE_EXTENSION)) {
            schematic = readStructure(label, root);
        } else {
            throw new IOException(ERROR_UNKNOWN_FORMAT + filename);
        }

        if (schematic.getBlockCount() == 0) {
            throw new IOException(ERROR_EMPTY + filename);
        }

        return schematic;
    }

    private static String stripExtension(String filename) {
        // dot <= 0 keeps names such as ".nbt" whole; "house.v2.schem" becomes "house.v2".
        int dot = filename.lastIndexOf('.');
        return dot <= 0 ? filename : filename.substring(0, dot);
    }

    private static CompoundTag read(File file) throws IOException {
        // The whole file is read into memory and NBT size is not limited here; the only size limit
        // comes later from allocate.
        byte[] data = Files.readAllBytes(file.toPath());
        // Files starting with the gzip magic bytes are compressed NBT
        if (data.length > 1
                && (data[0] & 0xff) == GZIP_FIRST_BYTE
                && (data[1] & 0xff) == GZIP_SECOND_BYTE) {
            return NbtIo.readCompressed(new ByteArrayInputStream(data), NbtAccounter.unlimitedHeap());
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            return NbtIo.read(input, NbtAccounter.unlimitedHeap());
        }
    }

    /**
     * Counts palette entries whose block name could not be resolved, not placed blocks; example
     * keeps the first such name so it can be reported.
     */
    private static final class PaletteReport {
        private int unknown;
        private String example = "";

        private void record(String name) {
            unknown++;
            if (example.isEmpty()) {
                example = name;
            }
        }
    }

    private static Schematic readLitematic(String name, CompoundTag root) throws IOException {
        // A missing Regions compound is malformed; a present but empty one counts as an empty
        // schematic.
        CompoundTag regions = root.getCompound(KEY_REGIONS).orElseThrow(() -> new IOException(ERROR_MALFORMED + name));
        if (regions.keySet().isEmpty()) {
            throw new IOException(ERROR_EMPTY + name);
        }

        // Sentinel extremes let the first non-empty axis of any region set the bounds.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // First pass: bounding box of all regions (negative sizes extend backwards from the position)
        for (String regionName : regions.keySet()) {
            CompoundTag region = regions.getCompoundOrEmpty(regionName);
            int[] position = readVector(region.getCompoundOrEmpty(KEY_POSITION));
            int[] size = readVector(region.getCompoundOrEmpty(KEY_SIZE));

            for (int axis = 0; axis < 3; axis++) {
                int length = Math.abs(size[axis]);
                if (length == 0) {
                    continue;
                }

                // A negative size extends backwards from the position: position 5 with size -3
                // gives start 3 and end 5.
                int start = size[axis] < 0 ? position[axis] + size[axis] + 1 : position[axis];
                int end = start + length - 1;
                switch (axis) {
                    case 0 -> {
                        minX = Math.min(minX, start);
                        maxX = Math.max(maxX, end);
                    }
                    case 1 -> {
                        minY = Math.min(minY, start);
                        maxY = Math.max(maxY, end);
                    }
                    default -> {
                        minZ = Math.min(minZ, start);
                        maxZ = Math.max(maxZ, end);
                    }
                }
            }
        }

        // Still inverted only if every region had a zero length on some axis.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IOException(ERROR_EMPTY + name);
        }

        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        int length = maxZ - minZ + 1;
        // Allocation happens before any palette or block work, so an oversized union of regions
        // fails early.
        int[] blocks = allocate(name, width, height, length);

        List<BlockState> palette = new ArrayList<>();
        // Reserving air as index 0 makes the zero-filled grid read as air and lets the copy loop
        // skip id 0.
        palette.add(Blocks.AIR.defaultBlockState());
        PaletteReport report = new PaletteReport();

        // Second pass: copies each region into the shared grid at its offset from the union's
        // minimum corner.
        for (String regionName : regions.keySet()) {
            CompoundTag region = regions.getCompoundOrEmpty(regionName);
            int[] position = readVector(region.getCompoundOrEmpty(KEY_POSITION));
            int[] size = readVector(region.getCompoundOrEmpty(KEY_SIZE));

            int sizeX = Math.abs(size[0]);
            int sizeY = Math.abs(size[1]);
            int sizeZ = Math.abs(size[2]);

            if (sizeX == 0 || sizeY == 0 || sizeZ == 0) {
                continue;
            }

            int originX = size[0] < 0 ? position[0] + size[0] + 1 : position[0];
            int originY = size[1] < 0 ? position[1] + size[1] + 1 : position[1];
            int originZ = size[2] < 0 ? position[2] + size[2] + 1 : position[2];

            // Region-local palette indexes are translated to global ones; the same state in two
            // regions shares one global index through intern.
            ListTag localPalette = region.getListOrEmpty(KEY_BLOCK_STATE_PALETTE);
            int[] localIds = new int[localPalette.size()];
            for (int index = 0; index < localPalette.size(); index++) {
                BlockState state = parseState(localPalette.getCompoundOrEmpty(index), report);
                localIds[index] = intern(palette, state);
            }

            long[] data = region.getLongArray(KEY_BLOCK_STATES).orElse(null);
            // A region with no packed data or an empty palette contributes nothing.
            if (data == null || localIds.length == 0) {
                continue;
            }

            // Bits per entry are ceil(log2(palette size)), with a minimum of 2: 5 entries give 32
            // - numberOfLeadingZeros(4) = 3 bits, and 1 entry gives 0 raised to 2.
            int bits = Math.max(MIN_PALETTE_BITS, 32 - Integer.numberOfLeadingZeros(localIds.length - 1));
            long mask = (1L << bits) - 1L;

            for (int y = 0; y < sizeY; y++) {
                for (int z = 0; z < sizeZ; z++) {
                    for (int x = 0; x < sizeX; x++) {
                        // Packed order runs x fastest, then z, then y; the long arithmetic keeps
                        // the index from overflowing before it is multiplied by bits.
                        long index = ((long) y * sizeZ + z) * sizeX + x;
                        int local = (int) readPacked(data, index, bits, mask);
                        // Indexes beyond the local palette are dropped, so stray bit patterns
                        // never reach localIds.
                        if (local < 0 || local >= localIds.length) {
                            continue;
                        }

                        int id = localIds[local];
                        // Air is not written, so where regions overlap, a later region's air never
                        // erases blocks placed by an earlier one.
                        if (id == 0) {
                            continue;
                        }

                        int targetX = originX - minX + x;
                        int targetY = originY - minY + y;
                        int targetZ = originZ - minZ + z;
                        blocks[(targetY * length + targetZ) * width + targetX] = id;
                    }
                }
            }
        }

        return new Schematic(name, width, height, length,
                palette.toArray(BlockState[]::new), blocks, report.unknown, report.example);
    }

    private static Schematic readSponge(String name, CompoundTag root) throws IOException {
        // Accepts data wrapped in a Schematic compound or placed at the root, with blocks either
        // in a Blocks sub-compound or directly beside the dimensions, stored as Data or BlockData.
        CompoundTag schematic = root.getCompound(KEY_SCHEMATIC).orElse(root);
        int width = schematic.getInt(KEY_WIDTH).orElse(0);
        int height = schematic.getInt(KEY_HEIGHT).orElse(0);
        int length = schematic.getInt(KEY_LENGTH).orElse(0);
        CompoundTag blocks = schematic.getCompound(KEY_BLOCKS).orElse(schematic);
        CompoundTag paletteTag = blocks.getCompound(KEY_PALETTE)
                .orElseThrow(() -> new IOException(ERROR_MALFORMED + name));
        byte[] data = blocks.getByteArray(KEY_DATA)
                .or(() -> blocks.getByteArray(KEY_BLOCK_DATA))
                .orElseThrow(() -> new IOException(ERROR_MALFORMED + name));

        // Dimensions are checked only after the palette and data tags are found, so a missing
        // palette reports as malformed even when the size is also bad.
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException(ERROR_MALFORMED + name);
        }

        List<BlockState> palette = new ArrayList<>();
        palette.add(Blocks.AIR.defaultBlockState());
        PaletteReport report = new PaletteReport();
        // Maps the file's numeric palette ids to global indexes; entries with a missing or
        // negative id are skipped, and cells that use them stay air.
        Map<Integer, Integer> remap = new HashMap<>();
        for (String key : paletteTag.keySet()) {
            int id = paletteTag.getInt(key).orElse(-1);
            if (id < 0) {
                continue;
            }
            remap.put(id, intern(palette, parseState(key, report)));
        }

        int[] blocks3d = allocate(name, width, height, length);

        int cursor = 0;
        // Safe as an int because allocate has already limited the product to MAX_VOLUME.
        int volume = width * height * length;

        // Stops when the data runs out; any remaining cells keep air.
        for (int index = 0; index < volume && cursor < data.length; index++) {
            int value = 0;
            int shift = 0;

            // Block data is a sequence of varints, one per block
            while (cursor < data.length) {
                byte current = data[cursor++];
                // Each byte adds 7 payload bits, low bits first: bytes 0xAC 0x02 give 0x2C | (2 <<
                // 7) = 44 + 256 = 300.
                value |= (current & VARINT_PAYLOAD_MASK) << shift;
                if ((current & VARINT_CONTINUATION_MASK) == 0) {
                    break;
                }
                shift += VARINT_PAYLOAD_BITS;
            }

            // An overlong varint can shift bits into the sign bit, giving a negative value that is
            // treated as unmapped.
            Integer mapped = value < 0 ? null : remap.get(value);
            if (mapped == null) {
                continue;
            }

            // The sequence index is used directly as the grid index because the data runs x
            // fastest, then z, then y, matching the grid layout.
            blocks3d[index] = mapped;
        }

        return new Schematic(name, width, height, length,
                palette.toArray(BlockState[]::new), blocks3d, report.unknown, report.example);
    }

    private static Schematic readStructure(String name, CompoundTag root) throws IOException {
        // The structure format stores a sparse list of positioned blocks rather than a full
        // volume.
        ListTag size = root.getList(KEY_SIZE_LOWER)
                .orElseThrow(() -> new IOException(ERROR_MALFORMED + name));

        if (size.size() < 3) {
            throw new IOException(ERROR_MALFORMED + name);
        }

        int width = size.getIntOr(0, 0);
        int height = size.getIntOr(1, 0);
        int length = size.getIntOr(2, 0);

        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException(ERROR_MALFORMED + name);
        }

        // Falls back to the first list inside palettes; if neither exists the palette is empty,
        // every block entry is dropped, and load rejects the result as empty.
        ListTag paletteList = root.getList(KEY_PALETTE_LOWER)
                .orElseGet(() -> root.getListOrEmpty(KEY_PALETTES_LOWER).getListOrEmpty(0));

        List<BlockState> palette = new ArrayList<>();
        palette.add(Blocks.AIR.defaultBlockState());
        PaletteReport report = new PaletteReport();
        // Maps each structure palette index to its global palette index.
        int[] ids = new int[paletteList.size()];

        for (int index = 0; index < paletteList.size(); index++) {
            BlockState state = parseState(paletteList.getCompoundOrEmpty(index), report);
            ids[index] = intern(palette, state);
        }

        int[] blocks3d = allocate(name, width, height, length);
        ListTag blocks = root.getListOrEmpty(KEY_BLOCKS_LOWER);

        for (int index = 0; index < blocks.size(); index++) {
            CompoundTag entry = blocks.getCompoundOrEmpty(index);
            ListTag position = entry.getListOrEmpty(KEY_POS_LOWER);
            if (position.size() < 3) {
                continue;
            }

            int x = position.getIntOr(0, -1);
            int y = position.getIntOr(1, -1);
            int z = position.getIntOr(2, -1);
            int state = entry.getInt(KEY_STATE_LOWER).orElse(-1);

            // Entries outside the declared size or pointing past the palette are skipped instead
            // of failing the whole load.
            if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length
                    || state < 0 || state >= ids.length) {
                continue;
            }

            blocks3d[(y * length + z) * width + x] = ids[state];
        }

        return new Schematic(name, width, height, length,
                palette.toArray(BlockState[]::new), blocks3d, report.unknown, report.example);
    }

    private static int[] allocate(String name, int width, int height, int length)
            throws IOException {
        // The long product avoids int overflow: 1024 × 256 × 1024 = 268,435,456 is rejected
        // correctly instead of wrapping. A zero or negative volume is also rejected, with the
        // too-large message.
        long volume = (long) width * height * length;
        if (volume <= 0L || volume > MAX_VOLUME) {
            throw new IOException(ERROR_TOO_LARGE + name);
        }

        return new int[(int) volume];
    }

    // Reads a bit-packed entry that may span two adjacent longs
    private static long readPacked(long[] words, long index, int bits, long mask) {
        // Example with bits 5 and index 12: start is bit 60, firstWord is 0, lastWord is (65 - 1)
        // >> 6 = 1 and the offset is 60, so the low 4 bits come from word 0 and the top bit from
        // word 1 shifted left by 4.
        long start = index * bits;
        int firstWord = (int) (start >> 6);
        int lastWord = (int) (((index + 1L) * bits - 1L) >> 6);
        int bitOffset = (int) (start & (LONG_BITS - 1L));

        // Out-of-range reads return 0, which the caller treats as local palette index 0.
        if (firstWord < 0 || lastWord >= words.length) {
            return 0L;
        }

        // When the entry fits in one long, a shift and mask are enough; the two-word branch relies
        // on bitOffset being non-zero, which holds whenever the words differ.
        if (firstWord == lastWord) {
            return (words[firstWord] >>> bitOffset) & mask;
        }

        return (words[firstWord] >>> bitOffset
                | words[lastWord] << (LONG_BITS - bitOffset)) & mask;
    }

    /**
     * Compares by reference and appends on a miss, so the cost is linear per lookup and indexes
     * stay stable once assigned.
     */
    private static int intern(List<BlockState> palette, BlockState state) {
        for (int index = 0; index < palette.size(); index++) {
            if (palette.get(index) == state) {
                return index;
            }
        }

        palette.add(state);
        return palette.size() - 1;
    }

    /**
     * Missing axes default to 0, so a region with no Size tag has zero length and is skipped.
     */
    private static int[] readVector(CompoundTag tag) {
        return new int[] {
                tag.getInt(AXIS_X).orElse(0),
                tag.getInt(AXIS_Y).orElse(0),
                tag.getInt(AXIS_Z).orElse(0)
        };
    }

    /**
     * Starts from the block's default state and applies only properties the block defines; unknown
     * keys and unparseable values leave the defaults in place.
     */
    private static BlockState parseState(CompoundTag tag, PaletteReport report) {
        Block block = resolveBlock(tag.getString(KEY_NAME).orElse(""), report);
        BlockState state = block.defaultBlockState();

        Optional<CompoundTag> properties = tag.getCompound(KEY_PROPERTIES);
        if (properties.isEmpty()) {
            return state;
        }

        CompoundTag propertyTag = properties.get();
        for (String key : propertyTag.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) {
                state = applyProperty(state, property, propertyTag.getString(key).orElse(""));
            }
        }

        return state;
    }

    /**
     * Parses the text form name[key=value,...]; a string without '[' is a bare block name.
     */
    private static BlockState parseState(String value, PaletteReport report) {
        int start = value.indexOf(PROPERTY_START);
        if (start < 0) {
            return resolveBlock(value, report).defaultBlockState();
        }

        Block block = resolveBlock(value.substring(0, start), report);
        BlockState state = block.defaultBlockState();
        // lastIndexOf finds the final ']'; when it is missing or comes before '[', the properties
        // are ignored and the default state is returned.
        int end = value.lastIndexOf(PROPERTY_END);
        if (end <= start) {
            return state;
        }

        for (String pair : value.substring(start + 1, end).split(PROPERTY_SEPARATOR)) {
            int separator = pair.indexOf(PROPERTY_ASSIGN);
            // Pairs with no '=' or with an empty key are skipped.
            if (separator <= 0) {
                continue;
            }

            Property<?> property = block.getStateDefinition()
                    .getProperty(pair.substring(0, separator).trim());
            if (property != null) {
                state = applyProperty(state, property, pair.substring(separator + 1).trim());
            }
        }

        return state;
    }

    /**
     * The type parameter ties the parsed value to the property so setValue type-checks; an invalid
     * value returns the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState applyProperty(BlockState state,
            Property<T> property, String value) {
        return property.getValue(value)
                .map(typed -> state.setValue(property, typed))
                .orElse(state);
    }

    /**
     * Names that are not valid identifiers or are not in the block registry are recorded in the
     * report and replaced by air, so one bad palette entry never aborts a load.
     */
    private static Block resolveBlock(String name, PaletteReport report) {
        String trimmed = name.trim();
        Identifier identifier = Identifier.tryParse(trimmed);
        if (identifier == null) {
            report.record(trimmed);
            return Blocks.AIR;
        }

        Block block = BuiltInRegistries.BLOCK.getOptional(identifier).orElse(null);
        if (block == null) {
            report.record(trimmed);
            return Blocks.AIR;
        }

        return block;
    }
}
