/*
 * Lets the player hold a key to aim a graffiti decal at a block and release it to place the decal,
 * and draws status text and a collection row while aiming. Key, mouse and scroll events all drive
 * the shared SprayController singleton. A key press opens it, and while it reports holding,
 * scrolling and left click cycle the selection and right click erases the aimed tag. Releasing the
 * key asks the controller to spray, unless a tag was erased during that aim, then stores the
 * result, plays the sound and optionally
 * publishes it before closing. The settings are exposed through public accessors that turn seconds
 * and hours into milliseconds.
 */
package evo.systems.base.modules.impl.cosmetics;

import com.evo.eventapi.EventTarget;

import evo.Evolution;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.input.MouseButtonEvent;
import evo.systems.base.events.impl.input.ScrollEvent;
import evo.systems.base.events.impl.other.RenderOverlayEvent;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.systems.graffiti.GraffitiCatalog;
import evo.systems.graffiti.GraffitiNetwork;
import evo.systems.graffiti.GraffitiRenderer;
import evo.systems.graffiti.GraffitiStore;
import evo.systems.graffiti.GraffitiTag;
import evo.systems.graffiti.GraffitiWallet;
import evo.systems.graffiti.SprayController;
import evo.systems.graffiti.SpraySounds;
import evo.util.color.Color;
import evo.util.input.Key;
import evo.util.math.ProjectionUtil;

import java.util.List;

import net.minecraft.util.Mth;

import org.joml.Vector3f;

@ModuleInfo(
        name = "Graffiti",
        description = "Hold the key to spray your graffiti onto the block you aim at",
        category = Category.COSMETICS
)
public final class GraffitiModule extends evo.systems.base.modules.Module {
    /**
     * Single shared instance. The constructor is private, so blocksInteraction and every other
     * reader sees this one object's settings.
     */
    public static final GraffitiModule INSTANCE = new GraffitiModule();

    /**
     * Converts the second-based settings to milliseconds and back. A 30 second cooldown becomes
     * 30000 ms, and a 4200 ms remainder becomes 4.2 s.
     */
    private static final float MILLIS_PER_SECOND = 1000F;
    private static final int STATUS_FONT_SIZE = 7;
    private static final int CARD_FONT_SIZE = 7;
    private static final float STATUS_GAP = 4F;
    private static final float STATUS_LINE_GAP = 2F;
    private static final float CARD_SIZE = 26F;
    private static final float CARD_GAP = 6F;
    // Artwork inset from the card border
    private static final float CARD_PAD = 4F;
    private static final float CARD_ROW_BOTTOM = 0.2F;
    // Fraction of the padded card the artwork is drawn into
    private static final float CARD_ICON_FIT = 0.78F;
    private static final float CARD_LABEL_GAP = 3F;
    /**
     * Multiplies the plate, artwork and charge label of unselected cards. Combined with
     * CARD_PLATE_ALPHA, an idle plate ends at 0.55 * 0.45 ≈ 0.25 alpha.
     */
    private static final float CARD_IDLE_ALPHA = 0.45F;
    private static final float CARD_PLATE_ALPHA = 0.55F;
    private static final float HINT_GAP = 5F;
    private static final float PREVIEW_ALPHA = 0.92F;
    // Fraction of the preview opacity kept while the decal cannot land
    private static final float PREVIEW_BLOCKED_FADE = 0.55F;
    /**
     * Step of the Size slider. decalSize further passes the slider value through
     * GraffitiTag.clampSize.
     */
    private static final float SIZE_STEP = 0.05F;
    /**
     * Direction values passed to SprayController.cycle. Scrolling with a positive vertical value
     * steps backward, while scrolling the other way and left click step forward.
     */
    private static final int SELECT_FORWARD = 1;
    private static final int SELECT_BACKWARD = -1;
    private static final String CHARGE_PREFIX = "x";
    private static final String STATUS_TOO_FAR = "Too far from the block";
    private static final String STATUS_EMPTY = "No charges left";
    private static final String STATUS_COOLDOWN = "Graffiti once every %ds - wait %ds";
    private static final String STATUS_READY = "Release %s to spray";
    private static final String HINT_SELECT = "LMB / scroll - select";
    private static final String HINT_ERASE = "RMB - erase this graffiti";
    private static final String HINT_BUDGET = "%d/%d sprays on this server";
    private static final String KEY_UNBOUND = "the key";
    /**
     * Used with MILLIS_PER_SECOND in lifetimeMillis, so the default 24 hours gives 24 * 3600 *
     * 1000 = 86,400,000 ms.
     */
    private static final float SECONDS_PER_HOUR = 3600F;

