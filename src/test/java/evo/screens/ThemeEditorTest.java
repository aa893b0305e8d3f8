package evo.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;

import evo.Evolution;
import evo.render.BoundsCache;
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
import evo.util.color.Color;
import evo.util.time.FrameClock;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** On the appearance page, Ctrl+S writes the edited user theme to its file, and a moved row shows in the next frame's draws. */
public class ThemeEditorTest {
    /** Floats of the glass draw's uniform block (see ShapeUniforms.write): the bevel depth and the frost. */
    public static final int BEVEL_DEPTH = 19 * 4 + 2, FROST = 20 * 4 + 2;
    /** Floats of a shape's slot (see GuiBatchRenderer.writeShape): the stripe width and kind (vec4 3), the corner colours (vec4 6 to 9). */
    public static final int STRIPE_WIDTH = 3 * 4 + 1, KIND = 3 * 4 + 2, COLORS = 6 * 4, SLOT_FLOATS = 11 * 4;
    private static final int VERTEX_BYTES = 24; // position, UV (the shape's slot, 0) and colour
    private static final int ACRYLIC = 0x101014; // a HUD panel's fill
    private static final float SWEEP = 3f; // ShapeRenderer's kind of the border's sweep

    static {
        // The window handle of the stand-in host is 0, which LWJGL's argument checks refuse.
        System.setProperty("org.lwjgl.util.NoChecks", "true");
    }

    private static void frames(ClickGuiScreen gui, int count) throws InterruptedException {
        for (int frame = 0; frame < count; frame++, Thread.sleep(30)) {
            frame(gui);
        }
    }

