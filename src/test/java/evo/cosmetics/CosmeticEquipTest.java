package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import evo.systems.cosmetic.AttachmentPoint;
import evo.systems.cosmetic.BackpackCatalog;
import evo.systems.cosmetic.Cosmetic;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.cosmetic.CosmeticModelLoader;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;

import org.junit.jupiter.api.Test;

/** Equipping a backpack registers its bundled model on the body; another style replaces it; unequip clears it. */
class CosmeticEquipTest {

    @Test
    void equipReplaceAndUnequipBackpack() {
        RemotePlayer player = new RemotePlayer(new ClientLevel(), new GameProfile(UUID.randomUUID(), "Wearer"));

        BackpackCatalog.applyKey("Wearer", "nike");
        List<Cosmetic> worn = CosmeticManager.getInstance().getCosmetics(player);
        assertEquals(List.of("backpack_nike"), worn.stream().map(Cosmetic::getName).toList());
        assertEquals(AttachmentPoint.BODY, worn.get(0).getAttachment());
        assertTrue(new CosmeticModelLoader().load(worn.get(0)).findPart("backpack").isPresent());

        BackpackCatalog.applyKey("Wearer", "gucci");
        assertEquals("gucci", BackpackCatalog.equippedKey("Wearer"));
        assertEquals(1, CosmeticManager.getInstance().getCosmetics(player).size());

        BackpackCatalog.unequipAll("Wearer");
        assertTrue(CosmeticManager.getInstance().getCosmetics(player).isEmpty());
    }
}
