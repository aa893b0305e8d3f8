package evo.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import evo.systems.showcase.StructureDetector;
import evo.systems.showcase.SubjectBounds;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The showcase finds the build in view and frames only its blocks, not the natural ground under it. */
class StructureDetectorTest {

    @Test
    void detectsTheTowerInViewAboveTheGround() {
        ClientLevel level = new ClientLevel();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 12; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // A 2 x 2 tower five blocks high, six blocks ahead of the player.
        for (int y = 64; y <= 68; y++) {
            for (int x = 0; x <= 1; x++) {
                for (int z = 6; z <= 7; z++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 3);
                }
            }
        }
        RemotePlayer viewer = new RemotePlayer(level, new GameProfile(UUID.randomUUID(), "Viewer"));
        viewer.setPos(0.5, 64, 0.5);

        SubjectBounds bounds = StructureDetector.detect(level, viewer, 16, 4096);

        assertEquals(20, bounds.blocks());
        assertEquals(1.0, bounds.centerX(), 1e-9);
        assertEquals(7.0, bounds.centerZ(), 1e-9);
        assertEquals(66.5, bounds.centerY(), 1e-9);
    }
}
