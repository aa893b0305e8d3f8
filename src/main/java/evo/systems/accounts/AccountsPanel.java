/*
 * Draws an account-management panel inside a scrolling viewport and turns clicks and keystrokes
 * into account actions. Each render call clears and rebuilds a list of clickable regions as it
 * lays out a current-session card, an add card with a text field and two buttons, a heading, and
 * one row per account. handleMouseClicked later hit-tests those regions, so a click always acts on
 * what the last frame drew. Cards fade and lift in on a staggered ease-out timed from openedAt,
 * and hover effects use springs kept across frames. Key and character input reach the lazily
 * created text field only while it is selected.
 */
package evo.systems.accounts;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.TextField;
import evo.util.color.Color;
import evo.util.input.MouseButton;
import evo.util.math.MathUtil;
import evo.util.time.FrameClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.util.Mth;

public class AccountsPanel {
    /**
     * Radii are built on each call rather than stored in a static field.
     */
    private static CornerRadii CARD_RADIUS() { return RadiusFactory.all(RadiusRole.PANEL); }
    private static CornerRadii ROW_RADIUS() { return RadiusFactory.all(RadiusRole.CARD); }
    private static final Color ACTIVE = new Color(88, 194, 125, 255);
    private static final Color ERROR = new Color(226, 96, 96, 255);
    private static final Color MICROSOFT = new Color(96, 156, 226, 255);

    /**
     * Each successive appear index starts later by this fraction of the slow motion duration. With
     * a 300 ms duration, index 3 would start 3 × 300 × 0.18 = 162 ms after opening.
     */
    private static final float APPEAR_STEP_RATIO = 0.18f;
    private static final float APPEAR_LIFT = 8.0f;
    private static final float ROW_APPEAR_LIFT = 10.0f;

    /**
     * The Active badge alpha factor swings between 0.6 and 1.0.
     */
    private static final float BADGE_PULSE_BASE = 0.8f;
    private static final float BADGE_PULSE_SWING = 0.2f;
    private static final float BADGE_PULSE_PERIOD_FACTOR = 4.0f;

    private static final double TAU = Math.PI * 2.0;

    /**
     * A status message stays visible this long after AccountManager.getMessageAt, unless the
     * manager is busy.
     */
    private static final long MESSAGE_DWELL_MS = 4000L;

    /**
     * At full hover a button is drawn at 105% size and its background alpha rises from 0.85 to
     * 1.0.
     */
    private static final float BUTTON_HOVER_SCALE = 0.05f;
    private static final float BUTTON_HOVER_ALPHA = 0.15f;
    private static final float BUTTON_BASE_ALPHA = 0.85f;

    private static final String ACCOUNTS_HEADING_PREFIX = "ACCOUNTS - ";

    /**
     * These string keys share hoverAnimations with Account objects, which are used as keys for row
     * springs.
     */
    private static final String FIELD_HOVER_KEY = "field";
    private static final String ADD_HOVER_KEY = "add";
    private static final String MICROSOFT_HOVER_KEY = "microsoft";

    /**
     * Action codes stored in regionActions. runRegion ignores any other value.
     */
    private static final int REGION_SUBMIT = 1;
    private static final int REGION_MICROSOFT = 2;
    private static final int REGION_REMOVE = 3;
    private static final int REGION_LOGIN = 4;
    // Each region occupies {@code REGION_STRIDE} primitive slots in {@code regionBounds}:
    // [x, y, width, height]. Action and payload live in parallel arrays indexed by region.
    private static final int REGION_STRIDE = 4;
    /**
     * The region arrays start with room for 16 regions and double in size when full.
     */
    private static final int REGION_CAPACITY = 16;
    private static final int REGION_GROWTH = 2;

    private TextField inputField;

    /**
     * These arrays run in parallel. Only the first regionCount entries are valid for the current
     * frame.
     */
    private float[] regionBounds = new float[REGION_CAPACITY * REGION_STRIDE];
    private int[] regionActions = new int[REGION_CAPACITY];
    private Object[] regionPayloads = new Object[REGION_CAPACITY];
    private int regionCount;

    /**
     * Springs persist across frames, so a hover animation continues smoothly from frame to frame
     * instead of restarting.
     */
    private final Map<Object, Spring> hoverAnimations = new HashMap<>();

    /**
     * Set by renderAddCard to the lifted card rectangle. Until the first render it stays false, so
     * a click can't select the field.
     */
    private boolean fieldBoundsValid;
    private float fieldX;
    private float fieldY;
    private float fieldWidth;
    private float fieldHeight;

