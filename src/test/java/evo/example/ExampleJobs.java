package evo.example;

import static evo.example.ExampleHost.alex;
import static evo.example.ExampleHost.frame;
import static evo.example.ExampleHost.say;
import static evo.example.ExampleHost.step;

import com.google.gson.JsonObject;

import evo.Evolution;
import evo.systems.base.media.MediaService;
import evo.systems.base.media.MediaSnapshot;
import evo.systems.base.media.lyrics.LyricsResult;
import evo.systems.base.media.lyrics.LyricsService;
import evo.systems.base.media.lyrics.YandexAuth;
import evo.systems.base.modules.impl.builders.ShowcaseModule;
import evo.systems.base.modules.impl.misc.DiscordRPCModule;
import evo.systems.base.modules.impl.render.DeathEffectsModule;
import evo.systems.base.modules.impl.render.SpatialGUIModule;
import evo.systems.cosmetic.CosmeticManager;
import evo.systems.cosmetic.cape.CapeSimulation;
import evo.systems.cosmetic.cape.CapeSimulationManager;
import evo.systems.graffiti.GraffitiStore;
import evo.systems.graffiti.GraffitiTag;
import evo.systems.media.voice.VoiceTracker;
import evo.systems.media.watch.VideoPlayer;
import evo.systems.media.watch.WatchTogetherService;
import evo.systems.minigame.GameKind;
import evo.systems.minigame.GameSession;
import evo.systems.minigame.GameView;
import evo.systems.minigame.MatchmakingSession;
import evo.systems.minigame.MiniGameService;
import evo.systems.minigame.checkers.CheckersMove;
import evo.systems.minigame.checkers.CheckersView;
import evo.systems.minigame.durak.DurakCards;
import evo.systems.minigame.durak.DurakMove;
import evo.systems.minigame.durak.DurakView;
import evo.systems.pat.PatManager;
import evo.systems.photo.PhotoFrameStore;
import evo.systems.photo.PhotoGear;
import evo.systems.photo.PhotoGearState;
import evo.systems.photo.PhotoLibrary;
import evo.systems.photo.TripodStore;
import evo.systems.replay.ClipEditorScreen;
import evo.systems.replay.ClipInfo;
import evo.systems.replay.ReplayManager;
import evo.systems.report.Diagnostics;
import evo.systems.report.AttachmentPicker;
import evo.systems.report.ticket.TicketOperation;
import evo.systems.report.ticket.TicketService;
import evo.systems.schematic.SchematicManager;
import evo.systems.schematic.SchematicReader;
import evo.systems.security.SecureStrings;
import evo.systems.social.InventoryShareService;
import evo.systems.social.SocialService;
import evo.systems.showcase.ShotStyle;
import evo.systems.spatial.SpatialGuiState;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.glfw.GLFW;

import standin.media.DiscordIpcPeer;
import standin.media.MusicCatalogServer;
import standin.media.VideoHostServer;
import standin.media.VoiceChatHost;

/** The jobs of the world, media and social parts, shown by the example host while in the world. */
public final class ExampleJobs {
    private static final Minecraft MC = Minecraft.getInstance();

    private ExampleJobs() {
    }

    static void run() {
        step("ground", ExampleJobs::ground);
        step("pat", ExampleJobs::pat);
        step("graffiti", ExampleJobs::graffiti);
        step("photo", ExampleJobs::photo);
        step("spatial GUI", ExampleJobs::spatialGui);
        step("cape", ExampleJobs::cape);
        step("schematic", ExampleJobs::schematic);
        step("showcase", ExampleJobs::showcase);
        step("lyrics providers", ExampleJobs::lyrics);
        step("media backend", ExampleJobs::mediaBackend);
        step("discord", ExampleJobs::discord);
        step("replay", ExampleJobs::replay);
        step("watch together", ExampleJobs::watch);
        step("voice chat", ExampleJobs::voice);
        step("checkers", ExampleJobs::checkers);
        step("durak", ExampleJobs::durak);
        step("bug report", ExampleJobs::report);
        step("behind the licence", ExampleJobs::licensed);
    }

