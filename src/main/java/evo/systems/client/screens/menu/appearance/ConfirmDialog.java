/*
 * Shows a modal prompt over a caller-supplied region asking whether to apply, discard or keep
 * pending theme edits, and reports the answer through a Listener. open stores the listener and
 * starts the fade and pop springs. render advances the springs, draws the scrim and the dialog,
 * and registers click regions that route button clicks through choose; the owner calls it every
 * frame while isVisible holds. keyPressed maps Enter and Escape onto the same path. choose and
 * dismiss both close the dialog and clear the listener, so each opening fires at most one choice.
 */
package evo.systems.client.screens.menu.appearance;

import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.TextRenderer;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.Elevation;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.TextRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.ClickRegions;
import evo.util.color.Color;
import org.lwjgl.glfw.GLFW;

/**
 * An in-app prompt for unsaved theme changes, drawn over a scrim.
 *
 * <p>The fade and the pop are springs held by the dialog; the pop is a {@link Spring#transform
 * transform spring} scaling the dialog about its centre. A choice dismisses the dialog and fires
 * its {@link Listener}.
 */
public final class ConfirmDialog {

    /** What the user chose for the pending edits. */
    public enum Choice {
        APPLY,
        DISCARD,
        KEEP
    }

    /** Receives the choice the dialog was opened to ask about. */
    @FunctionalInterface public interface Listener {
        void chosen(Choice choice);
    }

    /** Button order is on-screen order: Keep editing, Discard, Apply — apply last, at the right. */
    private static final Choice[] BUTTONS = { Choice.KEEP, Choice.DISCARD, Choice.APPLY };
    /**
     * Same order as BUTTONS, so index i in BUTTONS, BUTTON_LABELS, BUTTON_ICONS and buttonHits
     * describes one button.
     */
    private static final String[] BUTTON_LABELS = { "Keep editing", "Discard", "Apply" };
    /** Icon glyphs for the buttons, in button order. */
    private static final String[] BUTTON_ICONS = { "A", "G", "S" };

    private static final String TITLE = "Unsaved theme changes";
    private static final String MESSAGE = "Apply them before you move on?";
    private static final String HINT = "Enter applies  -  Esc keeps editing";

    /**
     * Preferred width; render shrinks it to the region width minus two pads when the region is
     * narrower.
     */
    private static final float WIDTH = 214f;
    private static final float PAD = 10f;
    /**
     * The bands stack top to bottom in render: pad, title, message, section gap, buttons, hint and
     * pad, 81 pixels in all.
     */
    private static final float TITLE_HEIGHT = 14f;
    private static final float MESSAGE_HEIGHT = 12f;
    private static final float HINT_HEIGHT = 10f;
    private static final float BUTTON_HEIGHT = 17f;
    private static final float BUTTON_GAP = 5f;
    private static final float SECTION_GAP = 8f;
    private static final float ICON_SIZE = 6f;
    private static final float BUTTON_ICON_SIZE = 5f;
    private static final float ICON_GAP = 5f;
    /**
     * Margin kept on each side inside a button, which the icon-and-label run must fit within.
     */
    private static final float BUTTON_ICON_GAP = 3f;

    /** The dimming scrim's strength at full fade. */
    private static final float SCRIM_ALPHA = 0.72f;
    /** The scale the dialog pops up from. */
    private static final float OPEN_SCALE = 0.94f;
    /**
     * Below this fade value a closed dialog stops drawing and isVisible turns false.
     */
    private static final float MIN_FADE = 0.01f;
    private static final float HALF = 0.5f;

    /**
     * Fade drives the alpha of both the scrim and the dialog; pop drives only the scale.
     */
    private final Spring fade = Spring.layout(MotionRole.MEDIUM, 0f);
    private final Spring pop = Spring.transform(MotionRole.MEDIUM, 0f);
    /**
     * Eases a hover progress per Choice for the buttons.
     */
    private final HoverTracker motion = new HoverTracker();
    /**
     * One hit handler per button, built once in the constructor and registered again on every
     * frame the dialog is open.
     */
    private final ClickRegions.Hit[] buttonHits = new ClickRegions.Hit[BUTTONS.length];
    /** Swallows every click while open: a click can never reach the page underneath the dialog. */
    private final ClickRegions.Hit swallow = (mouseX, mouseY) -> true;

