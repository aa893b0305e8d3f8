// Stand-in for the host's net.minecraft.client.renderer.GlobalSettingsUniform: only what the mod calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

/** The per-frame "Globals" uniform block (screen size, glint, time, menu blur, camera); update rewrites it and binds it. */
public class GlobalSettingsUniform implements AutoCloseable {
    private static final int SIZE = 64;
    private static final float TICKS_PER_DAY = 24000f;

    private final GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Global Settings UBO", GpuBuffer.USAGE_UNIFORM, SIZE);

    public void update(int width, int height, double glintStrength, long gameTime, DeltaTracker deltaTracker, int menuBlurRadius,
                       Vec3 cameraPos, boolean useRgss) {
        ByteBuffer data = ByteBuffer.allocate(SIZE).order(ByteOrder.nativeOrder());
        float partialTick = deltaTracker == null ? 0f : deltaTracker.getGameTimeDeltaPartialTick(false);
        Std140Builder.intoBuffer(data)
                .putVec4(width, height, (float) glintStrength, (gameTime % (long) TICKS_PER_DAY + partialTick) / TICKS_PER_DAY)
                .putVec4(menuBlurRadius, useRgss ? 1f : 0f, 0f, 0f)
                .putVec4((float) cameraPos.x, (float) cameraPos.y, (float) cameraPos.z, 0f);
        data.rewind();
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(buffer.slice(), data);
        RenderSystem.setGlobalSettingsUniform(buffer);
    }

    @Override
    public void close() {
        buffer.close();
    }
}
