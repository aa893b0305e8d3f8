/*
 * Renders and drives the config-menu card that saves the current settings under a typed name and
 * resets everything to defaults. The card has a header with an icon, a title and a tooltip, then a
 * name field beside a Create button, then a reset row. The text field is only created on the first
 * render, so clicks and keys that arrive before then are ignored. Resetting takes two clicks: the
 * first arms a 3000 ms window, during which the confirm button replaces the reset button.
 */
package evo.systems.client.screens.menu.cards;

import evo.Evolution;
import evo.render.BoundsCache;
import evo.render.CornerRadii;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.SurfaceKind;
import evo.render.anim.Spring;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.hud.HudMetrics;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.theme.MotionRole;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.CardSurface;
import evo.systems.client.screens.menu.HoverPlates;
import evo.systems.client.screens.menu.ScrollGlide;
import evo.systems.client.screens.menu.TextField;
import evo.systems.client.screens.menu.Tooltips;
import evo.systems.client.screens.menu.rows.ActionButtonRow;
import evo.util.color.Color;
import evo.util.input.MouseButton;

import net.minecraft.client.model.geom.builders.UVPair;

public class NewConfigCard extends CardBase {
    /**
     * Null until the first render call; every input handler checks for null before forwarding.
     */
    private TextField textBox;
    /**
     * Saves a config under the trimmed field text; a name that is blank after trimming does
     * nothing.
     */
    private final ActionButtonRow createButton;
    private final ActionButtonRow resetButton;
    private final ActionButtonRow confirmResetButton;
    /**
     * Wall-clock time in milliseconds until which the confirm button is shown; 0 (the default)
     * means not armed.
     */
    private long resetArmedUntil;

    private static final float ICON_SIZE = 6.5f;
    private static final float CARD_HEIGHT = 45f;
    // Heights of the field block and the reset row below the header; getHeight sums them.
    private static final float FIELD_BLOCK_HEIGHT = 26f;
    private static final float RESET_ROW_HEIGHT = 20f;
    /**
     * Length of the confirm window: a click at time t keeps the confirm button active until t +
     * 3000.
     */
    private static final long RESET_CONFIRM_WINDOW_MS = 3000;
    private static final float HEADER_BASE_INSET = 8f;
    /**
     * Horizontal offset of the title from the icon's inset position, leaving room for the icon
     * glyph.
     */
    private static final float TITLE_ICON_GAP = 10f;
    private static final String TITLE = "Create Config";
    private static final String HEADER_TOOLTIP = "Name a profile and click Create to save your current settings, or reset everything to defaults";

    private static CornerRadii ROW_RADIUS() {
        return RadiusFactory.all(RadiusRole.CARD);
    }
    private final BoundsCache bounds = new BoundsCache(), clickBounds = new BoundsCache();
    /**
     * Not read anywhere in this class.
     */
    private final Spring animation = Spring.layout(MotionRole.SETTLED, 0f);
    private final Spring hoverHeader = HoverPlates.spring();
    /**
     * Fed the hover state and card extent each frame, but only when the menu screen exists.
     */
    private final ScrollGlide autoScroll = new ScrollGlide();

    public NewConfigCard() {
        createButton = new ActionButtonRow((ButtonSetting) new ButtonSetting("Create", () -> {
            if (textBox != null) {
                String name = textBox.getText().trim();
                if (!name.isEmpty()) {
                    Evolution.getInstance().getConfigManager().saveConfig(name);
                    Evolution.getInstance().getMenuScreen().refreshConfigs();
                    textBox.setText("");
                    if (Evolution.getInstance().getSoundManager() != null) {
                        Evolution.getInstance().getSoundManager().playTab();
                    }
                }
            }
        }).description("Create a new configuration profile"));

        // Arms the confirm window instead of resetting, so one stray click never wipes the
        // settings.
        resetButton = new ActionButtonRow((ButtonSetting) new ButtonSetting("Reset to Default", () ->
                resetArmedUntil = System.currentTimeMillis() + RESET_CONFIRM_WINDOW_MS).description("Restore every module and theme to its default settings"));

        // Shown only while the window is open; its action clears the window whether or not the
        // reset succeeds.
        confirmResetButton = new ActionButtonRow((ButtonSetting) new ButtonSetting("Click again to confirm", this::resetToDefaults).description("Restore every module and theme to its default settings"));
    }

    private void resetToDefaults() {
        // Disarms first, so the plain reset button returns on the next frame.
        resetArmedUntil = 0;
        // The sound plays only when the config manager reports success and a sound manager is
        // present.
        if (Evolution.getInstance().getConfigManager().resetToDefaults()
                && Evolution.getInstance().getSoundManager() != null) {
            Evolution.getInstance().getSoundManager().playTab();
        }
    }

    /**
     * Chosen per call from the clock, so the button swaps back by itself once 3000 ms pass with no
     * second click.
     */
    private ActionButtonRow activeResetButton() {
        return System.currentTimeMillis() < resetArmedUntil ? confirmResetButton : resetButton;
    }

