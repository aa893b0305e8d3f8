/*
 * Draws the camera overlay each frame: a dark mask with a clear window at the module's aspect
 * ratio and corner brackets, a centred countdown, a stack of control hints, and a fading white
 * shutter flash. The render method is the single entry point; it reads aiming, countdown and aim
 * targets from the CameraController singleton, and held gear from PhotoGearState, to decide which
 * parts to draw. The only shared state is the static flash start time, which triggerFlash sets and
 * renderFlash clears once the flash has run out. The flash is drawn last, so it covers everything
 * else on the canvas.
 */
package evo.systems.photo;

import evo.Evolution;
import evo.render.CornerRadii;
import evo.render.EvoGraphics;
import evo.render.RadiusFactory;
import evo.systems.base.font.Fonts;
import evo.systems.base.font.SizedFont;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.theme.RadiusRole;
import evo.systems.base.theme.Theme;
import evo.util.MinecraftAccess;
import evo.util.color.Color;

/**
 * The viewfinder drawn while you look through the camera: a window of the module's aspect cut from a
 * fullscreen dark mask, the capture countdown, the shot flash, and the hints for whatever is held or
 * aimed at.
 */
public final class ViewfinderOverlay {

    private static final long FLASH_MILLIS = 320L;
    private static final float FLASH_PEAK = 0.85F;
    private static final float MASK_ALPHA = 0.72F;
    private static final float BRACKET_LENGTH = 14.0F;
    private static final float BRACKET_THICKNESS = 1.6F;
    private static final float BRACKET_INSET = 6.0F;
    private static final int HINT_FONT_SIZE = 7;
    private static final int COUNTDOWN_FONT_SIZE = 44;
    private static final float HINT_HOTBAR_GAP = 50.0F;
    private static final float HINT_LINE_GAP = 3.0F;
    private static final float TEXT_SHADOW_OFFSET = 0.7F;
    private static final float TEXT_SHADOW_ALPHA = 0.65F;
    private static final float COUNTDOWN_LIFT = 0.3F;
    private static final float REVEAL_MILLIS = 220.0F;
    private static final float MIN_REVEAL = 0.001F;
    private static final String HINT_PLACE = "RMB - place the tripod";
    private static final String HINT_BLOCKED = "No room for a tripod here";
    private static final String HINT_OCCUPIED = "A tripod already stands here";
    private static final String HINT_TOO_MANY = "You already placed 12 tripods";
    private static final String HINT_PICK_UP = "LMB - pick the tripod up";
    private static final String HINT_MOUNT = "RMB - look through this tripod";
    private static final String HINT_HANDHELD = "RMB - raise the camera";
    private static final String HINT_SHOOT = "LMB - shoot";
    private static final String HINT_SHOOT_TIMER = "LMB - shoot after %ds";
    private static final String HINT_CLOSE = "RMB - lower the camera";
    private static final String HINT_CANCEL = "LMB - cancel";
    private static final String HINT_HANG = "RMB - hang the photo here";
    private static final String HINT_HANG_BLOCKED = "No room for a photo here";
    private static final String HINT_HANG_OCCUPIED = "A photo already hangs here";
    private static final String HINT_HANG_TOO_MANY = "You hung too many photos already";
    private static final String HINT_HANG_EMPTY = "Pick a photo in the gallery first";
    private static final String HINT_TAKE_DOWN = "LMB - take the photo down";

    /**
     * Session time of the current flash in milliseconds, or -1 when no flash is showing;
     * renderFlash resets it to -1 once FLASH_MILLIS have passed.
     */
    private static long flashStartedAt = -1L;

    private ViewfinderOverlay() {
    }

    /** Starts the shutter flash. */
    public static void triggerFlash() {
        flashStartedAt = System.currentTimeMillis();
    }

