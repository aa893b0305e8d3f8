// Stand-in for the host's net.minecraft.client.renderer.WeatherEffectRenderer: only what the stand-in host calls (see README).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Rain and snow: each frame the columns around the camera where it rains or snows are extracted and drawn as sheets;
 * each tick rain splashes on the ground near the camera, and now and then the rain is heard.
 */
public class WeatherEffectRenderer {
    private static final int RADIUS = 10;
    private static final RenderType RAIN = RenderType.create("rain", RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());
    private static final RenderType SNOW = RenderType.create("snow", RenderSetup.builder(RenderPipelines.GUI_TEXTURED).createRenderSetup());
    private int rainSoundTime;

    /** The columns within the radius of the camera where rain or snow falls, from below to above the camera, while it rains. */
    public void extractRenderState(Level level, int ticks, float partialTick, Vec3 cameraPos, WeatherRenderState state) {
        state.rainColumns.clear();
        state.snowColumns.clear();
        state.intensity = level.getRainLevel(partialTick);
        if (state.intensity <= 0.0F) return;
        state.radius = RADIUS;
        int cameraX = Mth.floor(cameraPos.x), cameraY = Mth.floor(cameraPos.y), cameraZ = Mth.floor(cameraPos.z);
        for (int z = cameraZ - RADIUS; z <= cameraZ + RADIUS; z++) {
            for (int x = cameraX - RADIUS; x <= cameraX + RADIUS; x++) {
                int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                int bottom = Math.max(cameraY - RADIUS, ground), top = Math.max(cameraY + RADIUS, ground);
                if (top == bottom) continue;
                Biome.Precipitation precipitation = getPrecipitationAt(level, new BlockPos(x, cameraY, z));
                if (precipitation == Biome.Precipitation.RAIN) state.rainColumns.add(new ColumnInstance(x, z, bottom, top));
                else if (precipitation == Biome.Precipitation.SNOW) state.snowColumns.add(new ColumnInstance(x, z, bottom, top));
            }
        }
    }

    /** Draws the rain's columns, then the snow's. */
    public void render(MultiBufferSource bufferSource, Vec3 cameraPos, WeatherRenderState state) {
        if (!state.rainColumns.isEmpty()) {
            renderInstances(bufferSource.getBuffer(RAIN), state.rainColumns, cameraPos, 1.0F, state.radius, state.intensity);
        }
        if (!state.snowColumns.isEmpty()) {
            renderInstances(bufferSource.getBuffer(SNOW), state.snowColumns, cameraPos, 0.8F, state.radius, state.intensity);
        }
    }

    /** One quad a column, across it from its bottom to its top, at its place from the camera. */
    private void renderInstances(VertexConsumer buffer, List<ColumnInstance> columns, Vec3 cameraPos, float amount, int radius, float density) {
        for (ColumnInstance column : columns) {
            float x = (float) (column.x() + 0.5 - cameraPos.x), z = (float) (column.z() + 0.5 - cameraPos.z);
            float bottom = (float) (column.bottomY() - cameraPos.y), top = (float) (column.topY() - cameraPos.y);
            int alpha = (int) (255 * amount * density);
            buffer.addVertex(x - 0.5F, top, z).setColor(255, 255, 255, alpha);
            buffer.addVertex(x + 0.5F, top, z).setColor(255, 255, 255, alpha);
            buffer.addVertex(x + 0.5F, bottom, z).setColor(255, 255, 255, alpha);
            buffer.addVertex(x - 0.5F, bottom, z).setColor(255, 255, 255, alpha);
        }
    }

    /**
     * While it rains, splashes on the top of columns near the camera where rain falls (fewer for decreased particles, none
     * for minimal), and every few ticks the rain's sound at the last of them.
     */
    public void tickRainParticles(ClientLevel level, Camera camera, int ticks, ParticleStatus particleStatus) {
        float rain = level.getRainLevel(1.0F);
        if (rain <= 0.0F) return;
        Random random = new Random(ticks * 312987231L);
        BlockPos cameraPos = BlockPos.containing(camera.position());
        BlockPos splash = null;
        int count = (int) (100.0F * rain * rain) / (particleStatus == ParticleStatus.DECREASED ? 2 : 1);
        for (int i = 0; i < count; i++) {
            int x = cameraPos.getX() + random.nextInt(21) - 10, z = cameraPos.getZ() + random.nextInt(21) - 10;
            BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
            if (getPrecipitationAt(level, top) != Biome.Precipitation.RAIN) continue;
            splash = top;
            if (particleStatus == ParticleStatus.MINIMAL) break;
            level.addParticle(ParticleTypes.RAIN, x + random.nextDouble(), top.getY(), z + random.nextDouble(), 0.0, 0.0, 0.0);
        }
        if (splash != null && random.nextInt(3) < rainSoundTime++) {
            rainSoundTime = 0;
            level.playLocalSound(splash.getX(), splash.getY(), splash.getZ(), SoundEvents.WEATHER_RAIN, SoundSource.WEATHER, 0.2F, 1.0F, false);
        }
    }

    /** What falls at the place: the biome's precipitation there (the stand-in's levels with biomes are client levels). */
    private Biome.Precipitation getPrecipitationAt(Level level, BlockPos pos) {
        ClientLevel clientLevel = (ClientLevel) level;
        return clientLevel.getBiome(pos).value().getPrecipitationAt(pos, clientLevel.getSeaLevel());
    }

    /** A column of rain or snow: its block column and its bottom and top. */
    public record ColumnInstance(int x, int z, int bottomY, int topY) {
    }
}
