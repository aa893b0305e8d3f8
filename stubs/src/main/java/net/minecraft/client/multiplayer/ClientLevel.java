// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

public class ClientLevel extends net.minecraft.world.level.Level {
    /** How much the sky is darkened (0 in full daylight, up to 11 at night), as the stand-in host set it. */
    public int skyDarken;

    public int getSkyDarken() {
        return skyDarken;
    }

    /** Light at a position with the sky light reduced by skyDarken; the stand-in level is lit by the sky alone. */
    public int getRawBrightness(net.minecraft.core.BlockPos pos, int skyDarken) {
        return Math.max(0, 15 - skyDarken);
    }

    /** The client's copy of the level properties (time, weather, spawn). */
    public static class ClientLevelData {
    }

    public int getSeaLevel() {
        return 63;
    }

    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Sections asked to be rebuilt, as packed section positions; the stand-in host reads and clears it. */
    public final java.util.Set<Long> dirtySections = new java.util.HashSet<>();

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX; x <= maxX; x++)
            for (int y = minY; y <= maxY; y++)
                for (int z = minZ; z <= maxZ; z++)
                    dirtySections.add(net.minecraft.core.SectionPos.asLong(x, y, z));
    }

    /** Block entities the stand-in host placed, by packed position. */
    public final java.util.Map<Long, net.minecraft.world.level.block.entity.BlockEntity> blockEntities = new java.util.HashMap<>();

    public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Ticks the sky still flashes, as after lightning. */
    public int skyFlashTime;

    public void setSkyFlashTime(int ticks) {
        skyFlashTime = ticks;
    }

    /** Entities other than players that the stand-in host has placed in this level. */
    public final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();

    /** The players first, then the other entities. */
    public Iterable<net.minecraft.world.entity.Entity> entitiesForRendering() {
        java.util.List<net.minecraft.world.entity.Entity> all = new java.util.ArrayList<>(players);
        all.addAll(entities);
        return all;
    }

    @Override
    protected Iterable<net.minecraft.world.entity.Entity> allEntities() {
        return entitiesForRendering();
    }

    /** The player or other entity with this entity id, or null. */
    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (net.minecraft.world.entity.Entity entity : entitiesForRendering()) {
            if (entity.getId() == id) return entity;
        }
        return null;
    }

    /** The players the stand-in host has placed in this level. */
    public final java.util.List<net.minecraft.client.player.AbstractClientPlayer> players = new java.util.ArrayList<>();

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.fromRegistryOfRegistries(net.minecraft.core.registries.BuiltInRegistries.REGISTRY);
    }

    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** Adds a player to players, any other entity to entities. */
    public void addEntity(net.minecraft.world.entity.Entity entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) players.add(player);
        else entities.add(entity);
    }

    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID uuid) {
        for (net.minecraft.client.player.AbstractClientPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    /** Hands the sound at that place to the sound manager; the stand-in host has no audio output, so it is not heard. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
        net.minecraft.client.Minecraft.getInstance().getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(
                sound, source, volume, pitch, net.minecraft.util.RandomSource.create(), x, y, z));
    }

    /** Particles added to this level; the stand-in draws none and keeps their count for the stand-in host. */
    public int particleCount;

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
                            double zSpeed) {
        particleCount++;
    }

    /** Asks for the block's section to be drawn again; the stand-in host redraws every frame. */
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState,
                                 net.minecraft.world.level.block.state.BlockState newState, int flags) {
    }

    /** True when every block the box touches is air. */
    public boolean noCollision(net.minecraft.world.phys.AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (!getBlockState(new net.minecraft.core.BlockPos(x, y, z)).isAir()) return false;
        return true;
    }

    /** The stand-in level is one temperate, rainy biome. */
    private static final net.minecraft.world.level.biome.Biome BIOME =
            new net.minecraft.world.level.biome.Biome(net.minecraft.world.level.biome.Biome.Precipitation.RAIN, 0.8F);

    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        return () -> BIOME;
    }

    private final net.minecraft.world.level.CardinalLighting cardinalLighting = new net.minecraft.world.level.CardinalLighting();
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();

    public net.minecraft.world.level.CardinalLighting cardinalLighting() {
        return cardinalLighting;
    }

    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> players() {
        return players;
    }
}
