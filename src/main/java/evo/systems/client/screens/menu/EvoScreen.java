/*
 * Base Minecraft Screen that splits each frame in two. extractRenderState records the integer
 * mouse position and the partial tick; renderDeferred later builds a RenderContext from those
 * values and runs the subclass render inside GlassBackdrop and ShapeRenderer frame brackets.
 * renderDeferred uses whatever was last stored, so before the first capture it sees mouse 0,0 and
 * delta 0. Mouse events are unpacked into coordinates and a MouseButton for the onMouse* hooks
 * before the vanilla handling runs, and the raw overloads rebuild events so every path meets the
 * same final handlers.
 */
package evo.systems.client.screens.menu;

import com.mojang.blaze3d.platform.Window;

import evo.render.GlassBackdrop;
import evo.render.RenderContext;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.util.MinecraftAccess;
import evo.util.input.MouseButton;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** Base {@link Screen} for Evo's custom interfaces. Subclasses provide
 * {@link #render(RenderContext, float, float)}; this base owns the
 * frame setup/teardown around it.
 *
 * <p>All evo GUI rendering happens in {@link #renderDeferred()}, using the
 * mouse position captured in {@link #extractRenderState}.
 */
public abstract class EvoScreen extends Screen implements MinecraftAccess {

    /** The mouse position and delta captured for the deferred render. */
    private int deferredMouseX;
    private int deferredMouseY;
    private float deferredDelta;

    protected EvoScreen() {
        super(Component.empty());
    }

    /** Draw this screen's contents. */
    public abstract void render(RenderContext context, float mouseX, float mouseY);

    /** The raw window mouse converted through the current GUI scale, keeping sub-pixel precision; falls back to
     * the given integer coordinate when the window is unavailable. */
    public static float exactMouseX(final int fallback) {
        // For example, a raw x of 1001 on a 1920-wide window scaled to 960 gives 1001 × 960 / 1920
        // = 500.5, where the integer mouse would read 500; the width check also avoids dividing by
        // zero.
        final Window window = mc.getWindow();
        if (window == null || window.getScreenWidth() <= 0) {
            return fallback;
        }

        return (float) (mc.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
    }

    /**
     * This mirrors exactMouseX on the vertical axis, with the same fallback and zero-height guard.
     */
    public static float exactMouseY(final int fallback) {
        final Window window = mc.getWindow();
        if (window == null || window.getScreenHeight() <= 0) {
            return fallback;
        }

        return (float) (mc.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
    }

    /** True while evo should paint its HUD layers this frame: with no screen or a {@link ChatScreen} open, or an
     * evo screen that opts in via {@link #showsHudOverlays()}. */
    public static boolean hudOverlaysVisible() {
        // With no screen or chat open, this returns true; any other screen hides the overlays
        // unless it is an EvoScreen whose showsHudOverlays returns true.
        final Screen screen = mc.gui.screen();
        if (screen == null || screen instanceof ChatScreen) {
            return true;
        }

        return screen instanceof EvoScreen evoScreen && evoScreen.showsHudOverlays();
    }

    /** The opt-in: override to {@code true} to show the HUD overlays while this screen is open. */
    public boolean showsHudOverlays() {
        return false;
    }

    /** Capture the mouse and delta for {@link #renderDeferred()}. */
    @Override
    public final void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        this.deferredMouseX = mouseX;
        this.deferredMouseY = mouseY;
        this.deferredDelta = partialTick;

        // The method is final, so subclasses cannot skip the capture that renderDeferred reads.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Paint the evo GUI from the captured mouse, opening a GUI batch only if none is already recording. */
    public final void renderDeferred() {
        final RenderContext context = RenderContext.of(this.deferredMouseX, this.deferredMouseY, this.deferredDelta);
        // This flag records whether this call opened the batch; the finally block ends the batch
        // only then, so an outer recording already in progress stays open for its owner.
        final boolean prewarm = !GuiBatchRenderer.isRecording();

        GlassBackdrop.beginFrame();
        ShapeRenderer.beginGui();
        if (prewarm) {
            GuiBatchRenderer.begin();
        }

        // The finally block closes the brackets in reverse order of opening even when render
        // throws, so they stay balanced.
        try {
            // The context carries the integer capture, while render's own mouse arguments are the
            // sub-pixel values from exactMouseX and exactMouseY.
            render(context, exactMouseX(this.deferredMouseX), exactMouseY(this.deferredMouseY));
        } finally {
            if (prewarm) {
                GuiBatchRenderer.end();
            }

            ShapeRenderer.endGui();
            GlassBackdrop.endFrame();
        }
    }

    /** Overridable GUI tick; does nothing by default. */
    public void tick() {}

    /** Whether opening this screen pauses the game; never by default. */
    public boolean isPauseScreen() {
        return false;
    }

    /** Flattens the event into cursor + button for {@link #onMouseClicked(double, double, MouseButton)}, then
     * passes it on to {@code super}. Kept {@code final} so subclasses use the override seam. */
    @Override
    public final boolean mouseClicked(final MouseButtonEvent event, final boolean isDoubleClick) {
        final MouseButton button = MouseButton.fromButtonIndex(event.button());
        // The hook cannot consume the event: it returns nothing, and super's result is what this
        // method returns.
        this.onMouseClicked(event.x(), event.y(), button);
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public final boolean mouseReleased(final MouseButtonEvent event) {
        this.onMouseReleased(event.x(), event.y(), MouseButton.fromButtonIndex(event.button()));
        return super.mouseReleased(event);
    }

    @Override
    public final boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        this.onMouseDragged(event.x(), event.y(), MouseButton.fromButtonIndex(event.button()), dragX, dragY);
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // This method is non-final and routes through the raw overload, so overriding
        // keyPressed(int, int, int) intercepts both entry points.
        return keyPressed(event.key(), event.scancode(), event.modifiers());
    }

    /** Raw-value key entry; {@link #keyPressed(KeyEvent)} unpacks into this, which defers to {@code super}. */
    public boolean keyPressed(final int key, final int scancode, final int modifiers) {
        return super.keyPressed(new KeyEvent(key, scancode, modifiers));
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Routing through the raw char overload means overriding that one also catches Basic
        // Multilingual Plane characters typed from events; others cannot fit a char and go to super.
        final int codepoint = event.codepoint();
        if (!Character.isBmpCodePoint(codepoint)) {
            return super.charTyped(event);
        }

        return charTyped((char) codepoint, 0);
    }

    /** Raw-value char entry. */
    public boolean charTyped(final char character, final int modifiers) {
        return super.charTyped(new CharacterEvent(character));
    }

    /** Raw-value mouse entry points, wrapped into events and routed through the final handlers above. */

    public final boolean mouseClicked(final double x, final double y, final int button) {
        // Button modifiers are set to 0 and isDoubleClick to false; going through the final
        // handler means onMouseClicked still fires.
        return mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)), false);
    }

    public final boolean mouseReleased(final double x, final double y, final int button) {
        return mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)));
    }

    public final boolean mouseDragged(final double x, final double y, final int button, final double deltaX, final double deltaY) {
        return mouseDragged(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)), deltaX, deltaY);
    }

    /** The override seam, at cursor + button granularity. */
    public void onMouseClicked(final double x, final double y, final MouseButton button) {
    }

    public void onMouseReleased(final double x, final double y, final MouseButton button) {
    }

    public void onMouseDragged(final double x, final double y, final MouseButton button, final double deltaX, final double deltaY) {
    }
}
