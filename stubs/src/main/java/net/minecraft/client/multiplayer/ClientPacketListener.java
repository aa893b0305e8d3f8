// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener: only what the mod calls (see README).
package net.minecraft.client.multiplayer;

/** The client's side of the game connection: what it sends goes out through the connection, what arrives comes to it. */
public class ClientPacketListener implements net.minecraft.network.protocol.game.ClientGamePacketListener {
    private final net.minecraft.network.Connection connection = new net.minecraft.network.Connection();

    public ClientPacketListener() {
        connection.setupInboundProtocol(this);
    }

    public net.minecraft.network.Connection getConnection() {
        return connection;
    }

    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        connection.send(packet);
    }

    /** The server let the player in: the client is ready to play (Fabric's join event fires here). */
    public void handleLogin() {
        net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.JOIN.invoker()
                .onPlayReady(this, null, net.minecraft.client.Minecraft.getInstance());
    }

    /** A chat line the player entered: Fabric's chat-send event may keep it, otherwise it goes to the server. */
    public void sendChat(String message) {
        if (net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) {
            send(new net.minecraft.network.protocol.game.ServerboundChatPacket(message));
        }
    }

    /** The server's player list, as the stand-in host fills it. */
    public final java.util.Map<java.util.UUID, PlayerInfo> playerInfos = new java.util.LinkedHashMap<>();

    /** The entries shown in the player list; the stand-in host lists every online player. */
    public java.util.Collection<PlayerInfo> getListedOnlinePlayers() {
        return playerInfos.values();
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return net.minecraft.core.RegistryAccess.fromRegistryOfRegistries(net.minecraft.core.registries.BuiltInRegistries.REGISTRY);
    }

    public PlayerInfo getPlayerInfo(java.util.UUID uuid) {
        return playerInfos.get(uuid);
    }

    public java.util.Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfos.values();
    }

    /** Something happened to an entity: for a totem's use (35) the totem sound plays where the entity stands. */
    @Override
    public void handleEntityEvent(net.minecraft.network.protocol.game.ClientboundEntityEventPacket packet) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.entity.Entity entity = packet.getEntity(level);
        if (entity != null && packet.getEventId() == 35) {
            level.playLocalSound(entity.getX(), entity.getY(), entity.getZ(), net.minecraft.sounds.SoundEvents.TOTEM_USE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F, false);
        }
    }

    /** An entity came into view: one of its kind is made, placed as the packet says and added to the level. */
    @Override
    public void handleAddEntity(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.entity.Entity entity = packet.getType().create(level, net.minecraft.world.entity.EntitySpawnReason.LOAD);
        if (entity != null) {
            entity.recreateFromPacket(packet);
            level.addEntity(entity);
        }
    }

    @Override
    public void handleBossUpdate(net.minecraft.network.protocol.game.ClientboundBossEventPacket packet) {
        net.minecraft.client.Minecraft.getInstance().gui.hud.getBossOverlay().update(packet);
    }

    /** An entity was hurt: it is told so, to show its hurt. */
    @Override
    public void handleDamageEvent(net.minecraft.network.protocol.game.ClientboundDamageEventPacket packet) {
        ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.world.entity.Entity entity = level.getEntity(packet.entityId());
        if (entity != null) entity.handleDamageEvent(packet.getSource(level));
    }

    /** The server forgot a chunk: the client unloads it. */
    @Override
    public void handleForgetLevelChunk(net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket packet) {
        net.minecraft.client.Minecraft.getInstance().level.getChunkSource().drop(packet.pos());
    }

    /** The open container's content as the server has it: its slots and cursor are set to it. */
    @Override
    public void handleContainerContent(net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket packet) {
        net.minecraft.world.inventory.AbstractContainerMenu menu = net.minecraft.client.Minecraft.getInstance().player.containerMenu;
        if (menu != null && packet.containerId() == menu.containerId) menu.initializeContents(packet.stateId(), packet.items(), packet.carriedItem());
    }
}
