/*
 * Draws an animated friends window centred over a blurred, dimmed menu background, and hands rows
 * and input to a FriendsPage and scrolling to SmoothScroll and ScrollBar. Each render pass
 * advances the transition, lays out the box, renders the panel inside a clip, then sets the scroll
 * maximum from the content height the panel just measured. The new range therefore first applies
 * to the offset on the next frame. Mouse coordinates are converted into the transition's local
 * space before reaching the scrollbar or panel. Closing takes two steps: onClose starts the
 * transition, and render switches to the parent once it reports closed.
 */
package evo.systems.social;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.FontRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.MenuBackgroundManager;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.FriendsPage;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

/**
 * Standalone friends window: a {@link FriendsPage} body inside a themed box with smooth scrolling,
 * a scrollbar and an animated open/close transition. Esc returns to the parent screen.
 */
public class FriendsScreen extends EvoScreen {
    /**
     * BOX_HEIGHT is only an upper bound, because render shrinks the box to the view height minus
     * BOX_MARGIN.
     */
    private static final float BOX_WIDTH = 340f;
    private static final float BOX_HEIGHT = 300f;
    /** Vertical space kept free between the box and the view's edges. */
    private static final float BOX_MARGIN = 40f;
    private static final float HEADER_HEIGHT = 30f;
    /** Padding between the box's inner edges and the content stack. */
    private static final float PADDING = 10f;
    private static final float SHADOW_SPREAD = 22f;
    private static final float SHADOW_ALPHA = 0.55f;
    /**
     * Multiplies the open progress before it becomes the surface alpha, so an openAmount of 0.25
     * already gives a factor of 1.0.
     */
    private static final float BACKGROUND_BOOST = 4f;
    /** Scrollbar lane, hugging the box's right edge with a 5px inset. */
    private static final float SCROLL_LANE_INSET = 5f;
    /** Wheel step bounds and scaling, in panel pixels; the step grows with the scrollable range. */
    private static final float SCROLL_STEP_MIN = 20f;
    private static final float SCROLL_STEP_MAX = 60f;
    private static final float SCROLL_STEP_GAIN = 10f;
    private static final float SCROLL_STEP_DIVISOR = 8f;
    /** Horizontal inset of the content clip inside the box. */
    private static final float CLIP_INSET = 1f;
    private static final float TITLE_FONT_SIZE = 8f;
    private static final float HINT_FONT_SIZE = 5.5f;
    private static final String TITLE = "Friends";
    private static final String HINT = "ESC to return";

    /**
     * Restored by render once the close transition has finished.
     */
    private final Screen parent;

    /**
     * Builds a new radii value on every call instead of caching one.
     */
    private static CornerRadii WINDOW_RADIUS() {
        return RadiusFactory.all(RadiusRole.WINDOW);
    }

    /** Body of the window: rows, fields and their click handling. */
    private final FriendsPage panel = new FriendsPage();
    private final SmoothScroll scrollHandler = new SmoothScroll();
    private final ScrollBar scrollBar = new ScrollBar();
    /** Open/close transition; also supplies the animation progress. */
    private final ScreenTransition frame = new ScreenTransition();

    /** Layout measured during the last frame. */
    private float boxX, boxY, boxHeight, contentX, contentY, contentWidth, visibleHeight;

    public FriendsScreen(Screen parent) {
        this.parent = parent;
    }

    @Override
    protected void init() {
        frame.open();
    }

    /** Opens the chat with the given friend in the panel. */
    public void openChatWith(String name) {
        panel.openChatWith(name);
    }

    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        frame.measure(this.width, this.height, BOX_WIDTH, BOX_HEIGHT);
        // openAmount scales every alpha below, so the whole window fades with the transition.
        float openAmount = frame.advance();