    @Override
    public void render(RenderContext context, float mouseX, float mouseY, SizedFont font, float x, float y, float width, float alpha, int mask, float lo, float hi) {
        // The field is built here rather than in the constructor, with a 100-character limit.
        if (textBox == null) {
            textBox = new TextField(new UVPair(0, 0), Fonts.MEDIUM.getFont(7), "Config name...", 100);
        }

        float headerH = cardHeaderHeight();
        float fullHeight = getHeight();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        Color foreground = theme.getForegroundColor().mulAlpha(alpha);
        Color foregroundDark = theme.getForegroundDark().mulAlpha(alpha);

        // The header-only bounds drive the header hover and the tooltip anchor; the full bounds
        // drive the card hover and mouse scaling.
        clickBounds.set(x, y, width, headerH);
        bounds.set(x, y, width, fullHeight);
        boolean hovered = bounds.contains(scaleMouseX(mouseX, bounds), scaleMouseY(mouseY, bounds));
        // The raw mouse Y is clamped to the visible range [lo, hi], so a card scrolled under the
        // clipped edge does not react.
        if (mouseY < lo || mouseY > hi) hovered = false;
        hoverAnimation.animateTo(hovered ? 1f : 0f);
        float hover = hoverAnimation.update();
        if (Evolution.getInstance().getMenuScreen() != null) {
            autoScroll.update(Evolution.getInstance().getMenuScreen(), hovered, getSettledHover(),
                    autoScrollY(y), fullHeight, width, lo, hi);
        }
        // Skip drawing when the card lies fully outside the visible range
        if (!(y > hi) && !(y + fullHeight < lo)) {
            // The outer plate is pushed before any drawing and popped at the very end, so it wraps
            // the whole card.
            boolean plate = HoverPlates.push(context, x, y, width, fullHeight, hover,
                    HoverPlates.cardAmount(width));
            boolean headerHover = HoverPlates.hits(scaleMouseX(mouseX, bounds),
                    scaleMouseY(mouseY, bounds), clickBounds, hoverHeader,
                    HoverPlates.controlAmount(width));
            if (mouseY < lo || mouseY > hi) headerHover = false;
            hoverHeader.animateTo(headerHover ? 1f : 0f);
            float headerHoverAmount = hoverHeader.update();

            // Main shell fill
            float cardSit = 1f;
            // Everything inside is drawn 1 unit in from each edge; a width of 200 gives a child
            // width of 198, and the header and full heights each lose 2.
            float childX = x + cardSit;
            float childY = y + cardSit;
            float childWidth = width - 2 * cardSit;
            headerH -= 2 * cardSit;
            float childHeight = fullHeight - 2 * cardSit;

            // Draw order is shadow, body, header plate, header content, field, buttons, then the
            // border last so it sits over the rows.
            CardSurface.restShadow(context, childX, childY, childWidth, childHeight, alpha);
            CardSurface.body(context, childX, childY, childWidth, childHeight, headerH,
                    true, foreground.getRGB(), foregroundDark.getRGB());
            HoverPlates.plateRow(context, childX, childY, childWidth, headerH,
                    HoverPlates.plateColor(theme), alpha, headerHoverAmount);
            // The header plate is pushed after the body and popped before the field row, so it
            // brackets only the icon, title and tooltip.
            boolean headerPlate = HoverPlates.push(context, childX, childY, childWidth, headerH,
                    headerHoverAmount, HoverPlates.controlAmount(childWidth));

            Color iconColor = theme.getColor().mulAlpha(alpha);
            Color headerTextColor = HoverPlates.liftText(theme.getWhite().mulAlpha(alpha),
                    theme, headerHoverAmount);
            // The inset depends on the panel radius and the header size, so the icon and title
            // stay clear of the rounded corner.
            float textInset = RadiusFactory.contentInset(
                    RadiusRole.PANEL, HEADER_BASE_INSET, childWidth, headerH);

            // Header icon
            SizedFont iconFont = Fonts.ICONS.getFont(ICON_SIZE);
            // Draws a glyph from the icon font, nudged sideways by the header hover amount and
            // centred vertically in the header.
            context.drawText(iconFont, "g",
                    childX + textInset + HoverPlates.iconShift(headerHoverAmount),
                    childY + (headerH - iconFont.height()) / 2f, iconColor);

            // Header text
            context.drawScrollingText(font, TITLE,
                    childX + textInset + TITLE_ICON_GAP, childY + (headerH - font.height()) / 2f,
                    childWidth - 2 * textInset - TITLE_ICON_GAP, headerTextColor, true);
            // The tooltip waits until the header hover animation is past halfway.
            if (headerHoverAmount > 0.5f) {
                Tooltips.tooltip(this, HEADER_TOOLTIP,
                        clickBounds.x(), clickBounds.y(), clickBounds.width(), clickBounds.height(),
                        Tooltips.Anchor.BELOW);
            }
            HoverPlates.pop(context, headerPlate);

            // "Config name..." input row
            float btnInset = 6f;
            float btnWidth = 50f;
            // Field and button sit just under the header; the field starts 3 units down and the
            // button 4.
            float rowY = childY + headerH + 3f;
            float fieldX = childX + btnInset;
            // Leaves room for the 50-unit button, the two 6-unit insets and a gap; with a child
            // width of 198 the field is 132 wide and ends at childX + 138, and the button starts
            // at childX + 140.
            float fieldWidth = childWidth - 2 * btnInset - btnWidth - 4f;
            float fieldH = 18f;

            // Field body + live focus border
            boolean focused = textBox.isSelected();
            context.drawSurface(SurfaceKind.CONTROL,
                    fieldX, rowY, fieldWidth, fieldH, ROW_RADIUS(),
                    theme.getForegroundColor().mulAlpha(0.6f * alpha));
            ShapeRenderer.drawRoundedBorder(context.pose(),
                    fieldX, rowY, fieldWidth, fieldH,
                    HudMetrics.borderHairline(), RadiusFactory.all(RadiusRole.CARD),
                    focused
                            ? theme.getColor().mulAlpha(0.85f * alpha)
                            : theme.getForegroundStroke().mulAlpha(alpha));

            // The editable area is 14 narrower than the drawn field, giving 7 units of padding on
            // each side to match the +7 x offset.
            textBox.setWidth((int) (fieldWidth - 14));
            float tbY = rowY + (fieldH - textBox.getFont().height()) / 2f;
            // The position is stored as well as passed to render so the field's own click hit-test
            // matches where it is drawn.
            textBox.setPosition(new UVPair(fieldX + 7, tbY));
            textBox.render(context, fieldX + 7, tbY,
                    theme.getWhite().mulAlpha(alpha),
                    theme.getGrayLight().mulAlpha((focused ? 0.35f : 0.75f) * alpha));

            // Create button
            float buttonY = childY + headerH + 4f;
            // The button gets mouse coordinates scaled by the card bounds, the same scaling
            // onMouseClicked uses.
            createButton.render(context,
                    (float) scaleMouseX(mouseX, bounds), (float) scaleMouseY(mouseY, bounds),
                    childX + childWidth - btnWidth - btnInset - 2, buttonY, btnWidth, alpha, 1f,
                    theme.getColor().getRGB(), theme.getWhite().getRGB(), theme.getWhite().getRGB(), theme);

            // The reset row spans the full child width, below the header plus the 26-unit field
            // block.
            activeResetButton().render(context,
                    (float) scaleMouseX(mouseX, bounds), (float) scaleMouseY(mouseY, bounds),
                    childX, childY + headerH + FIELD_BLOCK_HEIGHT, childWidth, alpha, 1f,
                    theme.getColor().getRGB(), theme.getWhite().getRGB(), theme.getWhite().getRGB(), theme);

            CardSurface.border(context, childX, childY, childWidth, childHeight, theme, alpha);
            HoverPlates.pop(context, plate);
        }
    }

