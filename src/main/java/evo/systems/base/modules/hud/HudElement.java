/*
 * Base of every draggable HUD element. An element keeps its top-left position and size in HUD
 * coordinates, an alignment to one of the screen's anchor points and an offset from that anchor.
 * windowResized places the element from its anchor and offset in the given HUD size; dragging,
 * collision pushes and clamping write the new position back into the offset, so the element keeps
 * its place relative to its anchor when the window changes. updatePhysics eases the drawn position
 * and scale toward the logical ones. The layout (alignment, offset and scale) is saved per element.
 */
package evo.systems.base.modules.hud;

import com.google.gson.JsonObject;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.render.anim.Spring;
import evo.systems.base.modules.impl.misc.InterfaceModule;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.Theme;
import evo.util.MinecraftAccess;

import lombok.Getter;
import lombok.Setter;

import org.joml.Vector2f;

public abstract class HudElement implements MinecraftAccess {

    private static final String ALIGN_KEY = "align";
    private static final String OFFSET_X_KEY = "offsetX";
    private static final String OFFSET_Y_KEY = "offsetY";
    private static final String SCALE_KEY = "scale";

    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 2.0f;
    /**
     * Side of the square resize handle in the element's bottom-right corner.
     */
    private static final float RESIZE_HANDLE = 6f;
    private static final float SNAP_GUIDE_WIDTH = 0.5f;

    /**
     * Anchor point of the screen the offset is measured from; the element's own size is taken off
     * for the right, bottom and centre anchors, so offset 0 keeps it fully on screen.
     */
    public enum Align {
        TOP_LEFT(0f, 0f), TOP_CENTER(0.5f, 0f), TOP_RIGHT(1f, 0f),
        CENTER(0.5f, 0.5f), CENTER_RIGHT(1f, 0.5f),
        BOTTOM_CENTER(0.5f, 1f);

        private final float horizontal;
        private final float vertical;

        Align(float horizontal, float vertical) {
            this.horizontal = horizontal;
            this.vertical = vertical;
        }
    }

    @Getter
    protected final String name;
    @Getter @Setter
    private int toggleIndex = -1;

    @Getter
    protected float x, y;
    @Getter
    protected float width, height;
    @Getter
    protected float scale = 1f;

    @Getter
    protected float renderX, renderY;
    @Getter
    protected float renderScale = 1f;

    private final Align defaultAlign;
    private final float defaultOffsetX, defaultOffsetY;
    private Align align;
    private float offsetX, offsetY;

    /**
     * Last HUD size the element was placed in; starts at the reference size its defaults were
     * laid out for.
     */
    private float screenWidth, screenHeight;
    /**
     * Scaled width the element was last anchored with, read by reanchorOnWidthChange.
     */
    private float anchoredWidth;
    private boolean dragging;

    @Getter @Setter
    private boolean settingsOpen;

    private final Spring springX = Spring.layout(MotionRole.FAST);
    private final Spring springY = Spring.layout(MotionRole.FAST);
    private final Spring springScale = Spring.layout(MotionRole.FAST, 1f);
    private boolean physicsStarted;
    private final Spring editAnimation = Spring.layout(MotionRole.MEDIUM);

    /**
     * x and y are the starting position in a HUD of referenceWidth by referenceHeight; offsetX and
     * offsetY are the default distance from the align anchor.
     */
    public HudElement(String name, float x, float y, float referenceWidth, float referenceHeight,
                      float offsetX, float offsetY, Align align) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.screenWidth = referenceWidth;
        this.screenHeight = referenceHeight;
        this.defaultAlign = align;
        this.defaultOffsetX = offsetX;
        this.defaultOffsetY = offsetY;
        this.align = align;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public abstract void render(EvoGraphics graphics);

    public void tick() {
    }

    public float scaledWidth() {
        return width * scale;
    }

    public float scaledHeight() {
        return height * scale;
    }

    public boolean isLocked() {
        return false;
    }