        // Blur the scene outside the GUI batch, then resume GUI drawing.
        ShapeRenderer.endGui();
        applyAnimatedBlur(openAmount);
        ShapeRenderer.beginGui();
        // Menu background, then an animated dim over it.
        MenuBackgroundManager.renderImmediate(ctx.pose(), this.width, this.height);
        ctx.drawRect(0, 0, this.width, this.height, theme.getBackgroundColor().mulAlpha(0.4f * openAmount));

        // The box is centred in the transition's view and shrinks to fit short screens.
        this.boxHeight = Math.min(BOX_HEIGHT, frame.viewHeight() - BOX_MARGIN);
        this.boxX = frame.centerX(BOX_WIDTH);
        this.boxY = frame.centerY(this.boxHeight);
        Matrix3x2fStack pose = ctx.pose();
        // Pushes a transform around the box centre, so the animation scales about that point;
        // frame.pop must balance it before the frame ends.
        frame.push(ctx, boxX + BOX_WIDTH / 2f, boxY + this.boxHeight / 2f);
        // Mouse position in the transition's local space.
        float lx = (float) frame.toLocalX(mouseX);
        float ly = (float) frame.toLocalY(mouseY);
        Color surface = theme.getBackgroundColor().mulAlpha(openAmount * BACKGROUND_BOOST);
        ShapeRenderer.drawShadow(pose, boxX, boxY, BOX_WIDTH, this.boxHeight, SHADOW_SPREAD, RadiusFactory.all(RadiusRole.WINDOW), theme.getColor().mulAlpha(openAmount * SHADOW_ALPHA));
        // Window surface fill, then the border on top.
        ctx.drawSurface(SurfaceKind.WINDOW, boxX, boxY, BOX_WIDTH, this.boxHeight,
                WINDOW_RADIUS(), surface.getRGB());
        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawRoundedBorder(pose, boxX, boxY, BOX_WIDTH, this.boxHeight,
                HudMetrics.borderRim(), RadiusFactory.all(RadiusRole.WINDOW),
                theme.getColor().mulAlpha(openAmount));

        SizedFont titleFont = Fonts.SEMIBOLD.getFont(TITLE_FONT_SIZE);
        SizedFont hintFont = Fonts.MEDIUM.getFont(HINT_FONT_SIZE);
        Color textColor = theme.getWhite().mulAlpha(openAmount);
        Color hintColor = theme.getGrayLight().mulAlpha(openAmount);
        ctx.drawText(titleFont, TITLE, boxX + PADDING, boxY + PADDING, textColor);
        // Right-aligns the hint against the box's inner padding.
        float hintX = boxX + BOX_WIDTH - PADDING - hintFont.width(HINT);
        // Centres the smaller hint vertically on the title's line.
        float hintY = boxY + PADDING + (titleFont.height() - hintFont.height()) / 2f;
        ctx.drawText(hintFont, HINT, hintX, hintY, hintColor);

        contentX = boxX + PADDING;
        contentY = boxY + HEADER_HEIGHT;
        contentWidth = BOX_WIDTH - PADDING * 2;
        // With the full 300px box this is 300 - 30 - 10 = 260.
        visibleHeight = this.boxHeight - HEADER_HEIGHT - PADDING;

        // Clip the content area with faded edges, inset slightly off the box's sides.
        ctx.clipScroll(boxX + CLIP_INSET, contentY, boxX + BOX_WIDTH - CLIP_INSET,
                contentY + visibleHeight, ClipStack.edgeFade());
        FontRenderer.beginBatch();
        // The offset is clamped to [0, max], and the call returns the full content height that
        // sets the scroll range below.
        float measuredContent = panel.render(ctx, contentX, contentY, contentWidth, visibleHeight,
                (float) Mth.clamp(scrollHandler.getValue(), 0, scrollHandler.getMax()), openAmount, theme, lx, ly);
        FontRenderer.endBatch();
        ctx.popClip();