    /**
     * Draws everything the module wants shown this frame into the overlay canvas.
     *
     * @param module the cosmetics module, for the aspect and the display toggles
     * @param graphics the canvas to draw into
     */
    public static void render(CameraModule module, EvoGraphics graphics) {
        // Without a player there is no camera state to show, so nothing is drawn, the flash
        // included.
        if (MinecraftAccess.mc.player == null) {
            return;
        }
        CameraController controller = CameraController.getInstance();
        Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
        // The mask needs both the controller's aiming state and the module toggle, while the
        // countdown and flash draw even when the viewfinder toggle is off.
        if (controller.isAiming() && module.showsViewfinder()) {
            renderViewfinder(graphics, theme, controller, module.aspect());
        }
        if (controller.isCountingDown()) {
            renderCountdown(graphics, theme, controller);
        }
        if (module.showsHints()) {
            renderHints(graphics, theme, controller, module);
        }
        // Runs every frame, even with no flash pending, because it is also what expires the flash
        // timer.
        renderFlash(graphics);
    }

    private static void renderViewfinder(EvoGraphics graphics, Theme theme, CameraController controller,
            float aspect) {
        float screenWidth = MinecraftAccess.mc.getWindow().getGuiScaledWidth();
        float screenHeight = MinecraftAccess.mc.getWindow().getGuiScaledHeight();
        // The fade-in factor starts from the moment the controller opened the camera, so the mask
        // and brackets fade in over REVEAL_MILLIS.
        float reveal = reveal(controller.openedAt());
        // Fits the largest window of the given aspect inside the screen and centres it. For
        // example, a 480x270 screen with aspect 2.0 gives width min(480, 540) = 480, height 240,
        // left 0 and top 15; with aspect 1.0 it gives a 270x270 window at left 105 and top 0.
        float windowWidth = Math.min(screenWidth, screenHeight * aspect);
        float windowHeight = Math.min(screenHeight, windowWidth / aspect);
        float windowLeft = (screenWidth - windowWidth) * 0.5F;
        float windowTop = (screenHeight - windowHeight) * 0.5F;

        // The mask is four rectangles around the window (top band, bottom band, then left and
        // right strips beside the window), so the window itself stays undimmed. Halfway through
        // the reveal, the alpha is 0.72 * 0.5 = 0.36.
        Color mask = Color.BLACK.mulAlpha(MASK_ALPHA * reveal);
        CornerRadii none = RadiusFactory.all(RadiusRole.HAIRLINE);
        graphics.drawRoundedRect(0.0F, 0.0F, screenWidth, windowTop, none, mask);
        graphics.drawRoundedRect(0.0F, windowTop + windowHeight, screenWidth,
                screenHeight - windowTop - windowHeight, none, mask);
        graphics.drawRoundedRect(0.0F, windowTop, windowLeft, windowHeight, none, mask);
        graphics.drawRoundedRect(windowLeft + windowWidth, windowTop, screenWidth - windowLeft - windowWidth,
                windowHeight, none, mask);

        // The brackets sit BRACKET_INSET inside the window on every side, so the box passed in is
        // the window shrunk by twice the inset.
        drawBrackets(graphics, theme.getWhite().mulAlpha(reveal),
                windowLeft + BRACKET_INSET, windowTop + BRACKET_INSET,
                windowWidth - 2.0F * BRACKET_INSET, windowHeight - 2.0F * BRACKET_INSET);
    }