    private Listener listener;
    private boolean open;

    /**
     * Each lambda captures its own Choice local, so every button's hit calls choose with the right
     * value.
     */
    public ConfirmDialog() {
        for (int index = 0; index < BUTTONS.length; index++) {
            Choice choice = BUTTONS[index];
            buttonHits[index] = (mouseX, mouseY) -> {
                choose(choice);
                return true;
            };
        }
    }

    /** Open the dialog, reporting the choice to {@code listener}; the pop restarts from its start scale. */
    public void open(Listener listener) {
        this.listener = listener;
        this.open = true;
        // Fade animates from its current value, so reopening during a fade-out carries on from
        // there.
        fade.animateTo(1f);
        // Jumping to 0 first restarts the pop at OPEN_SCALE even if an earlier opening left it
        // part way.
        pop.jumpTo(0f);
        pop.animateTo(1f);
    }

    public boolean isOpen() { return open; }

    /** True while open OR still fading out — the owner keeps ticking {@link #render} so the dismissal ends. */
    public boolean isVisible() { return open || fade.value() > MIN_FADE; }

    /** Animate away without firing a choice. */
    public void dismiss() {
        // Clearing the listener means a dismissed dialog can never fire a choice later.
        this.open = false;
        this.listener = null;
        fade.animateTo(0f);
        // The pop eases back to 0, shrinking the dialog toward OPEN_SCALE as it fades.
        pop.animateTo(0f);
    }

    private void choose(Choice choice) {
        // Captured before dismiss nulls the field. Dismissing first also means a listener that
        // calls open again is not undone.
        Listener chosenListener = this.listener;
        dismiss();
        if (chosenListener != null) chosenListener.chosen(choice);
    }

