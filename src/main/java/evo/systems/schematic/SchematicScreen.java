/*
 * Shows a small floating panel that moves, rotates, mirrors and re-places the active schematic
 * placement. Each frame, render lays out and draws every control and stores its bounds in
 * BoundsCache fields. onMouseClicked tests the click against those stored bounds, so hit testing
 * always uses the most recently rendered layout. Drawing and hit testing both happen in the
 * panel's local space through the transform of frame. The panel position is static, so it persists
 * across openings. Pressing the pad key starts the close animation of frame, and tick closes the
 * screen once frame reports that it has finished.
 */
package evo.systems.schematic;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudStyle;
import evo.systems.base.modules.impl.builders.SchematicsModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public final class SchematicScreen extends EvoScreen {

    private static final float PANEL_WIDTH = 150.0F;

    private static final float PANEL_HEIGHT = 92.0F;

    private static final float PANEL_PAD = 8.0F;

    private static final float HEADER_HEIGHT = 20.0F;

    private static final float CELL_WIDTH = 30.0F;

    private static final float CELL_HEIGHT = 15.0F;

    private static final float CELL_GAP = 4.0F;

    private static final float ACTION_HEIGHT = 14.0F;

    private static final float STEP_BUTTON = 15.0F;

    private static final float SCREEN_MARGIN = 12.0F;

    private static final float TITLE_FONT = 7.0F;

    private static final float SUB_FONT = 5.5F;

    private static final float CELL_FONT = 6.0F;

    private static final float ICON_FONT = 5.0F;

    private static final float PLATE_ALPHA = 0.75F;

    private static final float HOVER_MIX = 0.4F;

    /**
     * Presses of the pad key within this many milliseconds after construction are passed on to
     * super instead of closing the panel.
     */
    private static final long OPEN_GUARD_MS = 220L;

    private static final int COLUMNS = 3;

    /**
     * Six move cells in three columns make two rows.
     */
    private static final int CELL_COUNT = 6;

    private static final String GLYPH_UP = "R";

    private static final String GLYPH_DOWN = "Q";

    private static final String GLYPH_RIGHT = "A";

    private static final String LABEL_LOWER = "Y-";

    private static final String LABEL_RAISE = "Y+";

    private static final String LABEL_MINUS = "-";

    private static final String LABEL_PLUS = "+";

    private static final String LABEL_HERE = "Here";

    private static final String LABEL_ROTATE = "Rotate";

    private static final String LABEL_MIRROR = "Mirror";

    private static final String STEP_FORMAT = "Step %d";

    private static final String ORIGIN_FORMAT = "%d %d %d";

    private static final String NO_SCHEMATIC = "No blueprint";

    /**
     * RIGHT_STEPS, UP_STEPS and FORWARD_STEPS are indexed by cell: 0 right -1, 1 forward +1, 2
     * right +1, 3 up -1, 4 forward -1, 5 up +1. These must stay in sync with the glyph switch in
     * render.
     */
    private static final int[] RIGHT_STEPS = {-1, 0, 1, 0, 0, 0};

    private static final int[] UP_STEPS = {0, 0, 0, -1, 0, 1};

    private static final int[] FORWARD_STEPS = {0, 1, 0, 0, -1, 0};

    /**
     * NaN means the panel has not been positioned yet; the first render puts it at the right edge,
     * vertically centered.
     */
    private static float panelX = Float.NaN;
    private static float panelY = Float.NaN;

    /**
     * The radius is looked up through RadiusFactory on every call instead of being cached in a
     * constant.
     */
    private static CornerRadii PANEL_RADIUS() {
        return RadiusFactory.all(RadiusRole.PANEL);
    }

    private static CornerRadii CELL_RADIUS() {
        return RadiusFactory.all(RadiusRole.CONTROL);
    }

    /**
     * Written by render each frame and read by onMouseClicked; a click before the first render
     * meets empty bounds.
     */
    private final BoundsCache[] cells = new BoundsCache[CELL_COUNT];

    private final BoundsCache stepDown = new BoundsCache();

    private final BoundsCache stepUp = new BoundsCache();

    private final BoundsCache rotate = new BoundsCache();

    private final BoundsCache mirror = new BoundsCache();

    private final BoundsCache here = new BoundsCache();

    private final BoundsCache header = new BoundsCache();

    private final ScreenTransition frame = new ScreenTransition();

    private final long openedAt = System.currentTimeMillis();

    /**
     * Opening progress taken from frame.advance each frame and multiplied into every color drawn.
     */
    private float openAlpha;

    private boolean dragging;

    /**
     * The offset between the grab point and the panel corner, in local space, keeps the panel from
     * jumping under the cursor while it is dragged.
     */
    private float dragOffsetX;

    private float dragOffsetY;

    public SchematicScreen() {
        for (int i = 0; i < CELL_COUNT; i++) cells[i] = new BoundsCache();
    }

    protected void init() {
        this.frame.open();
        this.frame.measure(this.width, this.height, PANEL_WIDTH, PANEL_HEIGHT);
    }

    @Override
    public boolean showsHudOverlays() {
        return true;
    }

    @Override
    public void tick() {
        // The screen is removed only after the close animation of frame has finished.
        if (this.frame.isClosed()) this.mc.gui.setScreen(null);
    }

    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(RenderContext context, float fmx, float fmy) {
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        // Measured on every frame so a window resize is picked up before clampPanel runs.
        this.frame.measure(this.width, this.height, PANEL_WIDTH, PANEL_HEIGHT);
        this.openAlpha = this.frame.advance();

        if (Float.isNaN(panelX)) {
            panelX = this.frame.viewRight() - PANEL_WIDTH - SCREEN_MARGIN;
            panelY = this.frame.centerY(PANEL_HEIGHT);
        }
        clampPanel();

        // The whole panel is authored in its own logical pixels, so it is animated as
        // one transformed layer. Hit testing uses the inverse of this same transform.
        this.frame.push(context, panelX + PANEL_WIDTH * 0.5F, panelY + PANEL_HEIGHT * 0.5F);
        // The mouse is mapped into the panel's local space so hover tests match what was drawn
        // under the transform.
        float mx = (float) this.frame.toLocalX(fmx);
        float my = (float) this.frame.toLocalY(fmy);

        // Floating shell, not a full-screen dim.
        HudStyle.surface(context, panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, PANEL_RADIUS(),
                Color.WHITE.mulAlpha(this.openAlpha));

        // Header doubles as the drag handle.
        this.header.set(panelX, panelY, PANEL_WIDTH, HEADER_HEIGHT);

        Schematic data = SchematicManager.INSTANCE.getData();
        SchematicPlacement placement = SchematicManager.INSTANCE.getPlacement();

        SizedFont title = Fonts.MEDIUM.getFont(TITLE_FONT);
        SizedFont sub = Fonts.REGULAR.getFont(SUB_FONT);
        context.drawScrollingText(title, data == null ? NO_SCHEMATIC : data.getName(),
                panelX + PANEL_PAD, panelY + 5.0F, PANEL_WIDTH - PANEL_PAD * 2,
                theme.getWhite().mulAlpha(this.openAlpha), true);
        if (placement != null) {
            BlockPos origin = placement.getOrigin();
            String coords = ORIGIN_FORMAT.formatted(origin.getX(), origin.getY(), origin.getZ());
            context.drawText(sub, coords, panelX + PANEL_WIDTH - PANEL_PAD - sub.width(coords), panelY + 6.5F,
                    theme.getGrayLight().mulAlpha(this.openAlpha));
        }

        // Move controls
        float gridWidth = CELL_WIDTH * COLUMNS + CELL_GAP * (COLUMNS - 1);
        // With three 30-wide cells and two 4-wide gaps the grid is 98 wide, so it starts (150 -
        // 98) / 2 = 26 from the panel's left edge.
        float gridX = panelX + (PANEL_WIDTH - gridWidth) / 2.0F;
        float gridY = panelY + HEADER_HEIGHT;
        SizedFont icon = Fonts.ICONS.getFont(ICON_FONT);
        SizedFont label = Fonts.MEDIUM.getFont(CELL_FONT);

        for (int i = 0; i < CELL_COUNT; i++) {
            // i % COLUMNS gives the column and i / COLUMNS the row, e.g. cell 4 lands at column 1,
            // row 1: 34 right of gridX and 19 below gridY.
            float cx = gridX + (float) (i % COLUMNS) * (CELL_WIDTH + CELL_GAP);
            float cy = gridY + (float) (i / COLUMNS) * (CELL_HEIGHT + CELL_GAP);
            this.cells[i].set(cx, cy, CELL_WIDTH, CELL_HEIGHT);
            boolean hovered = MathUtil.isHovered(mx, my, cx, cy, CELL_WIDTH, CELL_HEIGHT);
            plate(context, theme, cx, cy, CELL_WIDTH, CELL_HEIGHT, hovered);
            float ccx = cx + CELL_WIDTH * 0.5F;
            float ccy = cy + CELL_HEIGHT * 0.5F;
            Color color = hovered ? theme.getWhite() : theme.getWhiteGray();
            // Cell 0 reuses the right-pointing glyph flipped horizontally to show left.
            switch (i) {
                case 1 -> centered(context, icon, GLYPH_UP, ccx, ccy, color);
                case 4 -> centered(context, icon, GLYPH_DOWN, ccx, ccy, color);
                case 0 -> mirrored(context, icon, GLYPH_RIGHT, ccx, ccy, color);
                case 2 -> centered(context, icon, GLYPH_RIGHT, ccx, ccy, color);
                case 3 -> centered(context, label, LABEL_LOWER, ccx, ccy, color);
                default -> centered(context, label, LABEL_RAISE, ccx, ccy, color);
            }
        }

        // Step size
        float stepY = gridY + CELL_HEIGHT * 2 + 8.0F;
        this.stepDown.set(panelX + PANEL_PAD, stepY, STEP_BUTTON, ACTION_HEIGHT);
        this.stepUp.set(panelX + PANEL_WIDTH - PANEL_PAD - STEP_BUTTON, stepY, STEP_BUTTON, ACTION_HEIGHT);
        // Hover is tested against the bounds just stored, the same ones onMouseClicked uses.
        boolean hd = MathUtil.isHovered(mx, my, this.stepDown.x(), this.stepDown.y(), STEP_BUTTON, ACTION_HEIGHT);
        boolean hu = MathUtil.isHovered(mx, my, this.stepUp.x(), this.stepUp.y(), STEP_BUTTON, ACTION_HEIGHT);
        plate(context, theme, this.stepDown.x(), stepY, STEP_BUTTON, ACTION_HEIGHT, hd);
        plate(context, theme, this.stepUp.x(), stepY, STEP_BUTTON, ACTION_HEIGHT, hu);
        centered(context, label, LABEL_MINUS, this.stepDown.x() + STEP_BUTTON * 0.5F, stepY + ACTION_HEIGHT * 0.5F,
                hd ? theme.getWhite() : theme.getWhiteGray());
        centered(context, label, LABEL_PLUS, this.stepUp.x() + STEP_BUTTON * 0.5F, stepY + ACTION_HEIGHT * 0.5F,
                hu ? theme.getWhite() : theme.getWhiteGray());
        int step = SchematicsModule.INSTANCE.getNudgeStep();
        centered(context, label, STEP_FORMAT.formatted(step), panelX + PANEL_WIDTH * 0.5F,
                stepY + ACTION_HEIGHT * 0.5F, theme.getWhite());

        // Transforms and placement
        float actionY = stepY + ACTION_HEIGHT + 4.0F;
        // (150 - 16 - 8) / 3 = 42, so three buttons and two 4-wide gaps exactly fill the padded
        // width.
        float actionWidth = (PANEL_WIDTH - PANEL_PAD * 2 - 8.0F) / 3.0F;
        this.rotate.set(panelX + PANEL_PAD, actionY, actionWidth, ACTION_HEIGHT);
        this.mirror.set(this.rotate.x() + actionWidth + 4.0F, actionY, actionWidth, ACTION_HEIGHT);
        this.here.set(this.mirror.x() + actionWidth + 4.0F, actionY, actionWidth, ACTION_HEIGHT);
        action(context, theme, label, this.rotate, LABEL_ROTATE, mx, my);
        action(context, theme, label, this.mirror, LABEL_MIRROR, mx, my);
        action(context, theme, label, this.here, LABEL_HERE, mx, my);

        // Must pair with the push above, or later drawing would inherit the panel transform.
        this.frame.pop(context);
    }

    /** Keeps the floating panel inside the visible view. */
    private void clampPanel() {
        // Math.max keeps the upper bound no smaller than the lower one, so a view narrower than
        // the panel pins it to the left or top edge.
        panelX = Mth.clamp(panelX, this.frame.viewLeft(), Math.max(this.frame.viewLeft(), this.frame.viewRight() - PANEL_WIDTH));
        panelY = Mth.clamp(panelY, this.frame.viewTop(), Math.max(this.frame.viewTop(), this.frame.viewBottom() - PANEL_HEIGHT));
    }

    private void action(RenderContext context, Theme theme, SizedFont label, BoundsCache box, String text, float mx, float my) {
        boolean hovered = MathUtil.isHovered(mx, my, box.x(), box.y(), box.width(), box.height());
        plate(context, theme, box.x(), box.y(), box.width(), box.height(), hovered);
        centered(context, label, text, box.x() + box.width() / 2.0F, box.y() + box.height() / 2.0F,
                hovered ? theme.getWhite() : theme.getWhiteGray());
    }

    private void plate(RenderContext context, Theme theme, float x, float y, float w, float h, boolean hovered) {
        Color background = theme.getForegroundColor();
        // A hovered plate is blended 40% toward the theme's color.
        Color fill = hovered ? background.mix(theme.getColor(), HOVER_MIX) : background;
        // The plate's base alpha of 0.75 is scaled by the opening progress, so plates fade in with
        // the panel.
        context.drawSurface(SurfaceKind.CONTROL, x, y, w, h, CELL_RADIUS(), fill.getRGBWithAlpha(PLATE_ALPHA * this.openAlpha));
    }

    private void centered(RenderContext context, SizedFont font, String text, float cx, float cy, Color color) {
        context.drawText(font, text, cx - font.width(text) / 2.0F, cy - font.height() / 2.0F, color.mulAlpha(this.openAlpha));
    }

    /** The glyph is mirrored around its own center instead of the screen origin. */
    private void mirrored(RenderContext context, SizedFont font, String text, float cx, float cy, Color color) {
        // Translating to the center, scaling X by -1 and translating back flips the text about
        // (cx, cy) instead of about the origin.
        context.pushMatrix();
        context.pose().translate(cx, cy);
        context.pose().scale(-1.0F, 1.0F);
        context.pose().translate(-cx, -cy);
        centered(context, font, text, cx, cy, color);
        context.popMatrix();
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        // Only left clicks count, and only while frame reports the panel as interactive.
        if (button != MouseButton.LEFT || !this.frame.isInteractive()) return;
        double mx = this.frame.toLocalX(mouseX);
        double my = this.frame.toLocalY(mouseY);
        // Move cells are tested first and return right after nudging, so the checks below do not
        // see that click.
        for (int i = 0; i < CELL_COUNT; i++) {
            if (this.cells[i].contains(mx, my)) {
                SchematicsModule.INSTANCE.nudge(RIGHT_STEPS[i], UP_STEPS[i], FORWARD_STEPS[i]);
                return;
            }
        }
        if (this.stepDown.contains(mx, my)) {
            SchematicsModule.INSTANCE.adjustNudgeStep(-1);
        } else if (this.stepUp.contains(mx, my)) {
            SchematicsModule.INSTANCE.adjustNudgeStep(1);
        } else if (this.rotate.contains(mx, my)) {
            SchematicsModule.INSTANCE.cycleRotation();
        } else if (this.mirror.contains(mx, my)) {
            SchematicsModule.INSTANCE.cycleMirror();
        } else if (this.here.contains(mx, my)) {
            SchematicManager.INSTANCE.placeAtPlayer();
        } else if (this.header.contains(mx, my)) {
            this.dragging = true;
            this.dragOffsetX = (float) mx - panelX;
            this.dragOffsetY = (float) my - panelY;
        }
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double dx, double dy) {
        if (this.dragging) {
            // The new corner is the local mouse position minus the grab offset, clamped back into
            // view.
            panelX = (float) this.frame.toLocalX(mouseX) - this.dragOffsetX;
            panelY = (float) this.frame.toLocalY(mouseY) - this.dragOffsetY;
            clampPanel();
        }
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
        // Any button release ends a drag.
        this.dragging = false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Returning true consumes the key, so it does not reach super while the panel closes.
        if (keyCode == SchematicsModule.INSTANCE.getPadKeyCode()
                && (System.currentTimeMillis() - this.openedAt) > OPEN_GUARD_MS) {
            this.frame.beginClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
