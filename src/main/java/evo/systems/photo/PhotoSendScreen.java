/*
 * A movable popup panel shows the photo library as a scrollable three-column grid of thumbnails,
 * lets the player choose a photo to hold or delete, and switches to a friend list for sending the
 * held photo. The sendTarget field chooses the mode: null shows the grid, and a non-null photo id
 * shows friend rows. Each render pass measures the panel height again, clamps the panel's
 * position, and draws the header, body and footer. It also rebuilds the cells or rows list that
 * onMouseClicked hit-tests, so a click always acts on the layout drawn most recently. Closing goes
 * through the transition: the close button or Escape starts it, and tick clears the screen once
 * the transition reports it is closed.
 */
package evo.systems.photo;

import evo.Evolution;
import evo.render.ClipStack;
import evo.render.CornerRadii;
import evo.render.GlassBackdrop;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.EvoScreen;
import evo.systems.client.screens.menu.ScreenTransition;
import evo.systems.client.screens.menu.ScrollBar;
import evo.systems.client.screens.menu.SmoothScroll;
import evo.systems.social.SocialService;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public final class PhotoSendScreen extends EvoScreen {

    private static final float PANEL_WIDTH = 252.0F;
    private static final float PANEL_MIN_HEIGHT = 132.0F;
    private static final float PANEL_MAX_HEIGHT = 286.0F;
    private static final float PADDING = 8.0F;
    private static final float TITLE_Y = 8.0F;
    private static final float CONTENT_TOP = 30.0F;
    private static final float CONTENT_BOTTOM = 26.0F;
    private static final float CELL_GAP = 4.0F;
    private static final int COLUMNS = 3;
    private static final float SCROLLBAR_GAP = 3.0F;
    private static final float HEADER_BUTTON_SIZE = 12.0F;
    private static final float HEADER_BUTTON_Y = 6.0F;
    private static final float SELECTION_RIM = 1.2F;
    private static final float BACKGROUND_ALPHA = 0.97F;
    private static final float SHADOW_BLUR = 13.0F;
    private static final float SHADOW_ALPHA = 0.2F;
    private static final float PLACEHOLDER_ALPHA = 0.25F;
    private static final float FOOTER_GAP = 4.0F;
    private static final float SCROLL_STEP = 18.0F;
    private static final String TITLE = "Photos";
    private static final String CLOSE_GLYPH = "x";
    private static final String SEND_LABEL = "Send";
    private static final String SEND_TITLE = "Send to";
    private static final String SEND_BACK = "Back";
    private static final String SEND_EMPTY = "No friends yet";
    private static final String SEND_HINT = "Pick a friend to send this photo to";
    private static final String SENT_RESULT = "Photo sent";
    private static final float SEND_BUTTON_WIDTH = 30.0F;
    private static final float ROW_HEIGHT = 18.0F;
    private static final float ROW_GAP = 2.0F;
    private static final float ONLINE_DOT = 2.2F;
    private static final float RESULT_MILLIS = 3000.0F;
    private static final String EMPTY_TITLE = "No photos yet";
    private static final String EMPTY_HINT = "Place a tripod, frame a shot and press the shutter";
    private static final String HINT_HOLD = "LMB - hold it in your hand";
    private static final String HINT_DELETE = "RMB - delete";
    private static final String COUNT_ONE = " photo";
    private static final String COUNT_MANY = " photos";

    /**
     * Runs the open and close animation, gives the view bounds, and maps mouse coordinates into
     * panel space; the openness value it returns scales every alpha drawn here.
     */
    private final ScreenTransition frame = new ScreenTransition();
    private final SmoothScroll scrollHandler = new SmoothScroll();
    private final ScrollBar scrollBar = new ScrollBar();
    /**
     * Hit rectangles from the last grid render, holding only cells that passed the visibility
     * test, so a click can only reach a thumbnail that was actually drawn.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * Hit rectangles for the friend rows from the last friend-list render; the list is left empty
     * when there are no friends.
     */
    private final List<Row> rows = new ArrayList<>();

    private float boxX;
    private float boxY;
    private float panelHeight = PANEL_MIN_HEIGHT;
    /**
     * Lets init centre the panel only the first time it runs; after that the current position is
     * kept and only clampBox adjusts it.
     */
    private boolean positioned;
    /**
     * Holds the id of the photo being sent; while it is non-null, the header, body and footer all
     * show the friend picker.
     */
    private String sendTarget;
    /**
     * Footer message set by showResult and shown for RESULT_MILLIS after resultAt.
     */
    private String result;
    private long resultAt;

    public static void open() {
        // Loads the library before the screen is built, so the first height measurement sees the
        // current photo count.
        PhotoLibrary.getInstance().load();
        mc.gui.setScreen(new PhotoSendScreen());
    }

    protected void init() {
        frame.open();
        panelHeight = measurePanelHeight();
        frame.measure(width, height, PANEL_WIDTH, panelHeight);
        if (!positioned) {
            boxX = frame.centerX(PANEL_WIDTH);
            boxY = frame.centerY(panelHeight);
            positioned = true;
        }
    }

    /**
     * In friend mode the height is 30 + n × 20 + 26; for 3 friends that is 116, which is clamped
     * up to 132, and an empty list counts as one row. In grid mode each cell is about 73.83 px, so
     * 7 photos give 3 rows, 30 + 3 × 73.83 + 2 × 4 + 26 ≈ 285.5, and 10 photos give 4 rows, about
     * 363, which is clamped to 286 so the extra rows scroll.
     */
    private float measurePanelHeight() {
        if (sendTarget != null) {
            float rows = CONTENT_TOP + Math.max(1, SocialService.friends().size()) * (ROW_HEIGHT + ROW_GAP)
                    + CONTENT_BOTTOM;
            return Mth.clamp(rows, PANEL_MIN_HEIGHT, PANEL_MAX_HEIGHT);
        }
        int count = PhotoLibrary.getInstance().count();
        int rows = Mth.ceil(Math.max(1, count) / (float) COLUMNS);
        float grid = rows * cellSize() + (rows - 1) * CELL_GAP;
        return Mth.clamp(CONTENT_TOP + grid + CONTENT_BOTTOM, PANEL_MIN_HEIGHT, PANEL_MAX_HEIGHT);
    }

    // Grid width leaves room for the scroll bar gap and the 3.5px bar itself.
    private float cellSize() {
        // (252 − 16 − 3 − 3.5 − 8) / 3 ≈ 73.83 px for each square cell, shared by the height
        // measurement and the grid drawing.
        return (PANEL_WIDTH - PADDING * 2.0F - SCROLLBAR_GAP - 3.5F - CELL_GAP * (float) (COLUMNS - 1)) / COLUMNS;
    }

    /**
     * Escape is handled in keyPressed instead, so it can step back from the friend list or play
     * the closing animation before the screen goes away.
     */
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void tick() {
        // The screen is removed only after the closing transition has finished, never directly
        // from a click or key press.
        if (frame.isClosed()) {
            mc.gui.setScreen(null);
        }
    }

    /**
     * Overridden with no drawing, so only the panel itself is drawn over the game.
     */
    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void render(RenderContext ctx, float mouseX, float mouseY) {
        var theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Matrix3x2fStack pose = ctx.pose();

        // Measured again every frame because the photo count, the friend list and the mode can all
        // change while the screen is open.
        panelHeight = measurePanelHeight();
        frame.measure(width, height, PANEL_WIDTH, panelHeight);
        clampBox();

        // The push scales around the panel centre, and the pointer is converted into the same
        // local space, so hover tests match what is drawn during the animation.
        float openness = frame.advance();
        frame.push(ctx, boxX + PANEL_WIDTH * 0.5F, boxY + panelHeight * 0.5F);
        float pointerX = (float) frame.toLocalX(mouseX);
        float pointerY = (float) frame.toLocalY(mouseY);

        CornerRadii shape = RadiusFactory.all(RadiusRole.WINDOW);
        ShapeRenderer.drawShadow(pose, boxX, boxY, PANEL_WIDTH, panelHeight, SHADOW_BLUR, shape,
                theme.getColor().mulAlpha(openness * SHADOW_ALPHA));
        ctx.drawSurface(SurfaceKind.WINDOW, boxX, boxY, PANEL_WIDTH, panelHeight, shape,
                theme.getBackgroundColor().withAlpha(openness * BACKGROUND_ALPHA).getRGB());
        GlassBackdrop.invalidateScene();
        ShapeRenderer.drawRoundedBorder(pose, boxX, boxY, PANEL_WIDTH, panelHeight,
                HudMetrics.borderRim(), shape, theme.getColor().mulAlpha(openness));

        renderHeader(ctx, theme, openness, pointerX, pointerY);
        if (sendTarget == null) {
            renderGrid(ctx, theme, openness, pointerX, pointerY);
        } else {
            renderFriends(ctx, theme, openness, pointerX, pointerY);
        }
        renderFooter(ctx, theme, openness);

        frame.pop(ctx);
    }

    private void renderHeader(RenderContext ctx, Theme theme, float openness, float pointerX, float pointerY) {
        SizedFont title = TextRenderer.font(TextRole.TITLE);
        // The caption after the title is the photo count, with singular or plural wording, in grid
        // mode and an instruction in send mode; it is placed just after the title's width and
        // bottom-aligned with it.
        String heading = sendTarget == null ? TITLE : SEND_TITLE;
        ctx.drawText(title, heading, boxX + PADDING, boxY + TITLE_Y, theme.getWhite().mulAlpha(openness));

        int count = PhotoLibrary.getInstance().count();
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        String detail = sendTarget == null
                ? count + (count == 1 ? COUNT_ONE : COUNT_MANY)
                : SEND_HINT;
        float gap = 4.0F;
        ctx.drawText(caption, detail, boxX + PADDING + title.width(heading) + gap,
                boxY + TITLE_Y + title.height() - caption.height() - 0.5F, theme.getGrayLight().mulAlpha(openness));

        // Left edge of the close button; the Send button sits 4 px to the left of it, and
        // onMouseClicked must use the same numbers.
        float right = boxX + PANEL_WIDTH - PADDING - HEADER_BUTTON_SIZE;
        renderSendButton(ctx, theme, openness, pointerX, pointerY, right);

        float closeX = right;
        float closeY = boxY + HEADER_BUTTON_Y;
        boolean hovering = inside(pointerX, pointerY, closeX, closeY, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE);
        float fill = openness * (hovering ? 1.0F : 0.7F);
        ctx.drawSurface(SurfaceKind.CONTROL, closeX, closeY, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE,
                RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundColor().mulAlpha(fill).getRGB());
        SizedFont marker = TextRenderer.font(TextRole.CAPTION);
        float glyphX = closeX + (HEADER_BUTTON_SIZE - marker.width(CLOSE_GLYPH)) * 0.5F;
        float glyphY = closeY + (HEADER_BUTTON_SIZE - marker.height()) * 0.5F;
        ctx.drawText(marker, CLOSE_GLYPH, glyphX, glyphY, theme.getColor().mulAlpha(openness));
    }

    private void renderSendButton(RenderContext ctx, Theme theme, float openness, float pointerX, float pointerY, float right) {
        String id = PhotoGearState.getInstance().photoId();
        // Send appears only in grid mode while a photo is held; onMouseClicked makes the same
        // check before hit-testing it.
        if (sendTarget != null || id == null) {
            return;
        }
        float x = right - SEND_BUTTON_WIDTH - 4.0F;
        float y = boxY + HEADER_BUTTON_Y;
        boolean hovering = inside(pointerX, pointerY, x, y, SEND_BUTTON_WIDTH, HEADER_BUTTON_SIZE);
        float fill = openness * (hovering ? 1.0F : 0.7F);
        ctx.drawSurface(SurfaceKind.CONTROL, x, y, SEND_BUTTON_WIDTH, HEADER_BUTTON_SIZE,
                RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundColor().mulAlpha(fill).getRGB());
        SizedFont marker = TextRenderer.font(TextRole.CAPTION);
        float glyphX = x + (SEND_BUTTON_WIDTH - marker.width(SEND_LABEL)) * 0.5F;
        float glyphY = y + (HEADER_BUTTON_SIZE - marker.height()) * 0.5F;
        ctx.drawText(marker, SEND_LABEL, glyphX, glyphY, theme.getWhite().mulAlpha(openness));
    }

    private void renderFriends(RenderContext ctx, Theme theme, float openness, float pointerX, float pointerY) {
        // The rows are cleared first so that clicks never hit rows left over from an earlier frame
        // or mode.
        rows.clear();
        List<SocialService.FriendEntry> friends = SocialService.friends();
        float x = boxX + PADDING;
        float startY = boxY + CONTENT_TOP;
        float rowWidth = PANEL_WIDTH - PADDING * 2.0F;
        SizedFont body = TextRenderer.font(TextRole.BODY);
        if (friends.isEmpty()) {
            float textY = startY + 4.0F;
            ctx.drawText(body, SEND_EMPTY,
                    boxX + (PANEL_WIDTH - body.width(SEND_EMPTY)) * 0.5F, textY,
                    theme.getGray().mulAlpha(openness));
            return;
        }
        for (int index = 0; index < friends.size(); index++) {
            SocialService.FriendEntry friend = friends.get(index);
            // Rows are 20 px apart, so index 2 starts at startY + 40.
            float y = startY + index * (ROW_HEIGHT + ROW_GAP);
            boolean hovering = inside(pointerX, pointerY, x, y, rowWidth, ROW_HEIGHT);
            float fill = openness * (hovering ? 0.9F : 0.5F);
            ctx.drawSurface(SurfaceKind.ROW, x, y, rowWidth, ROW_HEIGHT, RadiusFactory.all(RadiusRole.ROW),
                    theme.getForegroundColor().mulAlpha(fill).getRGB());
            float dotX = x + 8.0F;
            // dotY is the top of the dot, one radius above the row's vertical centre, so the dot
            // is centred in the row; it uses the accent colour when the friend is online and grey
            // otherwise.
            float dotY = y + ROW_HEIGHT * 0.5F - ONLINE_DOT;
            ctx.drawRoundedRect(dotX - ONLINE_DOT, dotY, ONLINE_DOT * 2.0F, ONLINE_DOT * 2.0F,
                    RadiusFactory.uniform(ONLINE_DOT), (friend.online() ? theme.getColor() : theme.getGray()).mulAlpha(openness));
            ctx.drawText(body, friend.username(), dotX + ONLINE_DOT + 4.0F,
                    y + (ROW_HEIGHT - body.height()) * 0.5F, theme.getWhite().mulAlpha(openness));
            // Each row is recorded with the username, so a click sends to exactly the row that was
            // drawn.
            rows.add(new Row(friend.username(), x, y, rowWidth, ROW_HEIGHT));
        }
    }

    private void renderGrid(RenderContext ctx, Theme theme, float openness, float pointerX, float pointerY) {
        cells.clear();
        List<PhotoMeta> photos = PhotoLibrary.getInstance().photos();
        float x = boxX + PADDING;
        float y = boxY + CONTENT_TOP;
        // This leaves out the scroll bar lane on the right, matching the width used by cellSize.
        float areaWidth = PANEL_WIDTH - PADDING * 2.0F - SCROLLBAR_GAP - 3.5F;
        float areaHeight = panelHeight - CONTENT_TOP - CONTENT_BOTTOM;

        if (photos.isEmpty()) {
            SizedFont head = TextRenderer.font(TextRole.BODY);
            SizedFont sub = TextRenderer.font(TextRole.CAPTION);
            float midX = boxX + PANEL_WIDTH * 0.5F;
            float midY = y + areaHeight * 0.5F;
            ctx.drawText(head, EMPTY_TITLE, midX - head.width(EMPTY_TITLE) * 0.5F, midY - head.height(),
                    theme.getWhite().mulAlpha(openness));
            ctx.drawText(sub, EMPTY_HINT, midX - sub.width(EMPTY_HINT) * 0.5F, midY + 4.0F,
                    theme.getGray().mulAlpha(openness));
            // With no photos, the scroll maximum is reset to 0 so that an old offset does not
            // remain once photos exist again.
            scrollHandler.setMax(0.0);
            scrollHandler.update();
            return;
        }

        float size = cellSize();
        int rows = Mth.ceil(photos.size() / (float) COLUMNS);
        float total = rows * size + (rows - 1) * CELL_GAP;
        // For 10 photos the content is about 307.3 px tall and the area is 286 − 56 = 230, so the
        // grid can scroll by about 77.3 px.
        float maximum = Math.max(0.0F, total - areaHeight);
        scrollHandler.setMax(maximum);
        scrollHandler.update();
        float offset = (float) scrollHandler.getValue();

        ctx.clipScroll(x, y, x + areaWidth, y + areaHeight, ClipStack.edgeFade());
        String held = PhotoGearState.getInstance().photoId();
        for (int index = 0; index < photos.size(); index++) {
            PhotoMeta photo = photos.get(index);
            float cellX = x + (index % COLUMNS) * (size + CELL_GAP);
            // Index 4 falls in column 1 of row 1, so it sits one cell step right and one step
            // down, moved up by the scroll offset.
            float cellY = y + (index / COLUMNS) * (size + CELL_GAP) - offset;
            // Cells entirely above or below the clip area are neither drawn nor recorded, so
            // hidden cells cannot be clicked.
            if (cellY + size < y || cellY > y + areaHeight) {
                continue;
            }
            // When no photo is held, held is null and equals returns false, so no cell is marked.
            boolean selected = photo.id().equals(held);
            boolean hovering = inside(pointerX, pointerY, cellX, cellY, size, size);
            renderCell(ctx, theme, openness, photo, cellX, cellY, size, selected, hovering);
            cells.add(new Cell(photo.id(), cellX, cellY, size));
        }
        // This closes the clip opened by clipScroll; the scroll bar is drawn afterwards, outside
        // the clip.
        ctx.popClip();

        // The bar takes the 3.5 px lane at the right padding edge, level with the content area.
        scrollBar.measure(boxX + PANEL_WIDTH - PADDING - 3.5F, y, 3.5F, areaHeight, maximum, offset);
        scrollBar.render(ctx, theme, openness, pointerX, pointerY, scrollHandler.isSettled());
    }

    private void renderCell(RenderContext ctx, Theme theme, float openness, PhotoMeta photo,
                            float x, float y, float size, boolean selected, boolean hovering) {
        CornerRadii shape = RadiusFactory.all(RadiusRole.CARD);
        // The placeholder is always drawn, so a cell whose texture is not available yet still
        // shows as a faint square.
        ctx.drawSurface(SurfaceKind.CONTROL, x, y, size, size, shape,
                theme.getForegroundColor().mulAlpha(openness * PLACEHOLDER_ALPHA).getRGB());

        Identifier image = PhotoLibrary.getInstance().texture(photo.id());
        if (image != null) {
            // A hovered thumbnail is drawn at full opacity; otherwise it is drawn at 92 %.
            ShapeRenderer.drawRoundedTexture(ctx.pose(), image, x, y, size, size, shape,
                    Color.WHITE.mulAlpha(openness * (hovering ? 1.0F : 0.92F)));
        }
        if (selected) {
            ShapeRenderer.drawRoundedBorder(ctx.pose(), x, y, size, size, SELECTION_RIM, shape,
                    theme.getColor().mulAlpha(openness));
        }
    }

    private void renderFooter(RenderContext ctx, Theme theme, float openness) {
        SizedFont caption = TextRenderer.font(TextRole.CAPTION);
        float y = boxY + panelHeight - CONTENT_BOTTOM + FOOTER_GAP;
        // Footer priority: a recent result message for 3 s, then the Back hint in send mode, then
        // the hold and delete hints.
        if (result != null && System.currentTimeMillis() - resultAt < RESULT_MILLIS) {
            ctx.drawText(caption, result, boxX + PADDING, y, theme.getColor().mulAlpha(openness));
            return;
        }
        if (sendTarget != null) {
            ctx.drawText(caption, SEND_BACK, boxX + PADDING, y, theme.getGray().mulAlpha(openness));
            return;
        }
        ctx.drawText(caption, HINT_HOLD, boxX + PADDING, y, theme.getGray().mulAlpha(openness));
        ctx.drawText(caption, HINT_DELETE, boxX + PANEL_WIDTH - PADDING - caption.width(HINT_DELETE),
                y, theme.getGray().mulAlpha(openness));
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton event) {
        // Clicks are ignored while the transition is not interactive, for example during the open
        // or close animation.
        if (!frame.isInteractive()) {
            return;
        }
        float pointerX = (float) frame.toLocalX(mouseX);
        float pointerY = (float) frame.toLocalY(mouseY);

        // The header geometry is recomputed here and must stay identical to renderHeader and
        // renderSendButton.
        float right = boxX + PANEL_WIDTH - PADDING - HEADER_BUTTON_SIZE;
        float closeX = right;
        float closeY = boxY + HEADER_BUTTON_Y;
        if (inside(pointerX, pointerY, closeX, closeY, HEADER_BUTTON_SIZE, HEADER_BUTTON_SIZE)) {
            // The close button first leaves the friend list, and only closes the screen when
            // pressed from the grid.
            if (sendTarget != null) {
                sendTarget = null;
            } else {
                frame.beginClose();
            }
            return;
        }
        String id = PhotoGearState.getInstance().photoId();
        if (sendTarget == null && id != null) {
            float sendX = right - SEND_BUTTON_WIDTH - 4.0F;
            float sendY = closeY;
            if (inside(pointerX, pointerY, sendX, sendY, SEND_BUTTON_WIDTH, HEADER_BUTTON_SIZE)) {
                // Entering send mode stores the held photo's id; the next render shows friend rows
                // and a taller or shorter panel.
                sendTarget = id;
                return;
            }
        }
        if (sendTarget != null) {
            for (Row row : rows) {
                if (inside(pointerX, pointerY, row.x(), row.y(), row.width(), row.height())) {
                    // showResult is passed as the callback for the outcome, and sendTarget is
                    // cleared at once so the grid returns while the send is handled.
                    PhotoChatLink.send(row.username(), sendTarget, this::showResult);
                    sendTarget = null;
                    return;
                }
            }
            // In send mode, clicks that miss every row do nothing, so stale grid cells can never
            // act.
            return;
        }
        // Only the visible content area can reach a cell, so the parts of a cell under the header
        // or footer stay inert.
        float areaTop = boxY + CONTENT_TOP;
        float areaBottom = boxY + panelHeight - CONTENT_BOTTOM;
        if (pointerY < areaTop || pointerY > areaBottom) {
            return;
        }
        for (Cell cell : cells) {
            if (inside(pointerX, pointerY, cell.x(), cell.y(), cell.size(), cell.size())) {
                // A right click deletes the photo, and also drops it from the hand if it was the
                // held one, which hides the Send button.
                if (event == MouseButton.RIGHT) {
                    PhotoLibrary.getInstance().remove(cell.id());
                    if (cell.id().equals(PhotoGearState.getInstance().photoId())) {
                        PhotoGearState.getInstance().setPhoto(null);
                    }
                } else {
                    // A left click toggles: clicking the photo already held releases it, and any
                    // other photo becomes held.
                    boolean already = cell.id().equals(PhotoGearState.getInstance().photoId());
                    PhotoGearState.getInstance().setPhoto(already ? null : cell.id());
                }
                return;
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Every wheel event is consumed wherever the pointer is, moving 18 px per notch.
        scrollHandler.scroll(verticalAmount * SCROLL_STEP);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW escape key
        if (keyCode == 256) {
            // Escape mirrors the close button: it steps back from send mode first, then starts the
            // close animation.
            if (sendTarget != null) {
                sendTarget = null;
            } else {
                frame.beginClose();
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void clampBox() {
        // Keeps the whole panel inside the view rectangle that the transition measured, including
        // after the panel's height changes.
        boxX = Mth.clamp(boxX, frame.viewLeft(), frame.viewRight() - PANEL_WIDTH);
        boxY = Mth.clamp(boxY, frame.viewTop(), frame.viewBottom() - panelHeight);
    }

    private static boolean inside(float pointX, float pointY, float left, float top, float w, float h) {
        // The edges are inclusive, so a point exactly on a border counts as inside.
        return pointX >= left && pointX <= left + w && pointY >= top && pointY <= top + h;
    }

    private record Cell(String id, float x, float y, float size) {}

    private record Row(String username, float x, float y, float width, float height) {}

    private void showResult(String text) {
        // A null text shows the default "Photo sent"; the timestamp starts the 3 s footer window.
        result = text == null ? SENT_RESULT : text;
        resultAt = System.currentTimeMillis();
    }
}