    /**
     * Viewport edges from the latest render. Row hover and click handling ignore points outside
     * them, with 2 px of slack.
     */
    private float viewTop;
    private float viewBottom;

    /**
     * Reference time for the staggered appear animation. onOpened resets it.
     */
    private double openedAt = FrameClock.elapsedMillis();

    /**
     * -1 never matches a list size, so the first call to accountsHeading always builds the string.
     */
    private int headingCount = -1;
    private String heading = ACCOUNTS_HEADING_PREFIX;

    public void onOpened() {
        this.openedAt = FrameClock.elapsedMillis();
    }

    /**
     * Regions are appended in draw order, and handleMouseClicked takes the first match. When the
     * 17th region arrives, all three arrays grow from 16 to 32 slots.
     */
    private void addRegion(float x, float y, float width, float height, int action, Object payload) {
        if (this.regionCount == this.regionActions.length) {
            int newCapacity = this.regionActions.length * REGION_GROWTH;
            this.regionBounds = Arrays.copyOf(this.regionBounds, newCapacity * REGION_STRIDE);
            this.regionActions = Arrays.copyOf(this.regionActions, newCapacity);
            this.regionPayloads = Arrays.copyOf(this.regionPayloads, newCapacity);
        }
        int base = this.regionCount * REGION_STRIDE;
        this.regionBounds[base] = x;
        this.regionBounds[base + 1] = y;
        this.regionBounds[base + 2] = width;
        this.regionBounds[base + 3] = height;
        this.regionActions[this.regionCount] = action;
        this.regionPayloads[this.regionCount] = payload;
        this.regionCount++;
    }

    /**
     * Only payload slots are nulled, so Account references from the previous frame are released.
     * Stale bounds and actions past regionCount are never read.
     */
    private void clearRegions() {
        Arrays.fill(this.regionPayloads, 0, this.regionCount, null);
        this.regionCount = 0;
    }

    /**
     * Remove and login cast the payload to Account. Only renderAccountRow registers those actions,
     * and it always passes the row's account.
     */
    private void runRegion(int action, Object payload) {
        switch (action) {
            case REGION_SUBMIT -> submit();
            case REGION_MICROSOFT -> AccountManager.beginMicrosoft();
            case REGION_REMOVE -> AccountManager.remove((Account) payload);
            case REGION_LOGIN -> AccountManager.login((Account) payload);
            default -> {
            }
        }
    }

    /**
     * Rebuilds the heading only when the count changes, which avoids string concatenation on every
     * frame.
     */
    private String accountsHeading(int headingCount) {
        if (headingCount != this.headingCount) {
            this.headingCount = headingCount;
            this.heading = ACCOUNTS_HEADING_PREFIX + headingCount;
        }
        return this.heading;
    }

    /**
     * The width of 120 is a starting value. renderAddCard resets the width on every frame.
     */
    private TextField inputField() {
        if (this.inputField == null) {
            this.inputField = new TextField(new UVPair(0, 0), Fonts.MEDIUM.getFont(6.0f), "Offline nickname", 120.0f);
        }
        return this.inputField;
    }

    /**
     * Cubic ease-out from 0 to 1, with each index delayed by its stagger offset. With a 300 ms
     * duration, index 2 and 258 ms elapsed: the offset is 108 ms, (258 − 108) / 300 = 0.5,
     * remaining = 0.5, and the result is 1 − 0.125 = 0.875. Before its offset an index yields 0;
     * after the full duration it yields 1.
     */
    private float appear(int index) {
        float durationMs = HudMetrics.motion(MotionRole.SLOW);
        float elapsedMs = (float) (FrameClock.elapsedMillis() - this.openedAt);
        float remaining = 1.0f - Mth.clamp((elapsedMs - index * durationMs * APPEAR_STEP_RATIO) / durationMs, 0.0f, 1.0f);
        return 1.0f - remaining * remaining * remaining;
    }

    /**
     * A spring is created at 0 on first use, then retargeted on each call. update advances it one
     * step, so each key is expected to be queried once per frame.
     */
    private float hover(Object key, boolean active) {
        Spring spring = this.hoverAnimations.computeIfAbsent(key, k -> Spring.layout(MotionRole.SETTLED, 0.0f));
        spring.animateTo(active ? 1.0f : 0.0f);
        return spring.update();
    }