    /**
     * Draws an L-shaped mark at each corner of the box: one horizontal and one vertical bar, each
     * BRACKET_LENGTH long and BRACKET_THICKNESS thick. The right-hand horizontal bars start at
     * right so they end flush with the box's right edge, and the bottom horizontal bars start at
     * bottom so they end flush with its lower edge.
     */
    private static void drawBrackets(EvoGraphics graphics, Color color, float x, float y,
            float width, float height) {
        CornerRadii none = RadiusFactory.all(RadiusRole.HAIRLINE);
        float right = x + width - BRACKET_LENGTH;
        float bottom = y + height - BRACKET_THICKNESS;
        graphics.drawRoundedRect(x, y, BRACKET_LENGTH, BRACKET_THICKNESS, none, color);
        graphics.drawRoundedRect(x, y, BRACKET_THICKNESS, BRACKET_LENGTH, none, color);
        graphics.drawRoundedRect(right, y, BRACKET_LENGTH, BRACKET_THICKNESS, none, color);
        graphics.drawRoundedRect(x + width - BRACKET_THICKNESS, y, BRACKET_THICKNESS, BRACKET_LENGTH, none, color);
        graphics.drawRoundedRect(x, bottom, BRACKET_LENGTH, BRACKET_THICKNESS, none, color);
        graphics.drawRoundedRect(x, y + height - BRACKET_LENGTH, BRACKET_THICKNESS, BRACKET_LENGTH, none, color);
        graphics.drawRoundedRect(right, bottom, BRACKET_LENGTH, BRACKET_THICKNESS, none, color);
        graphics.drawRoundedRect(x + width - BRACKET_THICKNESS, y + height - BRACKET_LENGTH,
                BRACKET_THICKNESS, BRACKET_LENGTH, none, color);
    }

    private static void renderCountdown(EvoGraphics graphics, Theme theme, CameraController controller) {
        int seconds = controller.remainingSeconds();
        // A zero or negative remaining time draws nothing, so no "0" is shown in the moment before
        // the shot.
        if (seconds <= 0) {
            return;
        }
        SizedFont font = Fonts.BOLD.getFont(COUNTDOWN_FONT_SIZE);
        String text = Integer.toString(seconds);
        // The number is centred horizontally and placed COUNTDOWN_LIFT of the way down the screen;
        // on a 270-high screen, its top is at 81.
        float x = (MinecraftAccess.mc.getWindow().getGuiScaledWidth() - font.width(text)) * 0.5F;
        float y = MinecraftAccess.mc.getWindow().getGuiScaledHeight() * COUNTDOWN_LIFT;
        drawShadowed(graphics, font, text, x, y, theme.getWhite());
    }

    /**
     * Draws a translucent black copy offset down and to the right first, so the real text lands on
     * top and stays readable over bright scenes.
     */
    private static void drawShadowed(EvoGraphics graphics, SizedFont font, String text, float x, float y,
            Color color) {
        graphics.drawText(font, text, x + TEXT_SHADOW_OFFSET, y + TEXT_SHADOW_OFFSET,
                Color.BLACK.mulAlpha(TEXT_SHADOW_ALPHA));
        graphics.drawText(font, text, x, y, color);
    }

    private static void renderHints(EvoGraphics graphics, Theme theme, CameraController controller,
            CameraModule module) {
        String primary = primaryHint(controller, module);
        String secondary = secondaryHint(controller);
        if (primary == null && secondary == null) {
            return;
        }
        SizedFont font = Fonts.BOLD.getFont(HINT_FONT_SIZE);
        float screenWidth = MinecraftAccess.mc.getWindow().getGuiScaledWidth();
        // Hints stack upward from a baseline HINT_HOTBAR_GAP above the hotbar. The secondary line
        // takes the lowest slot, and the primary moves up one line height plus HINT_LINE_GAP only
        // when a secondary line exists.
        float bottomY = PhotoHotbarOverlay.hotbarTop() - HINT_HOTBAR_GAP;
        if (secondary != null) {
            drawShadowed(graphics, font, secondary, (screenWidth - font.width(secondary)) * 0.5F,
                    bottomY, theme.getGrayLight());
            bottomY -= font.height() + HINT_LINE_GAP;
        }
        if (primary != null) {
            drawShadowed(graphics, font, primary, (screenWidth - font.width(primary)) * 0.5F,
                    bottomY, theme.getWhite());
        }
    }

