/*
 * Shows the popup at the front of SocialService's queue as a small toast, times it out, and turns
 * clicks into dismissals, chat navigation or accept/decline answers. Each render pass polls the
 * service and tracks when the current popup first appeared. A spring drives a fade-and-slide
 * reveal. The last label and choice flag are kept so the toast can fade out after its popup is
 * gone. The render pass also records the button x positions that onClick hit-tests, so a toast
 * must be drawn before its buttons respond.
 */
package evo.systems.social;

import evo.Evolution;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.color.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class SocialToastWidget extends AbstractWidget {
    /**
     * Popups that need a choice stay 12 s before auto-dismissal; informational ones stay 6 s.
     */
    private static final long REQUEST_TIMEOUT_MS = 12_000L;
    private static final long INFO_TIMEOUT_MS = 6_000L;
    private static final int TOAST_HEIGHT = 22;
    private static final int BUTTON_SIZE = 12;
    private static final int EDGE_PAD = 7;
    private static final int BUTTON_GAP = 6;
    private static final int BUTTON_SPACING = 4;
    private static final int TEXT_HEIGHT = 8;
    private static final float ENTRY_SLIDE = 14F;
    private static final float HIDDEN_THRESHOLD = 0.01F;
    private static final float SURFACE_ALPHA = 0.88F;
    private static final float ACCEPT_ALPHA = 0.9F;

    private static final String ACCEPT_GLYPH = "+";
    private static final String DECLINE_GLYPH = "x";
    private static final Color ACCEPT = new Color(0x58, 0xC2, 0x7D, 0xFF); // Mint green
    private static final Color DECLINE = new Color(0xE2, 0x60, 0x60, 0xFF); // Soft red

    private final Screen parent;
    private final Font textRenderer;
    private final Spring reveal = Spring.transform(MotionRole.SETTLED);
    /**
     * The popup being tracked this frame; null when the service queue is empty or the toast timed
     * out or was clicked.
     */
    private SocialService.Popup shown;
    /**
     * Kept after shown goes null so the fade-out animation still has text and button layout to
     * draw.
     */
    private String retainedLabel;
    private boolean retainedChoice;
    private long shownAt;
    private int acceptX;
    private int declineX;
    private int buttonY;

    public SocialToastWidget(Screen parent, Font textRenderer) {
        // Width starts at 0 and is reset every frame; a width of 0 means hidden, and onClick
        // ignores clicks then.
        super(10, 10, 0, TOAST_HEIGHT, Component.empty());
        this.parent = parent;
        this.textRenderer = textRenderer;
    }

    private String labelOf(SocialService.Popup p) {
        return SocialService.describe(p);
    }

    private static boolean needsChoice(SocialService.Popup p) {
        return p.kind().needsChoice();
    }

    @Override
    protected void extractWidgetRenderState(net.minecraft.client.gui.GuiGraphicsExtractor context, int mouseX, int mouseY,
            float tickDelta) {
        SocialService.Popup current = SocialService.peekPopup();
        long now = System.currentTimeMillis();
        if (current != null) {
            // Only a different popup restarts the timer, so re-polling the same popup each frame
            // keeps its original shownAt.
            if (!current.equals(shown)) {
                shown = current;
                shownAt = now;
            }
            long timeout = needsChoice(shown) ? REQUEST_TIMEOUT_MS : INFO_TIMEOUT_MS;
            // On timeout the popup is removed from the service too, so the next peek returns the
            // following popup.
            if (now - shownAt > timeout) {
                SocialService.dismissPopup();
                shown = null;
            }
        } else {
            shown = null;
        }
        if (shown != null) {
            retainedLabel = labelOf(shown);
            retainedChoice = needsChoice(shown);
        }
        // Target 1 while a popup is shown, 0 otherwise; progress then scales every alpha and the
        // slide offset.
        reveal.animateTo(shown != null ? 1F : 0F);
        float progress = reveal.update();
        // Nearly invisible toasts collapse to zero width so they neither draw nor take clicks.
        if (retainedLabel == null || progress <= HIDDEN_THRESHOLD) {
            setWidth(0);
            return;
        }
        int textWidth = textRenderer.width(retainedLabel);
        // Example: a 60 px label with a choice gives 60 + 6 + 12 + 4 + 12 = 94, and a total width
        // of 7 + 94 + 7 = 108.
        int contentWidth = textWidth + (retainedChoice ? BUTTON_GAP + BUTTON_SIZE + BUTTON_SPACING + BUTTON_SIZE : 0);
        int totalWidth = EDGE_PAD + contentWidth + EDGE_PAD;
        setWidth(totalWidth);
        int x = getX(), y = getY();
        // At progress 0.5 the toast is drawn 7 px above y, settling onto y as progress reaches 1.
        float slide = ENTRY_SLIDE * (1F - progress);
        // Fetch current theme
        Theme currentTheme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        RenderContext rc = RenderContext.of(context, mouseX, mouseY, tickDelta);
        rc.drawSurface(SurfaceKind.CARD, x, y - slide, totalWidth, TOAST_HEIGHT, RadiusFactory.all(RadiusRole.PANEL),
                currentTheme.getBackgroundColor().mulAlpha(SURFACE_ALPHA * progress));
        // Add a subtle border using the theme's color
        ShapeRenderer.drawRoundedBorder(rc.pose(), x, y - slide, totalWidth, TOAST_HEIGHT, HudMetrics.borderRim(),
                RadiusFactory.all(RadiusRole.PANEL), currentTheme.getColor().mulAlpha(progress));
        // Text is centred vertically: (22 - 8) / 2 = 7 px below the slid top edge.
        int textX = x + EDGE_PAD, baselineY = Math.round(y - slide) + (TOAST_HEIGHT - TEXT_HEIGHT) / 2;
        context.text(textRenderer, retainedLabel, textX, baselineY, currentTheme.getWhite().withAlpha(progress).getRGB(), false);
        if (!retainedChoice)
            return;
        acceptX = textX + textWidth + BUTTON_GAP;
        declineX = acceptX + BUTTON_SIZE + BUTTON_SPACING;
        // Stored without the slide offset; only the drawn position ty subtracts it.
        buttonY = y + (TOAST_HEIGHT - BUTTON_SIZE) / 2;
        float ty = buttonY - slide;
        drawChoice(rc, acceptX, ty, ACCEPT.mulAlpha(ACCEPT_ALPHA * progress), ACCEPT_GLYPH, currentTheme, progress, context);
        drawChoice(rc, declineX, ty, DECLINE.mulAlpha(ACCEPT_ALPHA * progress), DECLINE_GLYPH, currentTheme, progress, context);
    }

    private void drawChoice(RenderContext rc, int x, float y, Color color, String glyph, evo.systems.base.theme.Theme theme,
            float progress, GuiGraphicsExtractor context) {
        rc.drawRoundedRect(x, y, BUTTON_SIZE, BUTTON_SIZE, RadiusFactory.all(RadiusRole.CONTROL), color);
        int glyphWidth = textRenderer.width(glyph);
        // Centres the glyph horizontally and vertically inside the 12 px button, fading with the
        // toast.
        context.text(textRenderer, glyph, x + (BUTTON_SIZE - glyphWidth) / 2, Math.round(y) + (BUTTON_SIZE - TEXT_HEIGHT) / 2,
                theme.getWhite().withAlpha(progress).getRGB(), false);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean isDoubleClick) {
        // Ignores clicks while nothing is shown or the toast has collapsed to zero width.
        if (shown == null || getWidth() == 0)
            return;
        // If clicking a message toast (no buttons), navigate to chat
        if (shown.kind() == SocialService.PopupKind.MESSAGE) {
            // Username is read before shown is cleared, since the chat is opened afterwards.
            String username = shown.username();
            SocialService.dismissPopup();
            shown = null;
            var mc = Minecraft.getInstance();
            FriendsScreen friendsScreen = new FriendsScreen(parent);
            mc.gui.setScreen(friendsScreen);
            friendsScreen.openChatWith(username);
            return;
        }
        if (!needsChoice(shown)) {
            SocialService.dismissPopup();
            shown = null;
            return;
        }
        double mx = event.x();
        // Only the click's x is tested, against half-open ranges; clicks on the label or the gap
        // between buttons leave a choice popup pending.
        if (mx >= acceptX && mx < acceptX + BUTTON_SIZE) {
            SocialService.resolvePopup(true);
            shown = null;
        } else if (mx >= declineX && mx < declineX + BUTTON_SIZE) {
            SocialService.resolvePopup(false);
            shown = null;
        }
    }

    /**
     * Supplies no narration output.
     */
    @Override
    protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput narrationElementOutput) {
    }
}