    /**
     * Must run before handleMouseClicked, because it rebuilds the click regions and viewport edges
     * that clicks are tested against. The appear indices run 0 for the current card, 1 for the add
     * card, 2 for the heading and empty hint, and 3 onward for rows. Returns the total content
     * height, so the caller can size its scroll range.
     */
    public float render(RenderContext ctx, float x, float top, float width, float viewportHeight, float scroll, float alpha, Theme theme, float mouseX, float mouseY) {
        clearRegions();
        this.viewTop = top;
        this.viewBottom = top + viewportHeight;

        SizedFont semiBold = Fonts.SEMIBOLD.getFont(5.5f);
        SizedFont titleFont = Fonts.MEDIUM.getFont(7.0f);
        SizedFont hintFont = Fonts.MEDIUM.getFont(5.5f);
        Color white = theme.getWhite().mulAlpha(alpha);
        Color gray = theme.getGrayLight().mulAlpha(alpha);
        Color card = theme.getColor().mulAlpha(alpha);
        Color cardStroke = theme.getForegroundColor().mulAlpha(0.6f * alpha);
        Color cardHighlight = theme.getForegroundStroke().mulAlpha(alpha);

        // Content is laid out from the unscrolled top shifted up by scroll. Each section returns
        // the next y from its unlifted position, so the appear lift never moves later sections.
        float contentTop = top - scroll;
        float y = contentTop + 6.0f;

        y = renderCurrentCard(ctx, x, y, width, alpha, theme, titleFont, hintFont, white, gray, cardStroke, cardHighlight);
        y = renderAddCard(ctx, x, y, width, alpha, theme, mouseX, mouseY, hintFont, white, gray, card, cardStroke, cardHighlight);

        List<Account> accounts = AccountManager.all();

        float listAppear = appear(2);
        ctx.drawText(semiBold, accountsHeading(accounts.size()), x + 2.0f, y + (1.0f - listAppear) * APPEAR_LIFT, gray.mulAlpha(listAppear));
        y += semiBold.height() + 5.0f;

        if (accounts.isEmpty()) {
            ctx.drawText(hintFont, "No accounts yet. Add an offline nickname or sign in with Microsoft", x + 2.0f, y + 4.0f + (1.0f - listAppear) * APPEAR_LIFT, gray.mulAlpha(listAppear));
            y += hintFont.height() + 14.0f;
        } else {
            int index = 0;
            for (Account account : accounts) {
                // The first account uses appear index 3, so rows keep staggering after the
                // heading.
                y = renderAccountRow(ctx, x, y, width, alpha, theme, mouseX, mouseY, account, 3 + index, titleFont, hintFont, white, gray, cardStroke, cardHighlight);
                index++;
            }
        }

        // Height is measured from contentTop, so scroll cancels out. For example, a bottom y 120
        // px below contentTop returns 124.
        return (y - contentTop) + 4.0f;
    }

