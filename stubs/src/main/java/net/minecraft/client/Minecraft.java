// Stand-in for the host's net.minecraft.client.Minecraft: only what the mod calls (see README).
package net.minecraft.client;

public class Minecraft {
    /** The entity the camera follows; the local player unless the stand-in host sets another. */
    public net.minecraft.world.entity.Entity cameraEntity;

    public net.minecraft.world.entity.Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    /** Whether the game window has focus; the stand-in host's window always has. */
    public boolean isWindowActive() {
        return true;
    }

    public final net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public final net.minecraft.client.gui.components.debug.DebugScreenEntryList debugEntries = new net.minecraft.client.gui.components.debug.DebugScreenEntryList();

    /** Leaves the current world. */
    public void disconnectWithProgressScreen() {
        if (connection != null) {
            net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        }
        level = null;
        player = null;
        connection = null;
        currentServer = null;
    }

    private final net.minecraft.server.packs.resources.ResourceManager resourceManager = new net.minecraft.server.packs.resources.ResourceManager();

    /** The client's resources: the stand-in reads them from the class path. */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return resourceManager;
    }

    private final net.minecraft.client.gui.screens.social.PlayerSocialManager playerSocialManager =
            new net.minecraft.client.gui.screens.social.PlayerSocialManager(this, com.mojang.authlib.minecraft.UserApiService.OFFLINE, null, null);

    /** The signed-in account's services; the stand-in starts offline, with none. An account switch replaces them. */
    private net.minecraft.server.Services services;
    private java.util.concurrent.CompletableFuture<com.mojang.authlib.yggdrasil.ProfileResult> profileFuture =
            java.util.concurrent.CompletableFuture.completedFuture(null);
    private com.mojang.authlib.minecraft.UserApiService userApiService = com.mojang.authlib.minecraft.UserApiService.OFFLINE;
    private java.util.concurrent.CompletableFuture<com.mojang.authlib.minecraft.UserApiService.UserProperties> userPropertiesFuture =
            java.util.concurrent.CompletableFuture.completedFuture(com.mojang.authlib.minecraft.UserApiService.OFFLINE_PROPERTIES);
    private net.minecraft.client.telemetry.ClientTelemetryManager telemetryManager;
    private net.minecraft.client.multiplayer.ProfileKeyPairManager profileKeyPairManager;
    private net.minecraft.client.multiplayer.chat.report.ReportingContext reportingContext;
    public net.minecraft.client.gui.screens.social.PlayerSocialManager getPlayerSocialManager() {
        return playerSocialManager;
    }

    /** Whether a singleplayer game is paused; the stand-in host sets it. */
    public boolean paused;

    public boolean isPaused() {
        return paused;
    }

    /** The thread that first touched the client; the stand-in host runs its client loop there. */
    private final Thread clientThread = Thread.currentThread();

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** Owns the main render target, the camera and the per-frame render state. */
    public final net.minecraft.client.renderer.GameRenderer gameRenderer = new net.minecraft.client.renderer.GameRenderer();

    public final Options options = new Options();

    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();

    public net.minecraft.client.color.block.BlockColors getBlockColors() {
        return blockColors;
    }

    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();

    public net.minecraft.client.resources.model.ModelManager getModelManager() {
        return modelManager;
    }

    /** Frames per second the stand-in host reports. */
    public int fps;

    public int getFps() {
        return fps;
    }

    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();

    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    private final DeltaTracker deltaTracker = new DeltaTracker();

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** What the crosshair points at; null when nothing was picked. */
    public net.minecraft.world.phys.HitResult hitResult;
    /** The entity under the crosshair, or null. */
    public net.minecraft.world.entity.Entity crosshairPickEntity;

    public java.net.Proxy getProxy() {
        return java.net.Proxy.NO_PROXY;
    }

    public void updateTitle() {
    }

    public void setScreenAndShow(net.minecraft.client.gui.screens.Screen screen) {
        gui.setScreen(screen);
    }

    private net.minecraft.client.gui.screens.Overlay overlay;

    /** The overlay over the screen, such as the loading overlay while the resources reload; null when none is shown. */
    public net.minecraft.client.gui.screens.Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(net.minecraft.client.gui.screens.Overlay overlay) {
        this.overlay = overlay;
    }

    /**
     * The host's start once the entrypoints have run, as vanilla's constructor ends it: the client's resources reload
     * under the loading overlay (the sound manager prepares off the client thread and applies on it, then Fabric's
     * reload listeners run), and the title screen opens once they have loaded.
     */
    public void start() {
        java.util.concurrent.CompletableFuture<Void> reload = soundManager.reload(resourceManager, java.util.concurrent.ForkJoinPool.commonPool(), this::execute)
                .thenRunAsync(() -> net.fabricmc.fabric.api.resource.ResourceManagerHelper.get(net.minecraft.server.packs.PackType.CLIENT_RESOURCES)
                        .reload(resourceManager), this::execute);
        setOverlay(new net.minecraft.client.gui.screens.LoadingOverlay(this, () -> reload, error -> {
            error.ifPresent(Throwable::printStackTrace);
            gui.setScreen(new net.minecraft.client.gui.screens.TitleScreen());
        }));
    }

    public final net.minecraft.client.gui.Font font = new net.minecraft.client.gui.Font();

    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final MouseHandler mouseHandler = new MouseHandler();

    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    public final net.minecraft.client.gui.Gui gui = new net.minecraft.client.gui.Gui();

    /** The integrated server of a singleplayer world; null otherwise. */
    public net.minecraft.client.server.IntegratedServer singleplayerServer;

    public net.minecraft.client.server.IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** The signed-in account; the stand-in host may replace it. */
    public net.minecraft.client.User user = new net.minecraft.client.User("Player", null);

    public net.minecraft.client.User getUser() {
        return user;
    }

    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();

    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() {
        return textureManager;
    }

    private final java.util.concurrent.ConcurrentLinkedQueue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** Queues a task for the client thread; the stand-in host drains the queue with runTasks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One client tick, in the host's order: the HUD's, the open screen's or else the game's key mappings, the level
     * renderer's and the local player's (unless paused), then the end-of-tick callbacks.
     */
    public void tick() {
        gui.hud.tick();
        if (gui.screen() != null) gui.screen().tick();
        else if (level != null && player != null) handleKeybinds();
        if (level != null && !paused) levelRenderer.tick(gameRenderer.mainCamera());
        if (level != null && player != null && !paused) player.tick();
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Runs every queued task; the stand-in host calls it once per frame on its client thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** The local player; null when not in a world. */
    public net.minecraft.client.player.LocalPlayer player;
    /** The local player's game mode; null when not in a world. */
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;

    /** The world the stand-in host has joined; null on the title screen. */
    public net.minecraft.client.multiplayer.ClientLevel level;

    private final net.minecraft.client.sounds.SoundManager soundManager = new net.minecraft.client.sounds.SoundManager();

    public net.minecraft.client.sounds.SoundManager getSoundManager() {
        return soundManager;
    }

    /** The connection to the server the stand-in host has joined; null when not in a world. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection;

    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() {
        return connection;
    }

    /** The server entry the stand-in host says it is connected to; null when not on a server. */
    public net.minecraft.client.multiplayer.ServerData currentServer;

    public net.minecraft.client.multiplayer.ServerData getCurrentServer() {
        return currentServer;
    }

    /** Playing a world of this client's own integrated server. */
    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    public boolean hasSingleplayerServer() {
        return false;
    }

    /**
     * Each click of the attack key attacks, each of the use key uses, and while the attack key is held breaking goes on;
     * an item in use is let go once the use key is up.
     */
    private void handleKeybinds() {
        if (player.isUsingItem() && !options.keyUse.isDown()) gameMode.releaseUsingItem(player);
        while (options.keyAttack.consumeClick()) startAttack();
        while (options.keyUse.consumeClick()) startUseItem();
        continueAttack(options.keyAttack.isDown());
    }

    /** The attack key's press: the stand-in picks nothing under the crosshair, so it is a swing of the main hand at the air. */
    private boolean startAttack() {
        player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        return false;
    }

    /** The use key's press: with nothing picked under the crosshair, the first hand holding an item uses it. */
    private void startUseItem() {
        for (net.minecraft.world.InteractionHand hand : net.minecraft.world.InteractionHand.values()) {
            if (!player.getItemInHand(hand).isEmpty()) {
                gameMode.useItem(player, hand);
                return;
            }
        }
    }

    /** Each tick the attack key is held: goes on breaking the targeted block; the stand-in breaks none. */
    private void continueAttack(boolean leftClick) {
    }

    private static final Minecraft INSTANCE = new Minecraft();

    public final java.io.File gameDirectory = net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().toFile();

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