    /** Enter applies, Escape keeps editing; every other key is consumed so the page never sees typing under the dialog. */
    public boolean keyPressed(int keyCode) {
        // A closed dialog passes keys through so the page receives them.
        if (!open) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            choose(Choice.APPLY);
        } else if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            choose(Choice.KEEP);
        }
        // Returns true for every key while open, including keys with no action.
        return true;
    }

    /** Draw the scrim over the region and the dialog centred in it, registering the dialog's buttons on top. */
    public void render(RenderContext context, ClickRegions regions, float x, float y, float width, float height,
            float opacity, Theme theme, float mouseX, float mouseY) {
        // Both springs advance on every call, even when nothing is drawn, so the fade-out keeps
        // moving.
        float fadeValue = fade.update();
        float popValue = pop.update();
        // Stops drawing only once the dialog is both closed and faded; while open it draws even at
        // a fade near zero.
        if (fadeValue <= MIN_FADE && !open) return;
        float alpha = opacity * fadeValue;

        context.drawRoundedRect(x, y, width, height, RadiusFactory.all(RadiusRole.PANEL),
                theme.getBackgroundColor().mulAlpha(alpha * SCRIM_ALPHA));
        // While open the scrim owns the whole region, so the page underneath never takes a click.
        if (open) regions.add(x, y, width, height, swallow);

        // A narrow region shrinks the dialog to keep a pad on each side; a region 200 wide gives a
        // dialog 180 wide.
        float dialogWidth = Math.min(WIDTH, width - 2f * PAD);
        // 10 + 14 + 12 + 8 + 17 + 10 + 10 = 81 pixels.
        float dialogHeight = PAD + TITLE_HEIGHT + MESSAGE_HEIGHT + SECTION_GAP + BUTTON_HEIGHT + HINT_HEIGHT + PAD;
        float dialogX = x + (width - dialogWidth) * HALF;
        float dialogY = y + (height - dialogHeight) * HALF;

        // The pop spring scales the dialog about its own centre; shadow, surface and borders scale with it.
        float scale = OPEN_SCALE + (1f - OPEN_SCALE) * popValue;
        // The scale runs from 0.94 at pop 0 to 1.0 at pop 1, and is 0.97 halfway. The centre
        // computed here is the pivot for the transform below.
        float centreX = dialogX + dialogWidth * HALF;
        float centreY = dialogY + dialogHeight * HALF;
        // This push and the popMatrix at the end bracket every dialog draw. The early return above
        // comes before the push, so the two stay paired.
        context.pushMatrix();
        context.pose().translate(centreX, centreY);
        context.pose().scale(scale, scale);
        // Translate, scale, then translate back: the centre stays put and every other point moves
        // toward it by the scale.
        context.pose().translate(-centreX, -centreY);
        // The shadow is drawn first so the surface and borders cover it.
        ShapeRenderer.drawShadow(context.pose(), dialogX, dialogY, dialogWidth, dialogHeight,
                HudMetrics.shadowSoftness(Elevation.OVERLAY), CardSurface.radius(),
                Color.BLACK.withAlpha(alpha * HudMetrics.shadowAlpha(Elevation.OVERLAY)));
        CardSurface.surface(context, dialogX, dialogY, dialogWidth, dialogHeight, CardSurface.radius(),
                theme.getForegroundColor().getRGBWithAlpha(alpha));
        CardSurface.border(context, dialogX, dialogY, dialogWidth, dialogHeight, theme, alpha);
        CardSurface.activeBorder(context, dialogX, dialogY, dialogWidth, dialogHeight, alpha, 1f, theme.getColor());

        float innerX = dialogX + PAD;
        float titleY = dialogY + PAD;
        SizedFont iconFont = Fonts.ICONS.getFont(ICON_SIZE);
        SizedFont titleFont = TextRenderer.font(TextRole.LABEL_STRONG);
        // The title icon is centred on its glyph within the title band's height.
        context.drawText(iconFont, "d", iconFont.glyphCenterX("d", innerX, iconFont.width("d")),
                iconFont.glyphCenterY("d", titleY, TITLE_HEIGHT), theme.getColor().mulAlpha(alpha));
        // The title starts after the icon and gap, and scrolls if it is wider than the space up to
        // the right pad.
        float titleTextX = innerX + iconFont.width("d") + ICON_GAP;
        context.drawScrollingText(titleFont, TITLE, titleTextX, titleY + (TITLE_HEIGHT - titleFont.height()) * HALF,
                dialogX + dialogWidth - PAD - titleTextX, theme.getWhite().mulAlpha(alpha), true);

        float messageY = titleY + TITLE_HEIGHT;
        SizedFont messageFont = TextRenderer.font(TextRole.CAPTION);
        context.drawScrollingText(messageFont, MESSAGE, innerX, messageY + (MESSAGE_HEIGHT - messageFont.height()) * HALF,
                dialogWidth - 2f * PAD, theme.getGrayLight().mulAlpha(alpha), true);

        // The buttons sit below the message, after SECTION_GAP.
        float buttonY = messageY + MESSAGE_HEIGHT + SECTION_GAP;
        // Splits the inner width, less the gaps, evenly: at width 214 that is (214 - 20 - 10) / 3,
        // about 61.3 pixels per button.
        float buttonWidth = (dialogWidth - 2f * PAD - BUTTON_GAP * (BUTTONS.length - 1)) / BUTTONS.length;
        for (int index = 0; index < BUTTONS.length; index++) {
            // Lays the buttons out left to right in BUTTONS order, each offset by one button width
            // plus the gap.
            drawButton(context, regions, index, innerX + index * (buttonWidth + BUTTON_GAP), buttonY, buttonWidth, alpha, theme, mouseX, mouseY);
        }

        float hintY = buttonY + BUTTON_HEIGHT;
        SizedFont hintFont = TextRenderer.font(TextRole.MICRO);
        // The hint is centred on the dialog's width; the half-pixel term lowers it slightly.
        context.drawText(hintFont, HINT, dialogX + (dialogWidth - hintFont.width(HINT)) * HALF,
                hintY + (HINT_HEIGHT - hintFont.height()) * HALF + 0.5f, theme.getGray().mulAlpha(alpha));
        // Closes the scale transform before the hover frame ends.
        context.popMatrix();

        // Ends the hover tracker's frame.
        motion.endFrame();
    }

    /**
     * Primary ("Apply") takes the accent fill; the other buttons are ghosts with a hairline border.
     * A label too wide for the icon + label run scrolls centred instead.
     */
    private void drawButton(RenderContext context, ClickRegions regions, int index, float x, float y, float width, float alpha, Theme theme, float mouseX, float mouseY) {
        Choice choice = BUTTONS[index];
        boolean primary = choice == Choice.APPLY;
        // Hover counts only while open, so the buttons ease out during dismissal. The test uses
        // the progress from peekHover before this frame's hover call, with BUTTON_GAP as the room
        // to grow into.
        boolean hovered = open && ButtonDrawer.hits(mouseX, mouseY, x, y, width, BUTTON_HEIGHT,
                motion.peekHover(choice), BUTTON_GAP);
        // The progress returned here drives the plate, the fills and the label lift below.
        float progress = motion.hover(choice, hovered);
        // Paired with the end call after the label; the flag tells end whether a pop is owed.
        boolean pushedPlate = ButtonDrawer.begin(context, x, y, width, BUTTON_HEIGHT, progress, BUTTON_GAP);

        Color iconColor;
        Color labelColor;
        if (primary) {
            // Apply gets a solid accent fill, with the icon and label in the dark foreground so
            // they read against the accent.
            context.drawSurface(SurfaceKind.CONTROL, x, y, width, BUTTON_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                    theme.getColor().mulAlpha(alpha));
            ButtonDrawer.primaryHighlight(context, x, y, width, BUTTON_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                    theme.getWhite(), alpha, progress);
            iconColor = theme.getForegroundDark().mulAlpha(alpha);
            labelColor = iconColor;
        } else {
            // Ghost buttons get a faint wash and a hairline outline, with the icon in the accent
            // colour and the label lifted by hover.
            ButtonDrawer.ghost(context, x, y, width, BUTTON_HEIGHT, RadiusFactory.all(RadiusRole.CONTROL),
                    theme, alpha, progress);
            context.drawRoundedBorder(x, y, width, BUTTON_HEIGHT, HudMetrics.borderHairline(),
                    RadiusFactory.all(RadiusRole.CONTROL), theme.getForegroundLightStroke().mulAlpha(alpha));
            iconColor = theme.getColor().mulAlpha(alpha);
            labelColor = ButtonDrawer.lift(theme.getGrayLight(), theme, progress).mulAlpha(alpha);
        }

        SizedFont textFont = TextRenderer.font(TextRole.CAPTION);
        SizedFont iconFont = Fonts.ICONS.getFont(BUTTON_ICON_SIZE);
        String icon = BUTTON_ICONS[index];
        String text = BUTTON_LABELS[index];
        // The run must fit with BUTTON_ICON_GAP on both sides; a button about 61.3 wide leaves
        // about 55.3.
        if (ButtonDrawer.contentWidth(textFont, iconFont, icon, text) <= width - 2f * BUTTON_ICON_GAP) {
            ButtonDrawer.content(context, textFont, iconFont, icon, text, x, y, width, BUTTON_HEIGHT, iconColor, labelColor, progress);
        } else {
            // When the run is too wide, the icon is dropped and the label alone scrolls, centred
            // in the inner width.
            context.drawScrollingTextCentered(textFont, text, x + BUTTON_ICON_GAP, y + (BUTTON_HEIGHT - textFont.height()) * HALF,
                    width - 2f * BUTTON_ICON_GAP, labelColor.getRGB());
        }
        ButtonDrawer.end(context, pushedPlate);
        // Regions are added only while open, so the buttons stop taking clicks once the dialog is
        // dismissed and fading out.
        if (open) regions.add(x, y, width, BUTTON_HEIGHT, buttonHits[index]);
    }
}