    /**
     * Header height plus the field block and reset row; render derives the card's full extent from
     * this value.
     */
    @Override
    public float getHeight() {
        return cardHeaderHeight() + FIELD_BLOCK_HEIGHT + RESET_ROW_HEIGHT;
    }

    @Override
    public void onMouseClicked(double mouseX, double mouseY, MouseButton button) {
        double adjX = scaleMouseX(mouseX, bounds), adjY = scaleMouseY(mouseY, bounds);
        // Every click goes to the field, the Create button and the current reset button; each one
        // decides from the scaled coordinates whether it was hit.
        if (textBox != null) textBox.onMouseClicked(adjX, adjY, button);
        createButton.onMouseClicked(adjX, adjY, button);
        // The reset button is looked up before its action runs, so the click that arms the window
        // cannot also confirm it.
        activeResetButton().onMouseClicked(adjX, adjY, button);
    }

    @Override
    public void onMouseReleased(double mouseX, double mouseY, MouseButton button) {
    }

    @Override
    public void onMouseDragged(double mouseX, double mouseY, MouseButton button, double dx, double dy) {
    }

    /**
     * Keys reach the field only while it is selected; otherwise false is returned so the event
     * stays unconsumed.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (textBox != null && textBox.isSelected()) return textBox.keyPressed(keyCode, scanCode, modifiers);
        return false;
    }

    /**
     * Typed characters follow the same rule: forwarded only to a selected field.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (textBox != null && textBox.isSelected()) return textBox.charTyped(codePoint, modifiers);
        return false;
    }

    /**
     * The card never consumes scroll events.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /**
     * Fixed sort group 0 for ordering among cards.
     */
    @Override
    public int getSortGroup() {
        return 0;
    }

    /**
     * Places the card in the configs category, under its title as its name.
     */
    @Override
    public Category getCategory() {
        return Category.CONFIGS;
    }

    @Override
    public String getName() {
        return TITLE;
    }
}
