package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import evo.systems.schematic.Schematic;
import evo.systems.schematic.SchematicDiff;
import evo.systems.schematic.SchematicPlacement;
import evo.systems.schematic.SchematicReader;
import evo.systems.schematic.SchematicScanner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

import org.junit.jupiter.api.Test;

/** A Sponge schematic on disk is read into a palette grid, placed, and compared with the world. */
class SchematicReaderTest {

    @Test
    void readsPlacesAndDiffsASpongeSchematic() throws IOException {
        // 3 x 1 x 1: stone, cobblestone, an unknown block (read as air).
        writeSponge("wall.schem", new byte[] {1, 2, 3});
        Schematic schematic = SchematicReader.load("wall.schem");
        assertEquals(3, schematic.getSizeX());
        assertEquals(2, schematic.getBlockCount());
        assertEquals(1, schematic.getUnknownStates());
        assertEquals(Blocks.STONE.defaultBlockState(), schematic.state(0, 0, 0));

        ClientLevel level = new ClientLevel();
        BlockPos origin = new BlockPos(10, 64, 10);
        level.setBlock(origin, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(origin.offset(1, 0, 0), Blocks.DIRT.defaultBlockState(), 3);
        level.setBlock(origin.offset(2, 0, 0), Blocks.GLASS.defaultBlockState(), 3);
        SchematicPlacement placement = new SchematicPlacement(schematic, origin, Rotation.NONE, Mirror.NONE);
        SchematicDiff diff = new SchematicScanner().scan(level, origin, placement, 8, 1000, false, true);

        assertEquals(1, diff.getMatchedCount());
        assertEquals(1, diff.getWrongCount());
        assertEquals(1, diff.getExtraCount());
        assertEquals(0, diff.getMissingCount());
    }

    @Test
    void rejectsMissingAndEmptyFiles() throws IOException {
        assertThrows(IOException.class, () -> SchematicReader.load("absent.schem"));
        writeSponge("empty.schem", new byte[] {0, 0, 0});
        IOException empty = assertThrows(IOException.class, () -> SchematicReader.load("empty.schem"));
        assertTrue(empty.getMessage().contains("no blocks"));
    }

    /** Gzipped NBT: Schematic{Width 3, Height 1, Length 1, Palette{air 0, stone 1, cobblestone 2, mystery 3}, BlockData}. */
    private static void writeSponge(String name, byte[] cells) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(10);
            out.writeUTF("Schematic");
            shortTag(out, "Width", 3);
            shortTag(out, "Height", 1);
            shortTag(out, "Length", 1);
            out.writeByte(10);
            out.writeUTF("Palette");
            intTag(out, "minecraft:air", 0);
            intTag(out, "minecraft:stone", 1);
            intTag(out, "minecraft:cobblestone", 2);
            intTag(out, "minecraft:mystery_block", 3);
            out.writeByte(0);
            out.writeByte(7);
            out.writeUTF("BlockData");
            out.writeInt(cells.length);
            out.write(cells);
            out.writeByte(0);
            out.writeByte(0);
        }
        File file = new File(SchematicReader.directory(), name);
        try (GZIPOutputStream gzip = new GZIPOutputStream(new FileOutputStream(file))) {
            gzip.write(bytes.toByteArray());
        }
    }

    private static void shortTag(DataOutputStream out, String name, int value) throws IOException {
        out.writeByte(2);
        out.writeUTF(name);
        out.writeShort(value);
    }

    private static void intTag(DataOutputStream out, String name, int value) throws IOException {
        out.writeByte(3);
        out.writeUTF(name);
        out.writeInt(value);
    }
}