    /** A stone floor, a two-block wall to the west and a tower ahead, beyond Alex; Steve steps past the fake player. */
    private static void ground() {
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 12; z++) set(x, 63, z);
        set(-2, 64, 1);
        set(-2, 65, 1);
        MC.player.snapTo(0.5, 64, 1.5, 0f, 0f);
        for (int y = 64; y <= 68; y++) for (int x = 0; x <= 1; x++) for (int z = 6; z <= 7; z++) set(x, y, z);
    }

    private static void set(int x, int y, int z) {
        MC.level.setBlock(new BlockPos(x, y, z), y == 63 ? Blocks.STONE.defaultBlockState() : Blocks.OAK_PLANKS.defaultBlockState(), 3);
    }

    private static void look(float yaw, float pitch) {
        MC.player.setYRot(yaw);
        MC.player.setXRot(pitch);
    }

    private static void tick() {
        MC.tick();
    }

    /** A mouse button pressed and let go, from the window. */
    private static void click(int button) {
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_PRESS);
        MC.mouseHandler.onButton(MC.getWindow().handle(), new MouseButtonInfo(button, 0), GLFW.GLFW_RELEASE);
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++, Thread.sleep(25)) frame(0f);
        return done.getAsBoolean();
    }

    private static void type(String... lines) throws InterruptedException {
        for (String line : lines) {
            say("typed " + line);
            MC.connection.sendChat(line);
            await(() -> !SchematicManager.INSTANCE.isLoading());
            frame(0f);
        }
    }

    private static void pat() {
        look(0f, 0f);
        ExampleHost.press(GLFW.GLFW_KEY_V, GLFW.GLFW_PRESS, 0); // held on the keyboard while a tick runs
        tick();
        ExampleHost.press(GLFW.GLFW_KEY_V, GLFW.GLFW_RELEASE, 0);
        say("holding V while facing Alex pats him: " + PatManager.getInstance().isPatted(alex().getId())
                + ", squash " + PatManager.getInstance().squash(alex().getId()));
    }

    private static void graffiti() throws InterruptedException {
        look(90f, 0f);
        GraffitiStore store = GraffitiStore.getInstance();
        String world = GraffitiStore.currentWorldKey();
        store.openWorld(world); // as on joining: the host named the server after the mod opened the world's store
        ExampleHost.press(GLFW.GLFW_KEY_G, GLFW.GLFW_PRESS, 0); // held: aims, a frame finds the wall
        frame(1f);
        ExampleHost.press(GLFW.GLFW_KEY_G, GLFW.GLFW_RELEASE, 0);
        String dimension = MC.level.dimension().identifier().toString();
        GraffitiTag tag = store.at(dimension, new BlockPos(-2, 65, 1), Direction.EAST);
        say("G held and released at the west wall sprays " + (tag == null ? "nothing" : tag.key() + " on its "
                + tag.face() + " face, lasting " + (tag.expiresAt() - tag.placedAt()) / 1000 + " s"));
        if (tag == null) return;
        store.flush();
        store.openWorld("another_world");
        boolean elsewhere = store.at(dimension, tag.anchor(), tag.face()) != null;
        store.openWorld(world);
        await(() -> store.at(dimension, tag.anchor(), tag.face()) != null); // read back off-thread
        say("  another world doesn't see it: " + !elsewhere + "; back in " + world + " it's kept: "
                + (store.at(dimension, tag.anchor(), tag.face()) != null) + "; once expired it's pruned: "
                + store.prune(tag.expiresAt() + 1, MC.level, dimension).contains(tag));
        store.add(tag);
    }

    private static void photo() throws InterruptedException {
        for (int slot = 0; slot < 9; slot++) MC.player.getInventory().setItem(slot, ItemStack.EMPTY); // the gear takes empty hotbar slots
        use(PhotoGear.CAMERA, 0f, 0f); // into the viewfinder
        click(GLFW.GLFW_MOUSE_BUTTON_LEFT); // the shutter, on a 5 s self timer
        PhotoGearState gear = PhotoGearState.getInstance();
        for (int i = 0; i < 320 && gear.photoId() == null; i++, Thread.sleep(25)) {
            tick();
            frame(0f);
        }
        say("camera: right click aims, left click starts the self timer, then takes " + gear.photoId() + " into the library ("
                + PhotoLibrary.getInstance().count() + " photo)");
        String dimension = MC.level.dimension().identifier().toString();
        use(PhotoGear.PHOTO, 90f, 37f);
        say("  the photo in hand, right click on the wall hangs it: " + PhotoFrameStore.getInstance().inDimension(dimension));
        use(PhotoGear.TRIPOD, 0f, 60f);
        say("  the tripod in hand, right click on the floor sets it: " + TripodStore.getInstance().inDimension(dimension));
        look(0f, 0f);
    }

    private static void use(PhotoGear gear, float yaw, float pitch) {
        tick();
        MC.player.getInventory().setSelectedSlot(PhotoGearState.getInstance().slotOf(gear));
        look(yaw, pitch);
        tick(); // finds the face in view
        click(GLFW.GLFW_MOUSE_BUTTON_RIGHT);
    }

    private static void spatialGui() throws InterruptedException {
        InventoryScreen inventory = new InventoryScreen(MC.player);
        MC.gui.setScreen(inventory);
        tick();
        frame(0f);
        say("opening the inventory: the spatial GUI takes it over: " + SpatialGuiState.ownsScreen(inventory));
        MC.gui.setScreen(null);
        tick();
        Thread.sleep(SpatialGUIModule.INSTANCE.closeDurationMs() + 50);
        tick();
        say("  closed, it lets go after its close animation: " + !SpatialGuiState.ownsScreen(inventory));
    }

    private static void cape() {
        CosmeticManager.getInstance().setCape("Alex", Identifier.fromNamespaceAndPath("evolution", "cape/example"));
        List<String> hem = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            alex().setPos(0.5, t < 4 ? 64 : 66 - t * 0.5, 3.5);
            var cloak = alex().avatarState(); // the host's player tick moves the cloak anchor along with the body
            cloak.xCloakO = cloak.xCloak = alex().getX();
            cloak.yCloakO = cloak.yCloak = alex().getY();
            cloak.zCloakO = cloak.zCloak = alex().getZ();
            tick();
            CapeSimulation cape = CapeSimulationManager.getInstance().simulationFor(alex());
            hem.add(cape == null ? "-" : String.format("%.1f", cape.lerpY(15, 1f)));
        }
        alex().setPos(0.5, 64, 3.5);
        say("Alex's cape, hem height per tick (standing, then falling): " + hem);
        DeathEffectsModule.INSTANCE.setToggled(false); // its effects follow the wall clock, which would blur the count
        ExampleHost.drawn(); frame(1f); String worn = ExampleHost.drawn(); CosmeticManager.getInstance().setCape("Alex", null); frame(1f); say("a frame with Alex's cape: " + worn + "; without: " + ExampleHost.drawn());
        DeathEffectsModule.INSTANCE.setToggled(true);
    }

    private static void schematic() throws IOException, InterruptedException {
        writeSponge("example.schem", "minecraft:stone", "minecraft:cobblestone", "minecraft:torch");
        type(".schem load example.schem", ".schem place -3 64 3");
        MC.level.setBlock(new BlockPos(-3, 64, 3), Blocks.STONE.defaultBlockState(), 3);
        MC.level.setBlock(new BlockPos(-2, 64, 3), Blocks.DIRT.defaultBlockState(), 3);
        for (int i = 0; i < 20; i++) tick();
        say("built stone and dirt where stone and cobblestone go, then:");
        type(".schem info");
    }

    /** Writes a schematic to the Schematics folder in gzipped Sponge NBT: a row of these blocks along x. */
    public static void writeSponge(String name, String... blocks) throws IOException {
        List<String> palette = Arrays.stream(blocks).distinct().toList();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(new File(SchematicReader.directory(), name))))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(10);
            out.writeUTF("Schematic");
            for (String size : List.of("Width", "Height", "Length")) {
                out.writeByte(2);
                out.writeUTF(size);
                out.writeShort(size.equals("Width") ? blocks.length : 1);
            }
            out.writeByte(10);
            out.writeUTF("Palette");
            for (int i = 0; i < palette.size(); i++) {
                out.writeByte(3);
                out.writeUTF(palette.get(i));
                out.writeInt(i);
            }
            out.writeByte(0);
            out.writeByte(7);
            out.writeUTF("BlockData");
            out.writeInt(blocks.length);
            for (String block : blocks) out.writeByte(palette.indexOf(block));
            out.writeShort(0); // ends Schematic and the root
        }
    }

    private static void showcase() throws InterruptedException {
        look(0f, 10f);
        ShowcaseModule showcase = ShowcaseModule.INSTANCE;
        showcase.applyShot(ShotStyle.ORBIT, 4);
        showcase.toggle();
        List<String> path = new ArrayList<>();
        for (int i = 0; i < 150 && showcase.isEnabled(); i++, Thread.sleep(50)) {
            tick();
            frame(0f);
            if (i % 20 == 0 && showcase.isFlying()) path.add(String.format("(%.0f %.0f %.0f)", showcase.frame().getX(), showcase.frame().getY(), showcase.frame().getZ()));
        }
        say("showcase around the tower ahead: camera " + path + "; on after the flight: " + showcase.isEnabled());
        look(0f, 0f);
    }

    private static void mediaBackend() throws Exception {
        if (Arrays.stream(System.getenv("PATH").split(File.pathSeparator)).noneMatch(dir -> Files.isExecutable(Path.of(dir, "playerctl")))) {
            say("media backend: on Linux the mod runs `playerctl` by name from PATH, which exec:java can't point at stubs/bin: "
                    + "not shown here (MediaSessionTest runs it with PATH set)");
            return;
        }
        new ProcessBuilder("playerctl", "open", "Wren & Pike", "A Song", "215").start().waitFor(); // a player starts a track
        MediaService media = MediaService.getInstance();
        MediaSnapshot playing = MediaSnapshot.EMPTY;
        for (int i = 0; i < 50 && !playing.hasTrack(); i++, Thread.sleep(100)) { // past the 3 s poll of an idle player
            media.requestUpdates();
            playing = media.getSnapshot();
        }
        say("the media backend (playerctl) plays " + playing.artist() + " - " + playing.title() + " at "
                + playing.positionMillis() + " of " + playing.durationMillis() + " ms");
        String runtime = System.getenv("XDG_RUNTIME_DIR");
        Files.deleteIfExists(Path.of(runtime == null ? "/tmp" : runtime, "playerctl-standin")); // the player quits
    }

    private static void lyrics() throws Exception {
        try (MusicCatalogServer catalog = MusicCatalogServer.start()) {
            System.setProperty("evo.netease.url", catalog.url()); // read when a provider is first asked
            System.setProperty("evo.ytmusic.url", catalog.url());
            System.setProperty("evo.yandex.url", catalog.url()); // the Yandex Music API, asked while signed in
            String lrc = "[00:01.50]First line\n[00:04.00]Second line\n";
            List<MusicCatalogServer.Track> tracks = List.of(
                    new MusicCatalogServer.Track(2, "Beta Crew", "Night Drive", 180, lrc, null, null, Set.of(MusicCatalogServer.Service.NETEASE)),
                    new MusicCatalogServer.Track(3, "Gamma Trio", "Slow Tide", 150, lrc, null, null, Set.of(MusicCatalogServer.Service.YOUTUBE_MUSIC)),
                    new MusicCatalogServer.Track(4, "Delta Duo", "Plain Song", 120, null, "one\ntwo\nthree", null, Set.of(MusicCatalogServer.Service.YOUTUBE_MUSIC)));
            tracks.forEach(catalog::add);
            for (MusicCatalogServer.Track track : tracks) { // each provider in turn; the last has only plain text
                MediaSnapshot playing = MediaSnapshot.of(track.artist(), track.title(), true, 0L, track.durationSeconds() * 1000L, "");
                LyricsResult result = null;
                for (int i = 0; i < 100 && result == null; i++, Thread.sleep(50)) result = LyricsService.getInstance().lyricsFor(playing);
                say("lyrics for " + track.artist() + " - " + track.title() + " from " + (result == null ? "nobody" : result.origin() + ": "
                        + result.lyrics().lines().stream().map(line -> line.startMillis() + "ms " + line.text()).toList()));
            }
            yandexLyrics(catalog);
        }
    }

    /** Songs only the Yandex Music catalog has, with the account signed in by .yandex in the chat step, then signed out. */
    private static void yandexLyrics(MusicCatalogServer catalog) throws Exception {
        String lrc = "[00:02.00]Only on the account\n[00:05.00]Second line\n";
        catalog.add(new MusicCatalogServer.Track(8, "Echo Hall", "Account Song", 190, lrc, null, null, Set.of(MusicCatalogServer.Service.YANDEX_MUSIC)));
        catalog.add(new MusicCatalogServer.Track(9, "Echo Hall", "Later Song", 190, lrc, null, null, Set.of(MusicCatalogServer.Service.YANDEX_MUSIC)));
        say("Yandex Music signed in: " + YandexAuth.getInstance().connected());
        yandexLyrics("Account Song");
        type(".yandex logout");
        yandexLyrics("Later Song");
    }

    private static void yandexLyrics(String title) throws InterruptedException {
        MediaSnapshot playing = MediaSnapshot.of("Echo Hall", title, true, 0L, 190_000L, "");
        LyricsResult result = null;
        for (int i = 0; i < 100 && result == null; i++, Thread.sleep(50)) result = LyricsService.getInstance().lyricsFor(playing);
        say("lyrics for Echo Hall - " + title + " (Yandex Music only) from " + (result == null ? "nobody" : result.origin() + ": "
                + result.lyrics().lines().stream().map(line -> line.startMillis() + "ms " + line.text()).toList()));
    }

    private static void discord() throws Exception {
        try (DiscordIpcPeer peer = DiscordIpcPeer.start(DiscordIpcPeer.defaultDirectory())) {
            DiscordRPCModule.INSTANCE.toggle(); // off and on again: the client connects at once instead of on its next retry
            DiscordRPCModule.INSTANCE.toggle();
            JsonObject activity = null;
            for (int i = 0; i < 40 && activity == null; i++) {
                tick();
                activity = peer.nextActivity(250, TimeUnit.MILLISECONDS);
            }
            say("Discord rich presence over IPC (client " + peer.clientId() + "): " + activity);
        }
    }

    private static void watch() throws Exception {
        try (VideoHostServer host = VideoHostServer.start()) {
            ClipInfo clip = ReplayManager.getInstance().library().list().getFirst(); // the replay's clip, exported above
            String url = host.publish("clip.mp4", Files.readAllBytes(ReplayManager.getInstance().library().root().resolve(clip.name() + ".mp4")));
            Path bin = Files.createDirectories(Evolution.DIRECTORY.toPath().resolve("bin"));
            Files.copy(Path.of("stubs/bin/yt-dlp"), bin.resolve("yt-dlp_linux"), StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(bin.resolve("yt-dlp-standin.tsv"), "aBcDeFgHiJk\tMy replay\t1.0\t" + url + "\n", StandardCharsets.UTF_8);
            type(".watch https://youtu.be/aBcDeFgHiJk");
            await(() -> {
                tick();
                VideoPlayer player = WatchTogetherService.overlayPlayer();
                return player == null || player.hasFrame() || player.status() == VideoPlayer.Status.FAILED;
            });
            VideoPlayer player = WatchTogetherService.overlayPlayer();
            ExampleHost.printChat();
            say(player == null ? "no video playing" : "watch together: \"" + player.title() + "\" " + player.status() + ", " + player.frameWidth()
                    + " px frames shown: " + player.hasFrame() + (player.failure() == null ? "" : ", " + player.failure()));
            WatchTogetherService.stop();
        }
    }

    private static void voice() throws InterruptedException {
        VoiceChatHost host = VoiceChatHost.start();
        host.setConnected(true);
        host.joinGroup("Squad");
        short[] voice = new short[960];
        Arrays.fill(voice, (short) 8_000);
        ExampleHost.drawn(); // counts from here
        for (int i = 0; i < 5; i++, Thread.sleep(20)) {
            host.receive(alex().getUUID(), voice, false);
            frame(0f); // the voice HUD updates the speakers as it draws
        }
        say("voice chat in group " + VoiceTracker.getGroupName() + ": the HUD lists " + VoiceTracker.getSpeakers().stream()
                .map(s -> (s.getId().equals(alex().getUUID()) ? "Alex" : s.getId().toString()) + (s.isTransmitting() ? " speaking" : "")
                        + String.format(" at %.2f", s.getLevel())).toList() + "; drawn: " + ExampleHost.drawn());
        host.setConnected(false);
    }

    private static void replay() throws InterruptedException {
        ReplayManager replays = ReplayManager.getInstance();
        await(() -> replays.bufferedFrames() >= 20); // each frame is captured at the end of GameRenderer.render
        int before = replays.library().list().size();
        replays.saveInstantReplay();
        await(() -> replays.library().list().size() > before);
        ClipInfo clip = replays.library().list().getFirst();
        replays.export(clip, 0, clip.frameCount() - 1);
        await(() -> !replays.isExporting());
        Path mp4 = replays.library().root().resolve(clip.name() + ".mp4");
        say("replay kept " + replays.bufferedMillis() + " ms; saved clip " + clip.name() + " (" + clip.frameCount()
                + " frames), exported " + mp4.getFileName() + " " + (Files.isRegularFile(mp4) ? mp4.toFile().length() + " bytes" : "missing"));
        ClipEditorScreen.open(clip);
        for (int i = 0; i < 20; i++, Thread.sleep(25)) frame(0f); // its preview builds the thumbnail strip
        say("  opened in the clip editor: the screen is " + ExampleHost.screenName());
        MC.gui.setScreen(null);
    }

    private static <V extends GameView> GameSession<V, Object> play(GameKind kind) throws InterruptedException {
        MiniGameService.startBotGame(kind);
        MiniGameService.openTable(); // the game plays on while its table is the open screen
        @SuppressWarnings("unchecked")
        GameSession<V, Object> session = (GameSession<V, Object>) MiniGameService.session();
        for (int i = 0; i < 200 && !session.view().myTurn(); i++, Thread.sleep(25)) tick();
        return session;
    }

    private static void answered(GameSession<?, Object> session, Object illegal, Object move, String shown) throws InterruptedException {
        int version = session.view().version();
        if (illegal != null) session.submit(illegal);
        String refused = illegal == null ? "" : " (an illegal move first is refused: " + (session.view().version() == version && session.view().myTurn()) + ")";
        session.submit(move);
        for (int i = 0; i < 200 && !session.view().myTurn() && !session.view().finished(); i++, Thread.sleep(25)) tick();
        say(session.view().getClass().getSimpleName().replace("View", "").toLowerCase() + " against the " + session.opponentName()
                + ": I played " + shown + refused + "; it answered (" + (session.view().version() - version) + " changes), my turn again: " + session.view().myTurn());
        MiniGameService.leave();
        MC.gui.setScreen(null);
    }

    private static void checkers() throws InterruptedException {
        GameSession<CheckersView, Object> session = play(GameKind.CHECKERS);
        CheckersMove move = session.view().position().legalMoves().getFirst();
        answered(session, new CheckersMove(move.from(), new int[] {move.target() + 16}, new int[0]), move,
                ExampleHost.square(move.from()) + "-" + ExampleHost.square(move.target()));
    }

    private static void durak() throws InterruptedException {
        GameSession<DurakView, Object> session = play(GameKind.DURAK);
        DurakView view = session.view();
        int card = Arrays.stream(view.hand()).filter(view::playable).findFirst().orElse(DurakCards.NONE);
        DurakMove move = view.attacker() ? DurakMove.attack(card) : card == DurakCards.NONE ? DurakMove.take() : DurakMove.defend(card, view.defendSlot(card));
        answered(session, null, move, (view.attacker() ? "an attack with card " : "a defence with card ") + card
                + " (trump suit " + view.trumpSuit() + ", " + view.hand().length + " cards in hand)");
    }

    private static void report() throws Exception {
        say("the diagnostics a report carries: " + Diagnostics.snapshot(MC) + "; " + Diagnostics.diagnosticsSummary());
        boolean queued = TicketService.create("Menu freezes", "It freezes when opened", List.of(
                AttachmentPicker.describe(Files.writeString(Files.createTempFile("evo-report", ".txt"), "log"))));
        await(() -> TicketService.operation() != null && TicketService.operation().phase() != TicketOperation.Phase.SENDING);
        say("  a ticket with an attachment: queued " + queued + ", then " + TicketService.operation());
    }

    private static void licensed() throws InterruptedException {
        List<String> answers = new ArrayList<>();
        SocialService.request("Alex", answer -> answers.add("add friend: " + answer));
        InventoryShareService.toggleSharing(answer -> answers.add("share inventory: " + answer));
        MiniGameService.startSearch(GameKind.CHESS);
        for (int i = 0; i < 40; i++, Thread.sleep(25)) tick();
        MC.runTasks();
        answers.add("matchmaking: " + ((MatchmakingSession) MiniGameService.session()).stage());
        MiniGameService.leave();
        say("behind the licence key (friends endpoint from SecureStrings: " + SecureStrings.get(SecureStrings.FRIENDS_ID) + "): " + answers);
    }
}
