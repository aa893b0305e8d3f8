package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;

import evo.Evolution;
import evo.render.RenderContext;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.theme.Theme;
import evo.systems.base.theme.ThemeFiles;
import evo.systems.base.theme.ThemeManager;
import evo.systems.base.theme.UserThemeStore;
import evo.systems.base.theme.token.ThemeToken;
import evo.systems.base.theme.token.ThemeTokens;
import evo.systems.client.screens.menu.ClickGuiScreen;
import evo.systems.client.screens.menu.appearance.ThemeSettingRow;
import evo.systems.client.screens.menu.rows.SettingRow;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.time.FrameClock;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** On the appearance page, Ctrl+S writes the edited user theme to its file, and a moved row shows in the next frame's draws. */
public class ThemeEditorTest {
    /** Floats of the glass draw's uniform block (see ShapeUniforms.write): the bevel depth and the frost. */
    public static final int BEVEL_DEPTH = 19 * 4 + 2, FROST = 20 * 4 + 2;
    private static final int VERTEX_BYTES = 24; // position, UV and colour (alpha, blue, green, red)
    private static final int ACRYLIC = 0x141010; // a HUD panel's fill, 0x101014

    static {
        // The window handle of the stand-in host is 0, which LWJGL's argument checks refuse.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static void frames(ClickGuiScreen gui, int count) throws InterruptedException {
        for (int frame = 0; frame < count; frame++, Thread.sleep(30)) {
            frame(gui);
        }
    }

    private static void frame(ClickGuiScreen gui) {
        FrameClock.advance();
        gui.extractRenderState(null, 0, 0, 0f);
        gui.renderDeferred();
    }

    private static ThemeManager themes() {
        if (Evolution.getInstance().getMenuScreen() == null) {
            Evolution.INSTANCE.init();
            // The host's resource reload loads the mod's shader programs.
            ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(Minecraft.getInstance().getResourceManager());
        }
        return Evolution.getInstance().getThemeManager();
    }

    /** The appearance page open on a new user theme made from base. */
    private static ClickGuiScreen editor(Theme base, String name) throws InterruptedException {
        themes().commitTheme(UserThemeStore.create(themes(), base, name));
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        Minecraft.getInstance().gui.setScreen(gui);
        gui.selectCategory(Category.APPEARANCE);
        frames(gui, 3);
        return gui;
    }

    @Test
    void ctrlSSavesTheEditedUserTheme() throws Exception {
        ClickGuiScreen gui = editor(themes().getCurrentTheme(), "Editor Test");
        Theme mine = themes().getCurrentTheme();
        Path file = ThemeFiles.fileOf(mine).toPath();

        mine.setColor(new Color(0xFF12A4E6));
        frames(gui, 1);
        assertNotEquals(ThemeFiles.toJson(mine), Files.readString(file));

        gui.keyPressed(GLFW.GLFW_KEY_S, 0, GLFW.GLFW_MOD_CONTROL);
        assertEquals(ThemeFiles.toJson(mine), Files.readString(file));
    }

    @Test
    void aMovedRowShowsInTheNextFramesHudPanel() throws Exception {
        ClickGuiScreen gui = editor(Theme.NEON, "Neon Test");
        glass().setEnabled(true);
        try {
            frames(gui, 40); // the glass fades in
            HudPanel before = hudPanel(() -> frame(gui));
            drag(ThemeSettingRow.of(token("Bevel depth")).setting()); // a Material token
            drag(ThemeSettingRow.of(token("Neon intensity")).setting()); // a Glow token
            HudPanel after = hudPanel(() -> frame(gui));
            float deepest = token("Bevel depth").max();
            assertNotEquals(deepest, before.glass()[BEVEL_DEPTH]);
            assertEquals(deepest, after.glass()[BEVEL_DEPTH]);
            assertTrue(after.rimAlpha() > before.rimAlpha(), before.rimAlpha() + " -> " + after.rimAlpha());
        } finally {
            glass().setEnabled(false);
        }
    }

    /** The Interface module's Liquid Glass. */
    public static BooleanSetting glass() {
        return (BooleanSetting) setting("Liquid Glass");
    }

    private static Object setting(String name) {
        return InterfaceModule.INSTANCE.getSettings().stream().filter(setting -> setting.getName().equals(name)).findFirst().orElseThrow();
    }

    public static ThemeToken token(String label) {
        return ThemeTokens.all().stream().filter(token -> token.label().equals(label)).findFirst().orElseThrow();
    }

    /** Drags the row's slider from its track to the right end, as the user does. */
    public static void drag(SettingRow row) {
        Theme theme = themes().getCurrentTheme();
        row.render(RenderContext.of(0, 0, 0f), 0, 0, 0, 0, 200, 1, 1, -1, -1, 0xFF888888, theme);
        row.onMouseClicked(170, 7, MouseButton.LEFT);
        row.render(RenderContext.of(400, 7, 0f), 400, 7, 0, 0, 200, 1, 1, -1, -1, 0xFF888888, theme);
        row.onMouseReleased(400, 7, MouseButton.LEFT);
    }

    /** What the editor's HUD panel is handed in one frame: its glass draw's uniform floats and the alpha of the glow around its fill. */
    public record HudPanel(float[] glass, int rimAlpha) {
    }

    /** The last HUD panel that frame draws: the editor's, drawn after the HUD's own panels. */
    public static HudPanel hudPanel(Runnable frame) {
        List<float[]> glass = new ArrayList<>(), fills = new ArrayList<>(), glows = new ArrayList<>();
        RenderPass.watchDraws(pass -> {
            String pipeline = pass.pipeline().getLocation().getPath();
            if (pipeline.equals("pipeline/glass_data")) {
                float[] floats = new float[31 * 4];
                pass.bound("EvolutionUniforms").asFloatBuffer().get(floats);
                glass.add(floats);
            } else if (pipeline.equals("pipeline/rectangle_data") || pipeline.equals("pipeline/glow_data")) {
                (pipeline.startsWith("pipeline/glow") ? glows : fills).addAll(quads(pass.bound("vertex0")));
            }
        });
        try {
            frame.run();
        } finally {
            RenderPass.watchDraws(null);
        }
        float[] panel = fills.stream().filter(fill -> fill[5] == ACRYLIC).toList().getLast();
        int rim = glows.stream().filter(glow -> glow[0] < panel[0] && glow[1] < panel[1] && glow[2] > panel[2] && glow[3] > panel[3])
                .mapToInt(glow -> (int) glow[4]).max().orElse(0);
        return new HudPanel(glass.getLast(), rim);
    }

    /** Each quad of the vertices as its left, top, right, bottom, highest alpha and first colour (blue, green, red). */
    private static List<float[]> quads(ByteBuffer vertices) {
        List<float[]> quads = new ArrayList<>();
        for (int quad = 0; quad + 4 * VERTEX_BYTES <= vertices.limit(); quad += 4 * VERTEX_BYTES) {
            float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, 0, vertices.getInt(quad + 20) & 0xFFFFFF};
            for (int vertex = quad; vertex < quad + 4 * VERTEX_BYTES; vertex += VERTEX_BYTES) {
                float x = vertices.getFloat(vertex), y = vertices.getFloat(vertex + 4);
                bounds[0] = Math.min(bounds[0], x);
                bounds[1] = Math.min(bounds[1], y);
                bounds[2] = Math.max(bounds[2], x);
                bounds[3] = Math.max(bounds[3], y);
                bounds[4] = Math.max(bounds[4], vertices.getInt(vertex + 20) >>> 24);
            }
            quads.add(bounds);
        }
        return quads;
    }
}
