package evo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.systems.base.modules.impl.predictions.ProjectilePredictor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownExperienceBottle;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/**
 * The predicted path of a thrown item, or of one already in flight, falls under its kind's gravity
 * and lands on the block face it meets.
 */
class ProjectilePathTest {

    /** Keeps every vertex the renderer writes; the camera sits at the origin, so they are world positions. */
    private static final class Capture implements VertexConsumer {
        final List<Vector3f> points = new ArrayList<>();

        @Override public VertexConsumer addVertex(float x, float y, float z) { points.add(new Vector3f(x, y, z)); return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }

    private static Capture throwAt(ClientLevel level) {
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Thrower"));
        player.setPos(0.5, 64.0, 0.5);
        player.setYRot(-90.0F);
        player.setXRot(0.0F);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(Items.SNOWBALL));

        ProjectilePredictor predictor = new ProjectilePredictor();
        assertTrue(predictor.predictHeld(player, level, 1.0F));
        Capture capture = new Capture();
        predictor.draw(capture, new PoseStack().last(), Vec3.ZERO, false, 0.0F, 0xFFFFFF, 0xFF0000, 0x00FF00, 0.05F, false);
        return capture;
    }

    @Test
    void throwLandsOnTheFloorAheadAndStopsAtAWall() {
        ClientLevel open = new ClientLevel();
        for (int x = -2; x < 60; x++) open.setBlock(new BlockPos(x, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        Capture floor = throwAt(open);
        float farthest = (float) floor.points.stream().mapToDouble(p -> p.x).max().orElseThrow();
        // Facing east (yaw -90) the throw flies along +x and comes down onto the top of the floor.
        assertTrue(farthest > 10.0F, "landed at x=" + farthest);
        assertTrue(floor.points.stream().anyMatch(p -> Math.abs(p.y - 64.025F) < 0.01F), "marker lies on the floor's top face");

        ClientLevel walled = new ClientLevel();
        for (int y = 60; y < 70; y++) walled.setBlock(new BlockPos(4, y, 0), Blocks.STONE.defaultBlockState(), 3);
        Capture wall = throwAt(walled);
        float reach = (float) wall.points.stream().mapToDouble(p -> p.x).max().orElseThrow();
        // The marker is lifted 0.025 off the wall's west face at x=4.
        assertEquals(4.0F, reach, 0.05F);
    }

    @Test
    void aBottleInFlightFallsUnderItsOwnGravity() {
        ClientLevel level = new ClientLevel();
        for (int x = -2; x < 20; x++) level.setBlock(new BlockPos(x, 63, 0), Blocks.STONE.defaultBlockState(), 3);
        ThrownExperienceBottle bottle = new ThrownExperienceBottle(level);
        bottle.setPos(0.5, 66.0, 0.5);
        bottle.setDeltaMovement(new Vec3(0.5, 0.0, 0.0));
        ProjectilePredictor predictor = new ProjectilePredictor();
        assertEquals(1, predictor.predictFlying(level, List.of(bottle)));
        Capture capture = new Capture();
        predictor.draw(capture, new PoseStack().last(), Vec3.ZERO, false, 0.0F, 0xFFFFFF, 0xFF0000, 0x00FF00, 0.05F, true);
        // Falling 0.07 a tick, it comes down 2 blocks onto the floor at x=4.43 (at 0.03 it would
        // be x=6.29); the marker on the floor's top face is centred there.
        double[] marker = capture.points.stream().filter(p -> Math.abs(p.y - 64.025F) < 0.01F).mapToDouble(p -> p.x).toArray();
        assertEquals(4.43, (Arrays.stream(marker).min().orElseThrow() + Arrays.stream(marker).max().orElseThrow()) / 2.0, 0.05);
    }

    @Test
    void nothingIsPredictedForAnUnthrowableItemOrAnUndrawnBow() {
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, new GameProfile(UUID.randomUUID(), "Idle"));
        ProjectilePredictor predictor = new ProjectilePredictor();
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(Items.BOW));
        assertFalse(predictor.predictHeld(player, level, 1.0F));
        assertFalse(predictor.hasPaths());
    }
}
