/*
 * Holds the client's single shared instance, which owns the long-lived managers and, in init,
 * builds them and hooks them into Fabric events. init installs logging and a shutdown hook,
 * constructs the managers, then registers resource-reload, connection, tooltip and level-render
 * callbacks so that shaders, per-world stores and render modules run at fixed points of every
 * frame. shutdown runs on the hook thread when the JVM exits and saves friend, staff and config
 * data, remembers the theme accent for the splash screen and stops the presence client. id builds
 * identifiers in the mod's lowercase namespace.
 */
package evo;

import by.evo.annotations.Duplicate;
import by.evo.annotations.Main;
import by.evo.annotations.vmprotect.VMProtect;
import by.evo.annotations.vmprotect.VMProtectType;

import evo.render.CustomFog;
import evo.render.HudRenderPass;
import evo.render.Render3D;
import evo.render.post.GodRays;
import evo.render.post.MotionBlur;
import evo.render.shader.ShaderProgram;
import evo.render.shader.ShapeRenderer;
import evo.render.shader.WorldShaderTarget;
import evo.render.sky.CustomSky;
import evo.systems.base.animations.BlockAnimationManager;
import evo.systems.base.comand.CommandManager;
import evo.systems.base.config.ConfigManager;
import evo.systems.base.discord.DiscordRpcClient;
import evo.systems.base.filemanager.FriendManager;
import evo.systems.base.filemanager.StaffManager;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.base.modules.ModuleManager;
import evo.systems.base.modules.impl.builders.SchematicsModule;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.base.modules.impl.combat.HitBoxModule;
import evo.systems.base.modules.impl.combat.ParticlesModule;
import evo.systems.base.modules.impl.combat.PredictionsModule;
import evo.systems.base.modules.impl.misc.FTHelperModule;
import evo.systems.base.modules.impl.misc.StorageTrackerModule;
import evo.systems.base.modules.impl.misc.TrainerModule;
import evo.systems.base.modules.impl.render.BetterRainModule;
import evo.systems.base.modules.impl.render.BlizzardModule;
import evo.systems.base.modules.impl.render.BlockOverlayModule;
import evo.systems.base.modules.impl.render.ChamsModule;
import evo.systems.base.modules.impl.render.DeathEffectsModule;
import evo.systems.base.modules.impl.render.ElytraTrailsModule;
import evo.systems.base.modules.impl.render.FireFlyModule;
import evo.systems.base.modules.impl.render.FoodInfoModule;
import evo.systems.base.modules.impl.render.JumpCirclesModule;
import evo.systems.base.modules.impl.render.ProjectileTrailsModule;
import evo.systems.base.modules.impl.render.TargetESPModule;
import evo.systems.base.modules.impl.render.TrailsModule;
import evo.systems.base.notify.NotificationManager;
import evo.systems.base.rotation.RotationManager;
import evo.systems.base.sound.SoundPlayer;
import evo.systems.base.sound.SoundRole;
import evo.systems.base.theme.ThemeManager;
import evo.systems.base.training.DeepLearningManager;
import evo.systems.base.training.DummyPlayerManager;
import evo.systems.client.SplashPalette;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.cosmetic.cape.CapeRenderer;
import evo.systems.graffiti.GraffitiRenderer;
import evo.systems.graffiti.GraffitiStore;
import evo.systems.pat.PatRenderer;
import evo.systems.photo.PhotoCapture;
import evo.systems.photo.PhotoFrameRenderer;
import evo.systems.photo.PhotoFrameStore;
import evo.systems.photo.TripodRenderer;
import evo.systems.photo.TripodStore;
import evo.systems.waypoint.WaypointStore;
import evo.util.ScriptRunner;
import evo.util.ServerInfo;
import evo.util.ServerLobbyHandler;

import java.io.File;
import java.util.List;

import lombok.Getter;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

@Main
@Getter
public enum Evolution {

    /**
     * The one enum constant; getInstance returns it, so every caller shares the same managers.
     */
    INSTANCE;
    /**
     * Display constants; NAME also gives the mod namespace and the data folder name.
     */
    public static final String NAME = "Evolution";
    public static final String VER = "2.0";
    public static final String TYPE = "DEV";