    /**
     * Picks the main hint by priority: a running countdown, then aiming, then whatever gear is
     * held. A countdown therefore always shows the cancel hint, even while aiming.
     */
    private static String primaryHint(CameraController controller, CameraModule module) {
        if (controller.isCountingDown()) {
            return HINT_CANCEL;
        }
        if (controller.isAiming()) {
            int seconds = module.timerSeconds();
            // With a timer set, it names the delay, so a timer of 3 gives "LMB - shoot after 3s";
            // zero or less means an instant shot.
            return seconds <= 0 ? HINT_SHOOT : String.format(HINT_SHOOT_TIMER, seconds);
        }
        PhotoGear gear = PhotoGearState.getInstance().heldGear();
        if (gear == PhotoGear.CAMERA) {
            // Holding the camera while aiming at a tripod offers to look through it; otherwise it
            // offers the handheld view.
            return controller.aimedTripod() != null ? HINT_MOUNT : HINT_HANDHELD;
        }
        if (gear == PhotoGear.PHOTO) {
            return photoHint(controller);
        }
        // Any other gear, or nothing held, gives no primary hint.
        if (gear != PhotoGear.TRIPOD) {
            return null;
        }
        // Aiming at an existing tripod takes precedence over the placement result, so the pick-up
        // hint replaces any placement message.
        if (controller.aimedTripod() != null) {
            return HINT_PICK_UP;
        }
        return switch (controller.placement()) {
            case READY -> HINT_PLACE;
            case BLOCKED -> HINT_BLOCKED;
            case OCCUPIED -> HINT_OCCUPIED;
            case TOO_MANY -> HINT_TOO_MANY;
            // For the tripod, both EMPTY and NONE placement results show no hint.
            case EMPTY, NONE -> null;
        };
    }

    private static String photoHint(CameraController controller) {
        PhotoFrame frame = controller.aimedFrame();
        // An aimed frame wins over placement: the owner may take it down, and anyone else sees the
        // same message as an occupied spot.
        if (frame != null) {
            return frame.owner().equals(CameraController.localIdentity())
                    ? HINT_TAKE_DOWN : HINT_HANG_OCCUPIED;
        }
        return switch (controller.framePlacement()) {
            case READY -> HINT_HANG;
            case BLOCKED -> HINT_HANG_BLOCKED;
            case OCCUPIED -> HINT_HANG_OCCUPIED;
            case TOO_MANY -> HINT_HANG_TOO_MANY;
            // Unlike the tripod case, EMPTY here has its own message, telling the player to choose
            // a photo first.
            case EMPTY -> HINT_HANG_EMPTY;
            case NONE -> null;
        };
    }

    /**
     * The only secondary hint is the one for lowering the camera, shown just while aiming.
     */
    private static String secondaryHint(CameraController controller) {
        return controller.isAiming() ? HINT_CLOSE : null;
    }

    private static void renderFlash(EvoGraphics graphics) {
        if (flashStartedAt < 0L) {
            return;
        }
        long elapsed = System.currentTimeMillis() - flashStartedAt;
        if (elapsed >= FLASH_MILLIS) {
            flashStartedAt = -1L;
            return;
        }
        // The flash fades quadratically from FLASH_PEAK. At 160 ms, t is 0.5 and the alpha is 0.85
        // * 0.25 = 0.2125, so most of the brightness goes in the first part of the flash.
        float t = (float) elapsed / FLASH_MILLIS;
        graphics.drawRoundedRect(0.0F, 0.0F,
                MinecraftAccess.mc.getWindow().getGuiScaledWidth(),
                MinecraftAccess.mc.getWindow().getGuiScaledHeight(),
                RadiusFactory.all(RadiusRole.HAIRLINE),
                Color.WHITE.mulAlpha(FLASH_PEAK * (1.0F - t) * (1.0F - t)));
    }

    /**
     * Gives the fraction of REVEAL_MILLIS elapsed since the start, clamped to the range MIN_REVEAL
     * to 1. For example, 110 ms after opening gives 0.5, and a start time in the future still
     * yields a small positive factor instead of a negative alpha.
     */
    private static float reveal(long startMillis) {
        return Math.max(MIN_REVEAL, Math.min(1.0F,
                (System.currentTimeMillis() - startMillis) / REVEAL_MILLIS));
    }
}