    /**
     * A key code of -1 is treated as unbound by both onKey and keyName.
     */
    public final KeyBindSetting sprayKey = (KeyBindSetting) new KeyBindSetting("Spray key", 71)
            .description("Hold to aim, release to spray");

    private final NumberSetting size = (NumberSetting) new NumberSetting("Size", 1F, 0.25F,
            1F, SIZE_STEP)
            .description("Width of the sprayed decal in blocks");
    private final NumberSetting reach = (NumberSetting) new NumberSetting("Spray reach", 5F, 2F,
            8F, 0.5F)
            .description("How far a block can be and still be sprayed");
    private final NumberSetting preview = (NumberSetting) new NumberSetting("Preview reach", 14F, 4F, 32F, 1F)
            .description("How far the aiming preview is projected");
    private final NumberSetting distance = (NumberSetting) new NumberSetting("Render distance", 64F, 16F, 128F, 4F)
            .description("How far placed graffiti stays visible");
    private final NumberSetting alpha = (NumberSetting) new NumberSetting("Opacity", 1F, 0.1F, 1F, 0.05F)
            .description("Transparency of placed graffiti");
    private final NumberSetting fade = (NumberSetting) new NumberSetting("Fade in", 0.35F, 0F, 2F, 0.05F)
            .description("Seconds the spray takes to settle");
    private final NumberSetting cooldown = (NumberSetting) new NumberSetting("Cooldown", 30F, 0F, 120F, 1F)
            .description("Seconds between two sprays");
    private final NumberSetting lifetime = (NumberSetting) new NumberSetting("Lifetime", 24F, 1F, 168F, 1F)
            .description("Hours a fresh graffiti stays on the wall before it fades away");
    private final BooleanSetting sync = (BooleanSetting) new BooleanSetting("Sync with others", true)
            .description("Share your graffiti with Evo users on the same server");
    /**
     * The supplier ties this option to sync. showsOthers also requires sync, so turning sync off
     * hides others' graffiti whatever this toggle says.
     */
    private final BooleanSetting showOthers = (BooleanSetting) new BooleanSetting("Show others", true, sync::isEnabled)
            .description("Render graffiti sprayed by other Evo users");
    private final BooleanSetting spraySound = (BooleanSetting) new BooleanSetting("Spray sound", true)
            .description("Play the spray can when graffiti lands");
    private final BooleanSetting shareSound = (BooleanSetting) new BooleanSetting("Hear nearby sprays", true,
            () -> spraySound.isEnabled() && sync.isEnabled())
            .description("Play the can when a nearby Evo user sprays");
    /**
     * Depends on the same three toggles that sharesSpraySound checks.
     */
    private final NumberSetting hearRadius = (NumberSetting) new NumberSetting("Hearing radius", 16F, 4F, 48F, 1F,
            () -> spraySound.isEnabled() && sync.isEnabled() && shareSound.isEnabled())
            .description("How close another Evo user must be to hear a spray");
    private final BooleanSetting picker = (BooleanSetting) new BooleanSetting("Collection row", true)
            .description("Show your graffiti collection while aiming");
    private final BooleanSetting labels = (BooleanSetting) new BooleanSetting("Status labels", true)
            .description("Show charges and warnings next to the preview");
    /**
     * Calls the wallet's refillAll with 50 when pressed.
     */
    private final ButtonSetting refill = (ButtonSetting) new ButtonSetting("Refill charges",
            () -> GraffitiWallet.getInstance().refillAll(50))
            .description("Add a pack of charges to every graffiti");
    private final ButtonSetting wipe = (ButtonSetting) new ButtonSetting("Wipe my graffiti",
            GraffitiNetwork::wipeOwn)
            .description("Remove every graffiti you sprayed in this world, for everyone");

    /**
     * Reused output vector for ProjectionUtil.projectToGui, so renderStatus allocates nothing per
     * frame. Its contents are only meaningful right after a projection that returned true.
     */
    private final Vector3f projection = new Vector3f();

    /** Whether a tag was erased while this aim was held, so its release sprays nothing. */
    private boolean erased;