    public void setScale(float scale) {
        this.scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    private float anchorX(float sw) {
        return (sw - scaledWidth()) * align.horizontal;
    }

    private float anchorY(float sh) {
        return (sh - scaledHeight()) * align.vertical;
    }

    /**
     * Places the element from its anchor and offset in a HUD of the given size.
     */
    public void windowResized(float sw, float sh) {
        screenWidth = sw;
        screenHeight = sh;
        x = anchorX(sw) + offsetX;
        y = anchorY(sh) + offsetY;
        anchoredWidth = scaledWidth();
    }

    /**
     * Re-places the element only when the HUD size differs from the one it was last placed in.
     */
    public void syncWindowSize(float sw, float sh) {
        if (sw != screenWidth || sh != screenHeight) windowResized(sw, sh);
    }

    /**
     * For elements whose size morphs every frame: re-places the element once its scaled width
     * changed, so it keeps its anchor (a centred element stays centred).
     */
    protected void reanchorOnWidthChange() {
        if (dragging || scaledWidth() == anchoredWidth) return;
        windowResized(screenWidth, screenHeight);
    }

    /**
     * Back to the default anchor and offset, keeping the scale.
     */
    protected void anchorDefault() {
        align = defaultAlign;
        offsetX = defaultOffsetX;
        offsetY = defaultOffsetY;
        windowResized(screenWidth, screenHeight);
    }

    public void resetToDefault() {
        setScale(1f);
        anchorDefault();
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Keeps the element inside the HUD and stores its position as the offset from its anchor.
     */
    public void update(float sw, float sh) {
        screenWidth = sw;
        screenHeight = sh;
        x = Math.max(0f, Math.min(x, sw - scaledWidth()));
        y = Math.max(0f, Math.min(y, sh - scaledHeight()));
        offsetX = x - anchorX(sw);
        offsetY = y - anchorY(sh);
    }

    /**
     * Drag step: the top-left snaps per axis to the edge or centre of another element or the
     * screen centre that the module finds near it, a guide line marks each snapped axis, and the
     * position is kept on screen.
     */
    public void set(EvoGraphics graphics, float x, float y, InterfaceModule module, float sw, float sh) {
        dragging = true;
        Vector2f snap = module.getNearest(x, y);
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        if (snap.x != -1f) {
            x = snap.x;
            graphics.drawRect(x, 0f, SNAP_GUIDE_WIDTH, sh, theme.getColor());
        }
        if (snap.y != -1f) {
            y = snap.y;
            graphics.drawRect(0f, y, sw, SNAP_GUIDE_WIDTH, theme.getColor());
        }
        set(x, y);
        update(sw, sh);
    }

    public void release() {
        dragging = false;
    }

    /**
     * Eases the drawn position and scale toward the logical ones; the first call places them at
     * once.
     */
    public void updatePhysics() {
        if (!physicsStarted) {
            physicsStarted = true;
            springX.jumpTo(x);
            springY.jumpTo(y);
            springScale.jumpTo(scale);
        }
        renderX = springX.update(x);
        renderY = springY.update(y);
        renderScale = springScale.update(scale);
    }

    public void updateEdit(boolean inChat) {
        editAnimation.update(inChat);
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX <= x + scaledWidth() && mouseY >= y && mouseY <= y + scaledHeight();
    }

    public boolean isOverResizeHandle(double mouseX, double mouseY) {
        float right = x + scaledWidth(), bottom = y + scaledHeight();
        return mouseX >= right - RESIZE_HANDLE && mouseX <= right && mouseY >= bottom - RESIZE_HANDLE && mouseY <= bottom;
    }

    public float overlayX()      { return x; }
    public float overlayY()      { return y; }
    public float overlayWidth()  { return scaledWidth(); }
    public float overlayHeight() { return scaledHeight(); }

    /**
     * Outline shown while chat is open, brighter when highlighted, with the resize handle on an
     * unlocked highlighted or resizing element.
     */
    public void renderEditOverlay(EvoGraphics graphics, boolean highlighted, boolean resizing) {
        float alpha = editAnimation.value();
        if (alpha <= 0f) return;
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        graphics.drawRoundedBorder(overlayX(), overlayY(), overlayWidth(), overlayHeight(), HudMetrics.borderThickness(),
                RadiusFactory.uniform(HudMetrics.radiusPanel()), theme.getWhite().mulAlpha(alpha * (highlighted ? 0.8f : 0.25f)));
        if (!isLocked() && (highlighted || resizing)) {
            graphics.drawRoundedRect(x + scaledWidth() - RESIZE_HANDLE, y + scaledHeight() - RESIZE_HANDLE,
                    RESIZE_HANDLE, RESIZE_HANDLE, RadiusFactory.pill(RESIZE_HANDLE), theme.getColor().mulAlpha(alpha));
        }
    }

    public boolean handleHudClick(double mouseX, double mouseY, int button) {
        return false;
    }

    public boolean hasSettings() {
        return false;
    }

    public boolean isSettingsVisible() {
        return isSettingsOpen();
    }

    public boolean isOverSettings(double mouseX, double mouseY) {
        return false;
    }

    public boolean settingsMouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    public void renderSettings(EvoGraphics graphics) {
    }

    /**
     * Hook for drawing one sheet line of the element; nothing by default.
     */
    protected void renderXLine(EvoGraphics graphics, SheetCode line) {
    }

    public JsonObject save() {
        JsonObject json = new JsonObject();
        json.addProperty(ALIGN_KEY, align.name());
        json.addProperty(OFFSET_X_KEY, offsetX);
        json.addProperty(OFFSET_Y_KEY, offsetY);
        json.addProperty(SCALE_KEY, scale);
        return json;
    }

    /**
     * Missing keys keep the current values; an unknown alignment name keeps the current one.
     */
    public void load(JsonObject json) {
        if (json.has(ALIGN_KEY)) {
            for (Align candidate : Align.values()) {
                if (candidate.name().equals(json.get(ALIGN_KEY).getAsString())) align = candidate;
            }
        }
        if (json.has(OFFSET_X_KEY)) offsetX = json.get(OFFSET_X_KEY).getAsFloat();
        if (json.has(OFFSET_Y_KEY)) offsetY = json.get(OFFSET_Y_KEY).getAsFloat();
        if (json.has(SCALE_KEY)) setScale(json.get(SCALE_KEY).getAsFloat());
        windowResized(screenWidth, screenHeight);
    }
}