    /** A frame of the screen at the host's mouse, as the host's frame hands it over. */
    private static void frame(ClickGuiScreen gui) {
        Minecraft mc = Minecraft.getInstance();
        FrameClock.advance();
        int mouseX = (int) mc.mouseHandler.getScaledXPos(mc.getWindow()), mouseY = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
        gui.extractRenderState(null, mouseX, mouseY, 0f);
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
    void undoAndRedoKeepAnEditStillSettling() throws Exception {
        ClickGuiScreen gui = editor(themes().getCurrentTheme(), "Undo Test");
        Theme mine = themes().getCurrentTheme();
        int was = mine.getColor().getRGB();

        mine.setColor(new Color(0xFF12A4E6));
        Thread.sleep(120);
        frame(gui); // the history sees the first edit, which settles only 260 ms later
        gui.keyPressed(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL);
        assertEquals(was, mine.getColor().getRGB());

        mine.setColor(new Color(0xFFE6A412));
        Thread.sleep(120);
        frame(gui); // a new edit while the undone one waits for redo
        gui.keyPressed(GLFW.GLFW_KEY_Z, 0, GLFW.GLFW_MOD_CONTROL | GLFW.GLFW_MOD_SHIFT);
        assertEquals(0xFFE6A412, mine.getColor().getRGB());
    }

    @Test
    void aMovedRowShowsInTheNextFramesHudPanel() throws Exception {
        ClickGuiScreen gui = editor(Theme.NEON, "Neon Test");
        List<HudPanel> panels = movedRows(() -> frame(gui));
        HudPanel before = panels.getFirst(), after = panels.getLast();
        float deepest = token("Bevel depth").max(), longest = token("Sweep length").max();
        assertNotEquals(deepest, before.glass()[BEVEL_DEPTH]);
        assertEquals(deepest, after.glass()[BEVEL_DEPTH]);
        assertTrue(after.rimAlpha() > before.rimAlpha(), before.rimAlpha() + " -> " + after.rimAlpha());
        assertNotEquals(longest, before.sweep()[STRIPE_WIDTH]);
        assertEquals(longest, after.sweep()[STRIPE_WIDTH]);
    }

    /**
     * With Liquid Glass faded in, the HUD panel of the editor's theme in the frame before and in the frame after its
     * Bevel depth (a Material row), Rim top (a Glow row) and Sweep length rows are dragged to their ends with the host's mouse.
     */
    public static List<HudPanel> movedRows(Runnable frame) throws InterruptedException {
        glass().setEnabled(true);
        try {
            for (int i = 0; i < 40; i++, Thread.sleep(30)) frame.run(); // the glass fades in
            HudPanel before = hudPanel(frame);
            for (String row : List.of("Bevel depth", "Rim top", "Sweep length")) drag(row, frame);
            return List.of(before, hudPanel(frame));
        } finally {
            glass().setEnabled(false);
        }
    }

    /** The Interface module's Liquid Glass. */
    public static BooleanSetting glass() {
        return (BooleanSetting) InterfaceModule.INSTANCE.getSettings().stream().filter(setting -> setting.getName().equals("Liquid Glass"))
                .findFirst().orElseThrow();
    }

    public static ThemeToken token(String label) {
        return ThemeTokens.all().stream().filter(token -> token.label().equals(label)).findFirst().orElseThrow();
    }

    /**
     * Finds the editor's row of that token with the header's search and drags it with the host's mouse from its track
     * to the window's right edge, trying from the content's foot upward. The track ends the row, 30 in from the content's
     * right edge, and is at least 42 wide.
     */
    public static void drag(String label, Runnable frame) {
        ClickGuiScreen gui = Evolution.getInstance().getMenuScreen();
        ThemeToken token = token(label);
        Theme theme = Evolution.getInstance().getThemeManager().getSelectedTheme();
        search(gui, label);
        frame.run(); // lays the row found out
        float was = token.readFloat(theme), x = gui.getLayout().scissorRight() - 40f;
        for (float y = gui.getLayout().contentBottom(); y > gui.getLayout().getContentY() && token.readFloat(theme) == was; y -= 4f) {
            mouse(x, y, GLFW.GLFW_PRESS);
            mouse(gui.width, y, -1);
            frame.run(); // the held slider follows the mouse
            mouse(gui.width, y, GLFW.GLFW_RELEASE);
        }
        search(gui, "");
        key(GLFW.GLFW_KEY_ESCAPE); // leaves the search bar
    }

    /** Clicks the header's search bar and types the text in place of what it held. */
    private static void search(ClickGuiScreen gui, String text) {
        Minecraft mc = Minecraft.getInstance();
        BoundsCache bar = gui.getHeaderPanel().searchBarBounds;
        mouse(bar.x() + bar.width() / 2, bar.y() + bar.height() / 2, GLFW.GLFW_PRESS);
        mouse(bar.x() + bar.width() / 2, bar.y() + bar.height() / 2, GLFW.GLFW_RELEASE);
        for (int i = 0; i < 20; i++) key(GLFW.GLFW_KEY_BACKSPACE);
        text.chars().forEach(c -> mc.keyboardHandler.charTyped(mc.getWindow().handle(), new CharacterEvent(c)));
    }

    private static void key(int key) {
        Minecraft mc = Minecraft.getInstance();
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
    }

    /** Moves the host's mouse to that GUI place, then presses or releases its left button there (no action: -1). */
    private static void mouse(float x, float y, int action) {
        Minecraft mc = Minecraft.getInstance();
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(mc.getWindow().handle(), x * scale, y * scale);
        if (action >= 0) mc.mouseHandler.onButton(mc.getWindow().handle(), new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0), action);
    }

    /**
     * What the editor's HUD panel is handed in one frame: its glass draw's uniform floats, the highest corner alpha of the
     * glow around its fill and the slot of the sweep along its border (null: none).
     */
    public record HudPanel(float[] glass, float rimAlpha, float[] sweep) {
    }