    private GraffitiModule() {
    }

    /**
     * Whether world interactions are held back because the module is enabled
     * and a spray is being aimed.
     */
    public static boolean blocksInteraction() {
        // The controller is a separate singleton, so its holding flag is combined with the enabled
        // state. A disabled module therefore never blocks interaction.
        return INSTANCE.isEnabled() && SprayController.getInstance().isHolding();
    }

    /**
     * Whether sprays by other users nearby play the spray sound.
     */
    public boolean sharesSpraySound() {
        // Hearing others also requires the local spray sound and sync, matching the visibility
        // rules of the two dependent settings.
        return spraySound.isEnabled() && sync.isEnabled() && shareSound.isEnabled();
    }

    public boolean syncs() {
        return sync.isEnabled();
    }

    public boolean showsOthers() {
        // Others' graffiti can only show while syncing, even if Show others stays on.
        return sync.isEnabled() && showOthers.isEnabled();
    }

    public long lifetimeMillis() {
        return (long) (lifetime.getCurrent() * SECONDS_PER_HOUR * MILLIS_PER_SECOND);
    }

    public double hearRadius() {
        return hearRadius.getCurrent();
    }

    public float decalSize() {
        // Callers get the value after GraffitiTag.clampSize, not the raw slider value.
        return GraffitiTag.clampSize(size.getCurrent());
    }

    public float renderDistance() {
        return distance.getCurrent();
    }

    public float opacity() {
        return alpha.getCurrent();
    }

    /**
     * The preview is drawn slightly more transparent than placed graffiti.
     */
    public float previewOpacity() {
        // With opacity 1 the preview draws at 0.92, and with opacity 0.5 at 0.46.
        return alpha.getCurrent() * PREVIEW_ALPHA;
    }

    public float previewBlockedFade() {
        return PREVIEW_BLOCKED_FADE;
    }

    public long fadeMillis() {
        // The default 0.35 s becomes 350 ms. The long cast drops any fraction of a millisecond.
        return (long) (fade.getCurrent() * MILLIS_PER_SECOND);
    }

    public double previewReach() {
        return preview.getCurrent();
    }

    public double sprayReach() {
        return reach.getCurrent();
    }

    public long cooldownMillis() {
        // A cooldown of 0 gives 0 ms.
        return (long) (cooldown.getCurrent() * MILLIS_PER_SECOND);
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        int key = sprayKey.getKeyCode();
        // Unbound keys and every other key are ignored before the controller is touched.
        if (key == -1 || !event.is(key)) {
            return;
        }

        SprayController controller = SprayController.getInstance();
        // Action 1 is a press, 0 a release
        if (event.getAction() == 1) {
            // Only start aiming while no screen is open
            if (mc.gui.screen() != null || mc.player == null) {
                return;
            }
            // Aligns the controller's selection with the equipped graffiti before opening, so each
            // aim starts from it.
            controller.syncSelectionToEquipped();
            controller.open();
            erased = false;
        } else if (event.getAction() == 0 && controller.isHolding()) {
            // A null result means nothing was placed. The store, sound and network are then
            // skipped, but the controller still closes. A release after an erase sprays nothing.
            GraffitiTag placed = erased ? null : controller.spray(decalSize(), GraffitiNetwork.localIdentity(), lifetimeMillis());
            if (placed != null) {
                // Added locally first, so own graffiti appears even when sync is off and nothing
                // is published.
                GraffitiStore.getInstance().add(placed);
                if (spraySound.isEnabled()) {
                    SpraySounds.playSpray(placed.x(), placed.y(), placed.z());
                }
                if (syncs()) {
                    GraffitiNetwork.publish(placed);
                }
            }
            // Runs on every release while holding, placed or not, which ends aiming and the
            // overlay.
            controller.close();
        }
    }

    @EventTarget
    public void onScroll(ScrollEvent event) {
        SprayController controller = SprayController.getInstance();
        // Scroll is only taken over while aiming, so ordinary scrolling is left alone.
        if (!controller.isHolding()) {
            return;
        }
        // Cancelled so the scroll does not also reach the game's own handling.
        event.setCancelled(true);
        controller.cycle(event.getVertical() > 0 ? SELECT_BACKWARD : SELECT_FORWARD);
    }

