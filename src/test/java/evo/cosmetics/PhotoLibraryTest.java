package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import evo.systems.photo.PhotoImage;
import evo.systems.photo.PhotoLibrary;
import evo.systems.photo.PhotoMeta;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** A taken photo is listed, written to disk as PNG and read back pixel for pixel; removing it deletes the file. */
class PhotoLibraryTest {

    @Test
    void photoFilesRoundTrip() throws Exception {
        PhotoLibrary library = PhotoLibrary.getInstance();
        String id = "roundtrip_" + System.nanoTime();
        PhotoMeta meta = new PhotoMeta(id, "me", "world", "minecraft:overworld", System.currentTimeMillis(), 2, 1, false);
        library.add(meta, new PhotoImage(new int[] {0xFFFF0000, 0xFF00FF00}, 2, 1));

        assertEquals(meta, library.byId(id));
        byte[] png = await(() -> library.readEncoded(id));
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF00}, PhotoImage.decode(png).argb());

        library.remove(id);
        assertNull(library.byId(id));
        await(() -> library.readEncoded(id) == null ? Boolean.TRUE : null);
    }

    /** A photo taken while the saved index is still being read stays in the library once the read is merged. */
    @Test
    void photoTakenWhileTheIndexLoadsIsKept() throws Exception {
        PhotoLibrary library = PhotoLibrary.getInstance();
        PhotoMeta meta = new PhotoMeta("early_" + System.nanoTime(), "me", "world", "minecraft:overworld", System.currentTimeMillis(), 1, 1, false);
        library.load();
        library.add(meta, new PhotoImage(new int[] {0xFFFF0000}, 1, 1));
        await(() -> library.readEncoded(meta.id())); // the index was read before this photo was written
        Minecraft.getInstance().runTasks();
        assertEquals(meta, library.byId(meta.id()));
    }

    /** Waits for the photo I/O thread, which writes and deletes in the background. */
    private static <T> T await(Supplier<T> check) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            T value = check.get();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("photo I/O did not finish");
    }
}