    /**
     * Draws only, and registers no click regions. The avatar takes height − 8 px square, and text
     * starts 7 px to its right.
     */
    private float renderCurrentCard(RenderContext ctx, float x, float y, float width, float alpha, Theme theme, SizedFont titleFont, SizedFont hintFont, Color white, Color gray, Color cardStroke, Color cardHighlight) {
        float appear = appear(0);
        float cardY = y + (1.0f - appear) * APPEAR_LIFT;
        float a = alpha * appear;

        float height = 26.0f;

        ctx.drawSurface(SurfaceKind.CARD, x, cardY, width, height, CARD_RADIUS(), cardStroke.getRGBWithAlpha(appear));
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, cardY, width, height, HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.PANEL), cardHighlight.mulAlpha(appear));

        String name = AccountManager.currentName();
        drawAvatar(ctx, x + 5.0f, cardY + 4.0f, height - 8.0f, name, theme.getColor().mulAlpha(a));
        float textX = x + 5.0f + (height - 8.0f) + 7.0f;
        ctx.drawText(titleFont, name, textX, cardY + 5.0f, white.mulAlpha(appear));
        ctx.drawText(hintFont, "Current session", textX, cardY + height - hintFont.height() - 5.0f, gray.mulAlpha(appear));
        return y + height + 6.0f;
    }

    private float renderAddCard(RenderContext ctx, float x, float y, float width, float alpha, Theme theme, float mouseX, float mouseY, SizedFont hintFont, Color white, Color gray, Color card, Color cardStroke, Color cardHighlight) {
        float appear = appear(1);
        float cardY = y + (1.0f - appear) * APPEAR_LIFT;

        float height = 26.0f;
        boolean fieldFocused = inputField().isSelected();

        // The recorded bounds cover the whole lifted card, buttons included. Clicking Add or
        // Microsoft therefore also selects the text field.
        this.fieldBoundsValid = true;
        this.fieldX = x;
        this.fieldY = cardY;
        this.fieldWidth = width;
        this.fieldHeight = height;

        ctx.drawRoundedRect(x, cardY, width, height, RadiusFactory.all(RadiusRole.PANEL), cardStroke.mulAlpha(appear));
        float fieldHover = hover(FIELD_HOVER_KEY, fieldFocused);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, cardY, width, height, HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.PANEL), cardHighlight.mix(card, 0.85f * fieldHover).mulAlpha(appear));

        SizedFont buttonFont = Fonts.SEMIBOLD.getFont(6.0f);
        float buttonHeight = height - 8.0f;
        float microsoftWidth = buttonFont.width("Microsoft") + 14.0f;
        float addWidth = 34.0f;
        // Buttons are laid out from the right edge: Microsoft sits 4 px in, and Add sits 4 px to
        // its left. The text field fills the space from x + 9 to 6 px before Add.
        float microsoftX = x + width - microsoftWidth - 4.0f;
        float addX = microsoftX - addWidth - 4.0f;
        float buttonY = cardY + 4.0f;

        inputField().setWidth(addX - (x + 9.0f) - 6.0f);
        SizedFont fieldFont = inputField().getFont();
        // The placeholder colour drops to alpha 0 while the field is focused, and uses 0.7
        // otherwise.
        inputField().render(ctx, x + 9.0f, cardY + (height - fieldFont.height()) / 2.0f, white.mulAlpha(appear), gray.mulAlpha((fieldFocused ? 0.0f : 0.7f) * appear));

        boolean addHovered = MathUtil.isHovered(mouseX, mouseY, addX, buttonY, addWidth, buttonHeight);
        drawScaledButton(ctx, addX, buttonY, addWidth, buttonHeight, "Add", buttonFont, card.mulAlpha(appear), white.mulAlpha(appear), hover(ADD_HOVER_KEY, addHovered));
        // The region uses the unscaled rectangle, so the hover zoom does not change the clickable
        // area.
        addRegion(addX, buttonY, addWidth, buttonHeight, REGION_SUBMIT, null);

        boolean microsoftHovered = MathUtil.isHovered(mouseX, mouseY, microsoftX, buttonY, microsoftWidth, buttonHeight);
        drawScaledButton(ctx, microsoftX, buttonY, microsoftWidth, buttonHeight, "Microsoft", buttonFont, MICROSOFT.mulAlpha(alpha * appear), white.mulAlpha(appear), hover(MICROSOFT_HOVER_KEY, microsoftHovered));
        addRegion(microsoftX, buttonY, microsoftWidth, buttonHeight, REGION_MICROSOFT, null);

        y += height;

        String message = AccountManager.getMessage();
        long messageElapsed = System.currentTimeMillis() - AccountManager.getMessageAt();
        // While the manager is busy, the message stays on screen regardless of its age.
        boolean showMessage = message != null && (AccountManager.isBusy() || messageElapsed < MESSAGE_DWELL_MS);
        if (showMessage) {
            // The message fades in over the fast duration and slides 4 px from the right. When not
            // busy, it also fades out over the final slow duration before the dwell ends. With a
            // 300 ms slow duration and 3850 ms elapsed, the fade-out factor is (4000 − 3850) / 300
            // = 0.5.
            float messageAppear = Mth.clamp((float) messageElapsed / HudMetrics.motion(MotionRole.FAST), 0.0f, 1.0f);
            float messageAlpha = alpha * messageAppear * (AccountManager.isBusy() ? 1.0f : Mth.clamp((float) (MESSAGE_DWELL_MS - messageElapsed) / HudMetrics.motion(MotionRole.SLOW), 0.0f, 1.0f));
            ctx.drawText(hintFont, message, x + 2.0f + (1.0f - messageAppear) * 4.0f, y + 4.0f, (AccountManager.isMessageError() ? ERROR : ACTIVE).mulAlpha(messageAlpha));
            y += hintFont.height() + 6.0f;
        }

        return y + 8.0f;
    }

    /**
     * Translating to the centre, scaling, and translating back makes the button grow around its
     * own centre rather than its top-left corner.
     */
    private void drawScaledButton(RenderContext ctx, float x, float y, float width, float height, String label, SizedFont font, Color background, Color foreground, float hover) {
        float scale = 1.0f + BUTTON_HOVER_SCALE * hover;
        float cx = x + width / 2.0f;
        float cy = y + height / 2.0f;

        ctx.pushMatrix();
        ctx.pose().translate(cx, cy);
        ctx.pose().scale(scale, scale);
        ctx.pose().translate(-cx, -cy);
        ctx.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.ROW), background.mulAlpha(BUTTON_BASE_ALPHA + BUTTON_HOVER_ALPHA * hover));
        ctx.drawText(font, label, x + (width - font.width(label)) / 2.0f, y + (height - font.height()) / 2.0f, foreground);
        ctx.popMatrix();
    }

    /**
     * The hover spring is keyed by the Account object itself. An active row always targets 0, so
     * it never shows a hover effect.
     */
    private float renderAccountRow(RenderContext ctx, float x, float y, float width, float alpha, Theme theme, float mouseX, float mouseY, Account account, int appearIndex, SizedFont titleFont, SizedFont hintFont, Color white, Color gray, Color cardStroke, Color cardHighlight) {
        float appear = appear(appearIndex);
        float rowY = y + (1.0f - appear) * ROW_APPEAR_LIFT;

        float height = 26.0f;
        boolean active = AccountManager.isActive(account);
        // The viewport check stops rows that are scrolled past the visible edges from reacting to
        // the pointer.
        boolean hovered = MathUtil.isHovered(mouseX, mouseY, x, rowY, width, height) && mouseY >= (this.viewTop - 2) && mouseY <= (this.viewBottom + 2);
        float hover = hover(account, hovered && !active);

        // Skips the shadow draw once the spring has nearly settled at zero.
        if (hover > 0.01f) {
            ShapeRenderer.drawShadow(ctx.pose(), x, rowY, width, height, 10.0f, RadiusFactory.all(RadiusRole.CARD), theme.getColor().mulAlpha(0.3f * hover * alpha * appear));
        }

        ctx.drawSurface(SurfaceKind.ROW, x, rowY, width, height, ROW_RADIUS(), cardStroke.brighter(0.04f * hover).mulAlpha(appear));

        Color border = active ? ACTIVE.mulAlpha(0.6f * alpha) : cardHighlight.mix(theme.getColor().mulAlpha(alpha), 0.5f * hover);
        ShapeRenderer.drawRoundedBorder(ctx.pose(), x, rowY, width, height, HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.CARD), border.mulAlpha(appear));

        Color avatarColor = (account.getType() == Account.Type.MICROSOFT ? MICROSOFT : theme.getColor()).mulAlpha(alpha * appear);
        drawAvatar(ctx, x + 5.0f, rowY + 4.0f, height - 8.0f, account.getName(), avatarColor);

        float textX = x + 5.0f + (height - 8.0f) + 7.0f + hover * 1.5f;
        ctx.drawText(titleFont, account.getName(), textX, rowY + 5.0f, white.mulAlpha(appear));
        ctx.drawText(hintFont, account.getType() == Account.Type.MICROSOFT ? "Microsoft" : "Offline", textX, rowY + height - hintFont.height() - 5.0f, gray.mulAlpha(appear));

        // The active row registers no regions, so clicking it does nothing.
        if (active) {
            String label = "Active";
            double periodMs = HudMetrics.motion(MotionRole.DELIBERATE) * BADGE_PULSE_PERIOD_FACTOR;
            float pulse = BADGE_PULSE_BASE + BADGE_PULSE_SWING * (float) Math.sin(TAU * FrameClock.elapsedMillis() / periodMs);
            ctx.drawText(hintFont, label, x + width - 8.0f - hintFont.width(label), rowY + (height - hintFont.height()) / 2.0f, ACTIVE.mulAlpha(alpha * appear * pulse));
        } else if (hovered) {
            float size = 11.0f;
            float crossX = x + width - 8.0f - size;
            float crossY = rowY + (height - size) / 2.0f;
            boolean crossHovered = MathUtil.isHovered(mouseX, mouseY, crossX, crossY, size, size);
            Color crossColor = (crossHovered ? ERROR : theme.getGray()).mulAlpha((0.5f + 0.4f * hover) * alpha);
            drawCross(ctx, crossX, crossY, size, crossColor, alpha);
            // Remove is registered first and is checked first. The login region ends 4 px before
            // the cross, so the two don't overlap anyway.
            addRegion(crossX, crossY, size, size, REGION_REMOVE, account);
            addRegion(x, rowY, width - 8.0f - size - 4.0f, height, REGION_LOGIN, account);
        }

        return y + height + 5.0f;
    }

    /**
     * The background is the colour at 25% of its alpha. The letter is the name's first character
     * in upper case, or "?" for an empty name.
     */
    private void drawAvatar(RenderContext ctx, float x, float y, float size, String name, Color color) {
        ctx.drawRoundedRect(x, y, size, size, RadiusFactory.all(RadiusRole.ROW), color.mulAlpha(0.25f));

        SizedFont avatarFont = Fonts.SEMIBOLD.getFont(7.0f);
        String letter = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        ctx.drawText(avatarFont, letter, x + (size - avatarFont.width(letter)) / 2.0f, y + (size - avatarFont.height()) / 2.0f, color);
    }

    /**
     * Draws a pill background, then two bars rotated 45° about the centre to form an X. With size
     * 11, each bar is 2 × 11 × 0.24 = 5.28 px long.
     */
    private void drawCross(RenderContext ctx, float x, float y, float size, Color color, float alpha) {
        ctx.drawRoundedRect(x, y, size, size, RadiusFactory.pill(size), color);

        Color line = Color.WHITE.mulAlpha(alpha);
        float centerX = x + size / 2.0f;
        float centerY = y + size / 2.0f;
        float thickness = 1.2f;
        float length = size * 0.24f;

        ctx.pushMatrix();
        ctx.pose().translate(centerX, centerY);
        ctx.pose().rotate((float) Math.toRadians(45));
        ctx.drawRoundedRect(-length, -thickness / 2.0f, length * 2.0f, thickness, RadiusFactory.pill(thickness), line);
        ctx.drawRoundedRect(-thickness / 2.0f, -length, thickness, length * 2.0f, RadiusFactory.pill(thickness), line);
        ctx.popMatrix();
    }

    /**
     * A name that is blank after trimming is ignored, and the field keeps its text. After a
     * successful add, the field is cleared.
     */
    private void submit() {
        String name = inputField().getText().trim();
        if (name.isEmpty()) {
            return;
        }
        AccountManager.addOffline(name);
        inputField().setText("");
    }

    /**
     * A left click moves focus: the field is selected only if the point lies in its recorded card
     * bounds and within the viewport. A matching region runs its action, plays a click if a sound
     * manager exists, and consumes the event. Otherwise the return value reports whether the field
     * is still focused.
     */
    public boolean handleMouseClicked(double mouseX, double mouseY, MouseButton button) {
        if (button.getButtonIndex() == 0) {
            boolean overField = this.fieldBoundsValid && MathUtil.isHovered(mouseX, mouseY, this.fieldX, this.fieldY, this.fieldWidth, this.fieldHeight) && mouseY >= (this.viewTop - 2) && mouseY <= (this.viewBottom + 2);
            inputField().setSelected(overField);
            if (overField) inputField().setSelectAll(false);
        }

        // Regions for rows scrolled just outside the viewport can still be recorded, so clicks
        // beyond the edges are not tested against them.
        if (mouseY < (this.viewTop - 2) || mouseY > (this.viewBottom + 2)) {
            return inputField().isSelected();
        }

        for (int i = 0; i < this.regionCount; i++) {
            int base = i * REGION_STRIDE;
            if (MathUtil.isHovered(mouseX, mouseY, this.regionBounds[base], this.regionBounds[base + 1], this.regionBounds[base + 2], this.regionBounds[base + 3])) {
                runRegion(this.regionActions[i], this.regionPayloads[i]);
                if (Evolution.getInstance().getSoundManager() != null) {
                    Evolution.getInstance().getSoundManager().playClick();
                }
                return true;
            }
        }
        return inputField().isSelected();
    }

    /**
     * Does nothing unless the field is focused. Keys other than submit and Escape are passed to
     * the field itself.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!inputField().isSelected()) {
            return false;
        }
        // 257 = Enter, 335 = keypad Enter: both submit.
        if (keyCode == 257 || keyCode == 335) {
            submit();
            return true;
        }
        // 256 = Escape
        if (keyCode == 256) {
            inputField().setSelected(false);
            return true;
        }
        return inputField().keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters reach the field only while it is selected.
     */
    public boolean charTyped(char chr, int modifiers) {
        if (!inputField().isSelected()) {
            return false;
        }
        return inputField().charTyped(chr, modifiers);
    }

    /**
     * Drops focus so that keys aren't captured by the field the next time the panel is shown. The
     * appear timer is reset only by onOpened.
     */
    public void onClosed() {
        inputField().setSelected(false);
    }
}