    @EventTarget
    public void onMouse(MouseButtonEvent event) {
        // Only presses count. Releases are ignored.
        if (event.getAction() != 1) {
            return;
        }
        SprayController controller = SprayController.getInstance();
        if (!controller.isHolding()) {
            return;
        }

        // Left button cycles the selection, right button erases the aimed graffiti
        if (event.getButton() == 0) {
            controller.cycle(SELECT_FORWARD);
        } else if (event.getButton() == 1) {
            // Passes whatever targetTag returns, which is null when no placed tag is aimed at.
            // Buttons other than 0 and 1 do nothing.
            erased |= controller.targetTag() != null;
            GraffitiNetwork.erase(controller.targetTag());
        }
    }

    @EventTarget
    public void onRender(RenderOverlayEvent event) {
        SprayController controller = SprayController.getInstance();
        // Draws nothing unless aiming with a player present. The two overlays below are
        // independent toggles.
        if (!controller.isHolding() || mc.player == null) {
            return;
        }

        EvoGraphics graphics = event.getContext();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();

        if (labels.isEnabled()) {
            renderStatus(graphics, theme, controller);
        }
        if (picker.isEnabled()) {
            renderCollection(graphics, theme, controller);
        }
    }

    /**
     * Draws the status lines centred below the projected bottom edge of the
     * aimed decal.
     */
    private void renderStatus(EvoGraphics graphics, Theme theme, SprayController controller) {
        // Without a target there is no decal edge to anchor the text to.
        if (!controller.hasTarget()) {
            return;
        }
        // The anchor is the decal's bottom edge in world space, built from the target position,
        // face, roll and current size. If projection fails, no status is drawn.
        if (!ProjectionUtil.projectToGui(GraffitiRenderer.bottomAnchor(controller.targetX(), controller.targetY(),
                controller.targetZ(), controller.targetFace(), controller.targetRoll(), decalSize()), projection)) {
            return;
        }

        SizedFont font = Fonts.BOLD.getFont(STATUS_FONT_SIZE);
        float y = projection.y + STATUS_GAP;

        // Each drawn line moves y down by the font height plus STATUS_LINE_GAP, so the lines stack
        // in this order: message, charges, budget, erase hint.
        String problem = statusMessage(controller);
        if (problem != null) {
            // READY is an instruction and is drawn in theme white. TOO_FAR, EMPTY and COOLDOWN are
            // drawn red.
            Color warning = controller.status() == SprayController.Status.READY ? theme.getWhite() : Color.RED;
            // Centred on the projected x by subtracting half the text width, so a 60 wide line at
            // x 200 starts at 170.
            graphics.drawText(font, problem, projection.x - font.width(problem) * 0.5F, y, warning);
            y += font.height() + STATUS_LINE_GAP;
        }

        String charges = CHARGE_PREFIX + controller.charges();
        graphics.drawText(font, charges, projection.x - font.width(charges) * 0.5F, y, theme.getWhite());

        // Owned sprays against the per-server budget
        if (syncs()) {
            y += font.height() + STATUS_LINE_GAP;
            // Counts the tags owned by the local identity in the store against a fixed 12.
            String budget = String.format(HINT_BUDGET,
                    GraffitiStore.getInstance().countOwned(GraffitiNetwork.localIdentity()),
                    12);
            graphics.drawText(font, budget, projection.x - font.width(budget) * 0.5F, y, theme.getGray());
        }

        // The erase hint appears only when an existing tag is aimed at, matching the right-click
        // branch in onMouse.
        if (controller.targetTag() != null) {
            y += font.height() + STATUS_LINE_GAP;
            graphics.drawText(font, HINT_ERASE, projection.x - font.width(HINT_ERASE) * 0.5F, y,
                    theme.getGray());
        }
    }

    private String statusMessage(SprayController controller) {
        // Exhaustive over the controller status, and NO_TARGET yields no message. COOLDOWN shows
        // the configured period and the remaining seconds rounded up, so 4200 ms left gives
        // ceil(4.2) = 5.
        return switch (controller.status()) {
            case NO_TARGET -> null;
            case TOO_FAR -> STATUS_TOO_FAR;
            case EMPTY -> STATUS_EMPTY;
            case COOLDOWN -> String.format(STATUS_COOLDOWN, (long) cooldown.getCurrent(),
                    Mth.ceil(controller.remainingCooldown(cooldownMillis()) / MILLIS_PER_SECOND));
            case READY -> String.format(STATUS_READY, keyName());
        };
    }