    /**
     * Name given to the shutdown hook thread so it can be told apart from other threads.
     */
    private static final String SHUTDOWN_THREAD = "evo-shutdown";
    /**
     * Labels handed to EvoLog.run, one for each shutdown step, together with a log category.
     */
    private static final String SAVE_FRIENDS_ACTION = "save friends on shutdown";
    private static final String SAVE_STAFF_ACTION = "save staff on shutdown";
    private static final String SAVE_CONFIG_ACTION = "save config on shutdown";
    private static final String STOP_PRESENCE_ACTION = "stop discord presence on shutdown";
    private static final String SAVE_SPLASH_PALETTE_ACTION = "save splash palette on shutdown";

    /**
     * Identifier namespaces must be lowercase, so "Evolution" becomes "evolution" here.
     */
    private static final String MOD_ID = NAME.toLowerCase();
    /**
     * Resolved while the enum class initializes, from the client's game directory, so the
     * Minecraft instance has to exist before Evolution is first touched; the folder is
     * gameDirectory/Evolution.
     */
    public static final File DIRECTORY = new File(Minecraft.getInstance().gameDirectory, NAME);
    /**
     * Every field below stays null until init assigns it, so a getter called before init returns
     * null.
     */
    private ModuleManager moduleManager;
    private ThemeManager themeManager;
    private ClickGuiScreen menuScreen;
    /**
     * Field names differ from their types: scriptManager holds a ScriptRunner, serverHandler a
     * ServerInfo, rctRepository a ServerLobbyHandler and soundManager a SoundPlayer.
     */
    private ScriptRunner scriptManager;
    private ServerInfo serverHandler;
    private FriendManager friendManager;
    private StaffManager staffManager;

    private DeepLearningManager deepLearningManager;

    private RotationManager rotationManager;
    private NotificationManager notifyManager;
    private CommandManager commandManager;
    private ConfigManager configManager;
    private ServerLobbyHandler rctRepository;
    private SoundPlayer soundManager;

    /**
     * Called once from EvolutionClient.onInitializeClient, after that class's services. A second
     * call would register every callback below again and add a second shutdown hook.
     */
    @VMProtect(type = VMProtectType.ULTRA)
    @Duplicate
    public void init() {
        EvoLog.install();
        // The hook calls shutdown through getInstance, which is this same constant, when the JVM
        // exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> getInstance().shutdown(), SHUTDOWN_THREAD));

        friendManager = new FriendManager();
        staffManager = new StaffManager();
        // NotificationManager is taken as a shared instance rather than constructed here.
        notifyManager = NotificationManager.getInstance();
        soundManager = new SoundPlayer();
        serverHandler = new ServerInfo();
        rctRepository = new ServerLobbyHandler();
        themeManager = new ThemeManager();
        moduleManager = new ModuleManager();
        deepLearningManager = new DeepLearningManager();
        rotationManager = new RotationManager();
        commandManager = new CommandManager();
        scriptManager = new ScriptRunner();
        menuScreen = new ClickGuiScreen();
        configManager = new ConfigManager();
        // ClickGuiScreen is constructed before ConfigManager, but its initialize runs only after
        // every field above has been assigned.
        menuScreen.initialize();


        // Runs on each client resource reload, under the id evolution:after_shader_load; shader
        // programs load first and the HUD pass is marked ready only after that call returns.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                return id("after_shader_load");
            }