    /** The last HUD panel that frame draws: the editor's, drawn after the HUD's own panels. */
    public static HudPanel hudPanel(Runnable frame) {
        Drawn drawn = drawn(frame);
        Shape panel = drawn.shapes("rectangle").stream().filter(fill -> fill.rgb() == ACRYLIC).toList().getLast();
        float[] at = panel.bounds();
        float rim = (float) drawn.shapes("glow").stream().filter(glow -> glow.bounds()[0] < at[0] && glow.bounds()[1] < at[1]
                && glow.bounds()[2] > at[2] && glow.bounds()[3] > at[3]).mapToDouble(Shape::alpha).max().orElse(0);
        float[] sweep = drawn.shapes("border").stream().filter(border -> border.slot()[KIND] == SWEEP && Arrays.equals(border.bounds(), at))
                .map(Shape::slot).reduce((first, last) -> last).orElse(null);
        return new HudPanel(drawn.glass().getLast(), rim, sweep);
    }

    /** What one frame draws: the uniform floats of each glass draw, and each batched shape quad by its program. */
    public record Drawn(List<float[]> glass, Map<String, List<Shape>> byProgram) {
        public List<Shape> shapes(String program) {
            return byProgram.getOrDefault(program, List.of());
        }
    }

    /** A batched shape quad: its left, top, right and bottom, and the floats of the slot it reads. */
    public record Shape(float[] bounds, float[] slot) {
        /** Its top-left colour's red, green and blue. */
        public int rgb() {
            return Math.round(slot[COLORS] * 255) << 16 | Math.round(slot[COLORS + 1] * 255) << 8 | Math.round(slot[COLORS + 2] * 255);
        }

        /** The highest alpha of its four corner colours. */
        public float alpha() {
            return Math.max(Math.max(slot[COLORS + 3], slot[COLORS + 7]), Math.max(slot[COLORS + 11], slot[COLORS + 15]));
        }
    }

    /** What that frame draws. */
    public static Drawn drawn(Runnable frame) {
        List<float[]> glass = new ArrayList<>();
        Map<String, List<Shape>> shapes = new HashMap<>();
        RenderPass.watchDraws(pass -> {
            String program = pass.pipeline().getLocation().getPath().replaceAll("pipeline/(.*)_data", "$1");
            if (program.equals("glass")) {
                float[] floats = new float[31 * 4];
                pass.bound("EvolutionUniforms").asFloatBuffer().get(floats);
                glass.add(floats);
            } else if (pass.bound("EvoShapes") != null) {
                shapes.computeIfAbsent(program, name -> new ArrayList<>()).addAll(shapes(pass.bound("vertex0"), pass.bound("EvoShapes")));
            }
        });
        try {
            frame.run();
        } finally {
            RenderPass.watchDraws(null);
        }
        return new Drawn(glass, shapes);
    }

    /** Each quad of the vertices with the slot of the chunk that its vertices' UV.x names (see GuiBatchRenderer.recordShapeQuad). */
    private static List<Shape> shapes(ByteBuffer vertices, ByteBuffer chunk) {
        List<Shape> quads = new ArrayList<>();
        for (int quad = 0; quad + 4 * VERTEX_BYTES <= vertices.limit(); quad += 4 * VERTEX_BYTES) {
            float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE}, slot = new float[SLOT_FLOATS];
            for (int vertex = quad; vertex < quad + 4 * VERTEX_BYTES; vertex += VERTEX_BYTES) {
                float x = vertices.getFloat(vertex), y = vertices.getFloat(vertex + 4);
                bounds[0] = Math.min(bounds[0], x);
                bounds[1] = Math.min(bounds[1], y);
                bounds[2] = Math.max(bounds[2], x);
                bounds[3] = Math.max(bounds[3], y);
            }
            chunk.slice((int) vertices.getFloat(quad + 12) * SLOT_FLOATS * 4, SLOT_FLOATS * 4).order(chunk.order()).asFloatBuffer().get(slot);
            quads.add(new Shape(bounds, slot));
        }
        return quads;
    }
}
