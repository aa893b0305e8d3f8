package evo.social;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import evo.systems.social.InventoryShareService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** A shared inventory, as the server hands it back, decodes; one that inflates past the cap is refused. */
class InventoryShareTest {

    private static InventoryShareService.Snapshot decode(String json) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(raw)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Method decode = InventoryShareService.class.getDeclaredMethod("decode", String.class, long.class);
        decode.setAccessible(true);
        return (InventoryShareService.Snapshot) decode.invoke(null, Base64.getEncoder().encodeToString(raw.toByteArray()), 1L);
    }

    @Test
    void aSharedInventoryDecodesAndAnOversizedOneIsRefused() throws Exception {
        String json = "{\"v\":1,\"sel\":0,\"hp\":20,\"mx\":20,\"slots\":[{\"s\":0,\"i\":\"minecraft:diamond_sword\",\"c\":1}]}";
        assertEquals(Items.DIAMOND_SWORD, decode(json).slot(0).getItem());
        // A few kilobytes of gzip that inflate to more than 4 MiB of JSON.
        assertNull(decode(" ".repeat(4 << 20) + json));
    }
}