        // The scroll state is updated after drawing, so this frame drew with the previous frame's
        // value.
        scrollHandler.update();
        // Zero when the content fits. For example, 400px of content in a 260px view gives a max of
        // 140.
        scrollHandler.setMax(Math.max(0, measuredContent - visibleHeight));
        if (panel.consumeScrollToBottom()) {
            // Passes the negated max, the same sign convention that onMouseDragged uses with
            // jumpTo.
            scrollHandler.setTargetValue(-scrollHandler.getMax());
        }
        // The lane is 3.5 wide and is placed SCROLL_LANE_INSET in from the box's right edge.
        scrollBar.measure(boxX + BOX_WIDTH - SCROLL_LANE_INSET, contentY, 3.5f,
                visibleHeight, (float) scrollHandler.getMax(),
                (float) Mth.clamp(scrollHandler.getValue(), 0, scrollHandler.getMax()));
        scrollBar.render(ctx, theme, openAmount, lx, ly, scrollHandler.isSettled());

        // Once the close transition has finished, return to the parent screen.
        frame.pop(ctx);
        // The panel is notified before the screen is replaced.
        if (frame.isClosed()) {
            panel.onClosed();
            minecraft.gui.setScreen(parent);
        }
    }

    /**
     * Applies the menu background blur, scaled by the open progress; skipped when the scaled
     * strength rounds to zero.
     */
    private void applyAnimatedBlur(float openAmount) {
        // For example, a blurriness of 5 at openAmount 0.3 rounds 1.5 to 2. Below 0.1 it rounds to
        // 0 and no blur pass runs.
        int blurLevel = Math.round(openAmount * minecraft.options.getMenuBackgroundBlurriness());
        if (blurLevel <= 0) return;
        minecraft.gameRenderer.globalSettingsUniform.update(
                minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(), minecraft.options.glintStrength().get(),
                minecraft.level == null ? 0L : minecraft.level.getGameTime(), minecraft.getDeltaTracker(), blurLevel, minecraft.gameRenderer.mainCamera().position(),
                minecraft.options.textureFiltering().get() == TextureFilteringMethod.RGSS);
        minecraft.gameRenderer.processBlurEffect();
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // No-op - rendering handled in render().
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Clicks are dropped while the transition isn't interactive. Left clicks go to the
        // scrollbar first and only reach the panel if it doesn't take them.
        if (!frame.isInteractive()) return;
        double lx = frame.toLocalX(mouseX);
        double ly = frame.toLocalY(mouseY);
        if (button == MouseButton.LEFT && scrollBar.press(lx, ly)) return;
        panel.handleMouseClicked(lx, ly, button);
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double deltaX, double deltaY) {
        // Unlike clicks, dragging isn't gated on the transition state, so a drag started before
        // closing keeps updating.
        if (scrollBar.isDragging()) {
            // dragTo's result is negated before jumpTo, the same sign convention as the
            // scroll-to-bottom target.
            scrollHandler.jumpTo(-scrollBar.dragTo(frame.toLocalY(mouseY)));
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Release runs for every button, so any drag always ends.
        scrollBar.release();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The panel gets no keys while closing. Keys it doesn't handle fall through to the
        // superclass.
        if (!frame.isClosing() && panel.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!frame.isClosing() && panel.charTyped(codePoint, modifiers)) return true;
        // Unhandled characters, and all characters while closing, report as not consumed.
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The step is the scroll range relative to the view, times 10, clamped to [20, 60]. For
        // example, a max of 140 over 260 gives about 5.4, raised to 20, so one wheel notch moves
        // 20 / 8 = 2.5.
        float step = (float) Math.max(SCROLL_STEP_MIN, Math.min(SCROLL_STEP_MAX,
                scrollHandler.getMax() / Math.max(1, visibleHeight) * SCROLL_STEP_GAIN));
        scrollHandler.scroll(scrollY * step / SCROLL_STEP_DIVISOR);
        scrollBar.notifyScrolled();
        // Wheel events are always consumed, even while closing.
        return true;
    }

    @Override
    public void onClose() {
        // Starts the close transition instead of closing outright; render() switches to the
        // parent once it has finished.
        frame.beginClose();
    }

}