    private String keyName() {
        int key = sprayKey.getKeyCode();
        // Falls back to KEY_UNBOUND when the key is -1 or Key.getKeyName yields null or blank
        // text.
        String name = key == -1 ? null : Key.getKeyName(key);
        return name == null || name.isBlank() ? KEY_UNBOUND : name;
    }

    /**
     * Draws the graffiti collection as a centred row of equally sized cards,
     * with the selected one at full strength and underlined.
     */
    private void renderCollection(EvoGraphics graphics, Theme theme, SprayController controller) {
        List<GraffitiCatalog.Graffiti> paintings = GraffitiCatalog.all();
        // An empty catalog draws nothing, which also keeps the row width from going negative
        // through size - 1.
        if (paintings.isEmpty()) {
            return;
        }

        SizedFont font = Fonts.BOLD.getFont(CARD_FONT_SIZE);
        // Three cards give 3 * 26 + 2 * 6 = 90, so on a 480 wide GUI the row starts at (480 - 90)
        // / 2 = 195.
        float rowWidth = paintings.size() * CARD_SIZE + (paintings.size() - 1) * CARD_GAP;
        float x = (mc.getWindow().getGuiScaledWidth() - rowWidth) * 0.5F;
        // The row top sits at 80% of the GUI height.
        float y = mc.getWindow().getGuiScaledHeight() * 0.8F;

        GraffitiCatalog.Graffiti chosen = controller.selected();
        for (int i = 0; i < paintings.size(); i++) {
            GraffitiCatalog.Graffiti painting = paintings.get(i);
            // Compared by identity, so the controller's selected value must be the same object the
            // catalog returns for the card to highlight.
            boolean isSelected = painting == chosen;
            float cardX = x + i * (CARD_SIZE + CARD_GAP);

            // Idle cards are dimmed, the selected one is drawn at full strength
            float cardAlpha = isSelected ? 1F : CARD_IDLE_ALPHA;

            graphics.drawRoundedRect(cardX, y, CARD_SIZE, CARD_SIZE, RadiusFactory.all(RadiusRole.CARD),
                    theme.getForegroundColor().mulAlpha(CARD_PLATE_ALPHA * cardAlpha));

            // iconSize = (26 - 8) * 0.78 = 14.04, and iconPad = (26 - 14.04) / 2 = 5.98 centres
            // the artwork. CARD_PAD only narrows the icon and does not set its offset.
            float iconSize = (CARD_SIZE - 2F * CARD_PAD) * CARD_ICON_FIT;
            float iconPad = (CARD_SIZE - iconSize) * 0.5F;
            graphics.drawTexture(painting.getTexture(), cardX + iconPad, y + iconPad,
                    iconSize, iconSize, Color.WHITE.mulAlpha(cardAlpha));

            if (isSelected) {
                float lineHeight = 1.4F;
                // The underline is a hairline drawn inside the bottom edge of the selected card in
                // the theme colour.
                graphics.drawRoundedRect(cardX, y + CARD_SIZE - lineHeight, CARD_SIZE, lineHeight,
                        RadiusFactory.all(RadiusRole.HAIRLINE), theme.getColor());
            }

            // Remaining charges below the card
            String charges = CHARGE_PREFIX + GraffitiWallet.getInstance().charges(painting.getKey());
            // Centred under its own card, offset by the label gap below the card.
            graphics.drawText(font, charges, cardX + (CARD_SIZE - font.width(charges)) * 0.5F,
                    y + CARD_SIZE + CARD_LABEL_GAP, theme.getWhite().mulAlpha(cardAlpha));
        }

        // The selection hint is drawn only when there are at least two cards to cycle between, one
        // text line below the charge labels.
        if (paintings.size() > 1) {
            float hintY = y + CARD_SIZE + CARD_LABEL_GAP + font.height() + HINT_GAP;
            graphics.drawText(font, HINT_SELECT, (mc.getWindow().getGuiScaledWidth()
                    - font.width(HINT_SELECT)) * 0.5F, hintY, theme.getGray());
        }
    }

    @Override
    public void onDisable() {
        // Closes the controller before the superclass disable so no aiming session outlives the
        // module.
        SprayController.getInstance().close();
        super.onDisable();
    }
}