            @Override
            public void onResourceManagerReload(ResourceManager resourceManager) {
                ShaderProgram.loadAndSetupPrograms();
                HudRenderPass.markResourcesReady();
            }
        });

        // Plays the world-join sound on each connection to a server or world.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            soundManager.play(SoundRole.WORLD_JOIN);
        });

        // graffiti is per-world: load on join, drop on leave.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                GraffitiStore.getInstance().openWorld(GraffitiStore.currentWorldKey()));
        // Every JOIN here computes its key with GraffitiStore.currentWorldKey, so graffiti,
        // waypoints, tripods and photo frames all open under the same key for a given world, and
        // each DISCONNECT closes its own store.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                GraffitiStore.getInstance().closeWorld());
        // waypoints share the same per-world model: load on join, drop on leave.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                WaypointStore.getInstance().openWorld(GraffitiStore.currentWorldKey()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                WaypointStore.getInstance().closeWorld());
        // tripods follow the same per-world lifecycle: load on join, drop on leave.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                TripodStore.getInstance().openWorld(GraffitiStore.currentWorldKey()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                TripodStore.getInstance().closeWorld());
        // photo frames follow the same per-world lifecycle: load on join, drop on leave.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                PhotoFrameStore.getInstance().openWorld(GraffitiStore.currentWorldKey()));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) ->
                PhotoFrameStore.getInstance().closeWorld());

        // food values under a food item's tooltip; appendFoodTooltip hands back a longer copy.
        ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
            // The returned list begins with the existing lines, so only the tail past lines.size()
            // is appended in place. With 3 lines and a 5-line result, subList(3, 5) adds the 2
            // food lines; an equal-length result adds nothing. The result must not be shorter than
            // lines, or subList throws.
            List<Component> withFood = FoodInfoModule.INSTANCE.appendFoodTooltip(lines, stack);
            lines.addAll(withFood.subList(lines.size(), withFood.size()));
        });

        // Shape shaders and fonts are set up once here, separately from the programs loaded on
        // each resource reload.
        ShapeRenderer.initializeShaders();
        FontRenderer.init();

        CustomFog.init();

        // the off-screen world target spans the main level pass.
        LevelRenderEvents.START_MAIN.register(context -> WorldShaderTarget.begin());
        // END_MAIN listeners run in registration order: the world target ends, then Render3D
        // captures, then Chams ends its frame, capes are discarded, a pending photo is taken and
        // motion blur runs last.
        LevelRenderEvents.END_MAIN.register(context -> WorldShaderTarget.endWorld());
        LevelRenderEvents.END_MAIN.register(Render3D::capture);

        // Chams spans one frame across four hooks: beginFrame after extraction, prepareTargets
        // after opaque terrain, composite after translucent features and endFrame at the end of
        // the main pass.
        LevelExtractionEvents.END_EXTRACTION.register(ChamsModule.INSTANCE::beginFrame);
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.register(ChamsModule.INSTANCE::prepareTargets);
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(ChamsModule.INSTANCE::composite);
        LevelRenderEvents.END_MAIN.register(ChamsModule.INSTANCE::endFrame);

        // Most modules hook COLLECT_SUBMITS through onWorldRender; those that also draw directly
        // add onWorldDraw at AFTER_TRANSLUCENT_TERRAIN.
        LevelRenderEvents.COLLECT_SUBMITS.register(HitBoxModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(HitBoxModule.INSTANCE::onWorldDraw);

        LevelRenderEvents.COLLECT_SUBMITS.register(JumpCirclesModule.INSTANCE::onWorldRender);

        LevelRenderEvents.COLLECT_SUBMITS.register(BetterRainModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(BetterRainModule.INSTANCE::onWorldDraw);

        LevelRenderEvents.COLLECT_SUBMITS.register(BlizzardModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(BlizzardModule.INSTANCE::onWorldDraw);

        LevelRenderEvents.COLLECT_SUBMITS.register(BlockOverlayModule.INSTANCE::onWorldRender);
        // Block overlay also hooks the step just before the vanilla block outline is drawn.
        LevelRenderEvents.BEFORE_BLOCK_OUTLINE.register(BlockOverlayModule.INSTANCE::onBeforeBlockOutline);

        LevelRenderEvents.COLLECT_SUBMITS.register(ShowcaseModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(BlockOverlayModule.INSTANCE::onWorldDraw);

        LevelRenderEvents.COLLECT_SUBMITS.register(ParticlesModule.INSTANCE::onWorldRender);

        LevelRenderEvents.COLLECT_SUBMITS.register(FireFlyModule.INSTANCE::onWorldRender);

        LevelRenderEvents.COLLECT_SUBMITS.register(TrailsModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(TrailsModule.INSTANCE::onWorldDraw);

        // Capes draw after translucent features, and the END_MAIN listener below discards the
        // renderer's frame state each frame.
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(CapeRenderer.getInstance()::onWorldDraw);
        LevelRenderEvents.END_MAIN.register(context -> CapeRenderer.getInstance().discard());

        LevelRenderEvents.COLLECT_SUBMITS.register(ProjectileTrailsModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(ProjectileTrailsModule.INSTANCE::onWorldDraw);

        LevelRenderEvents.COLLECT_SUBMITS.register(ElytraTrailsModule.INSTANCE::onWorldRender);
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(ElytraTrailsModule.INSTANCE::onWorldDraw);

        LevelRenderEvents.COLLECT_SUBMITS.register(DeathEffectsModule.INSTANCE::onWorldRender);
        LevelRenderEvents.COLLECT_SUBMITS.register(TargetESPModule.INSTANCE::onWorldRender);
        LevelRenderEvents.COLLECT_SUBMITS.register(StorageTrackerModule.INSTANCE::onWorldRender);
        LevelRenderEvents.COLLECT_SUBMITS.register(FTHelperModule.INSTANCE::onWorldRender);
        LevelRenderEvents.COLLECT_SUBMITS.register(PredictionsModule.INSTANCE::onWorldRender);
        LevelRenderEvents.COLLECT_SUBMITS.register(SchematicsModule.INSTANCE::onWorldRender);
        LevelRenderEvents.COLLECT_SUBMITS.register(TrainerModule.INSTANCE::onWorldRender);
        // placed blocks that are still sliding into place.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> BlockAnimationManager.submit(context.poseStack(),
                context.submitNodeCollector(), Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));

        // world-anchored spray graffiti.
        LevelRenderEvents.COLLECT_SUBMITS.register(GraffitiRenderer.getInstance()::onWorldRender);

        // Graffiti, pat, tripod and photo-frame renderers are singletons reached through
        // getInstance.
        LevelRenderEvents.COLLECT_SUBMITS.register(PatRenderer.getInstance()::onWorldRender);

        LevelRenderEvents.COLLECT_SUBMITS.register(TripodRenderer.getInstance()::onWorldRender);

        LevelRenderEvents.COLLECT_SUBMITS.register(PhotoFrameRenderer.getInstance()::onWorldRender);
        // a pending photo is taken once the level has been drawn from its viewpoint.
        LevelRenderEvents.END_MAIN.register(context -> PhotoCapture.getInstance().onLevelRendered());

        // Dummy players, sky and god rays are initialized after all render hooks are registered.
        DummyPlayerManager.getInstance().init();
        CustomSky.init();
        GodRays.init();
        // the motion blur over the finished level image.
        LevelRenderEvents.END_MAIN.register(context -> MotionBlur.render(context.levelState().cameraRenderState,
                context.levelState().cameraRenderState.projectionMatrix));
    }

    /**
     * Saves run in this order: friends, staff, config, splash accent, then presence stop. Each
     * goes through EvoLog.run with its category and action label.
     */
    public void shutdown() {
        EvoLog.run(LogCategory.SOCIAL, SAVE_FRIENDS_ACTION, () -> friendManager.save());
        EvoLog.run(LogCategory.SOCIAL, SAVE_STAFF_ACTION, () -> staffManager.save());
        EvoLog.run(LogCategory.CONFIG, SAVE_CONFIG_ACTION, () -> configManager.save());
        // Stores the accent of the currently selected theme so the splash screen can reuse it.
        EvoLog.run(LogCategory.RENDER, SAVE_SPLASH_PALETTE_ACTION,
                () -> SplashPalette.remember(themeManager.getSelectedTheme().getAccent()));
        EvoLog.run(LogCategory.SOCIAL, STOP_PRESENCE_ACTION, () -> DiscordRpcClient.getInstance().stop());
    }

    /**
     * For example, id("after_shader_load") gives evolution:after_shader_load.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    public static Evolution getInstance() {
        return INSTANCE;
    }

    /**
     * Written by hand with an upper-case RCT. Lombok generates no getter when a method with the
     * same name, ignoring case, already exists, so this is the accessor callers use.
     */
    public ServerLobbyHandler getRCTRepository() {
        return rctRepository;
    }
}
