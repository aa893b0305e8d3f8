/*
 * Draws the camera, tripod and photo as vector shapes over the hotbar slots that PhotoGearState
 * reports. Two layouts exist: the glass layout uses the geometry passed to publish, and the
 * default layout derives positions from the scaled window size. The published flag is consumed by
 * each render, so publish must be called before render on every frame the glass layout should
 * apply. render draws only when the module is enabled, a player and level exist, no screen is open
 * and HUD overlays are visible. The selected slot is drawn fully opaque and the other slots
 * slightly faded.
 */
package evo.systems.photo;

import static evo.util.MinecraftAccess.mc;

import evo.Evolution;
import evo.render.RadiusFactory;
import evo.render.RenderContext;
import evo.render.shader.GuiBatchRenderer;
import evo.render.shader.ShapeRenderer;
import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.base.theme.Theme;
import evo.systems.client.screens.menu.EvoScreen;
import evo.util.color.Color;

import net.minecraft.resources.Identifier;

/**
 * Draws the camera, tripod and photo over the hotbar item slots.
 */
public final class PhotoHotbarOverlay {
    /**
     * Default hotbar geometry: for a scaled width of 480 the first icon sits at 240 - 91 + 3 =
     * 152, and slot i sits at 152 + 20i; the top is the scaled height - 22 + 3.
     */
    private static final int HOTBAR_SIZE = 9;
    private static final float VANILLA_HALF_WIDTH = 91f;
    private static final float VANILLA_STEP = 20f;
    private static final float VANILLA_ICON_INSET = 3f;
    private static final float VANILLA_BAR_HEIGHT = 22f;
    private static final float VANILLA_ICON_SIZE = 16f;

    private static final int CAMERA_BODY = 0xFF2A2D33;
    private static final int CAMERA_TRIM = 0xFF4A5059;
    private static final int LENS_OUTER = 0xFFB9C2CC;
    private static final int LENS_INNER = 0xFF2F6DA4;
    private static final int FLASH_DOT = 0xFFF2F4F7;
    private static final int TRIPOD_METAL = 0xFF676E78;
    private static final int PHOTO_PAPER = 0xFFF4F1EA;
    private static final int PHOTO_EMPTY = 0xFF8E939B;

    private static final float LEG_ANGLE = 0.38f;
    private static final float LEG_THICKNESS = 0.08f;
    private static final float LEG_LENGTH = 0.58f;

    private static final float SELECTED_ALPHA = 1f;
    private static final float IDLE_ALPHA = 0.82f;

    /**
     * Glass layout geometry from the last publish call: the top-left of the first slot, and a slot
     * size that also serves as the step between slots.
     */
    private static float originX;
    private static float originY;
    private static float slotSize;
    /**
     * published is a one-frame flag set by publish; glassHotbar records which layout the most
     * recent render used.
     */
    private static boolean published;
    private static boolean glassHotbar;

    private PhotoHotbarOverlay() {
    }

    public static void publish(float x, float y, float size) {
        originX = x;
        originY = y;
        slotSize = size;
        published = true;
    }

    /**
     * @return the y coordinate of the top edge of the hotbar content
     */
    public static float hotbarTop() {
        // Reads glassHotbar, so the result reflects the layout chosen by the previous render call.
        return glassHotbar ? originY : mc.getWindow().getGuiScaledHeight() - VANILLA_BAR_HEIGHT;
    }

    public static void render() {
        // The flag is consumed before the early returns, so stale glass geometry is never reused
        // on a later frame that was not published.
        boolean glass = published;
        published = false;
        glassHotbar = glass;
        if (!CameraModule.INSTANCE.isEnabled() || mc.player == null || mc.level == null) return;
        if (mc.gui.screen() != null || !EvoScreen.hudOverlaysVisible()) return;

        PhotoGearState gear = PhotoGearState.getInstance();
        float step = glass ? slotSize : VANILLA_STEP;
        float size = glass ? slotSize : VANILLA_ICON_SIZE;
        float left = glass ? originX : mc.getWindow().getGuiScaledWidth() * 0.5f - VANILLA_HALF_WIDTH + VANILLA_ICON_INSET;
        float y = glass ? originY : mc.getWindow().getGuiScaledHeight() - VANILLA_BAR_HEIGHT + VANILLA_ICON_INSET;

        // Joins a batch that is already recording instead of nesting another; the finally block
        // ends only what this method began.
        boolean ownFrame = !GuiBatchRenderer.isRecording();
        ShapeRenderer.beginGui();
        if (ownFrame) GuiBatchRenderer.begin();
        try {
            RenderContext ctx = RenderContext.of(0, 0, 0f);
            Theme theme = Evolution.getInstance().getThemeManager().getCurrentTheme();
            int selected = mc.player.getInventory().getSelectedSlot();

            for (int i = 0; i < HOTBAR_SIZE; i++) {
                PhotoGear piece = gear.gearAt(i);
                if (piece == PhotoGear.NONE) continue;
                float alpha = i == selected ? SELECTED_ALPHA : IDLE_ALPHA;
                drawGear(ctx, theme, piece, left + i * step, y, size, alpha, gear.photoId());
            }
        } finally {
            if (ownFrame) GuiBatchRenderer.end();
            ShapeRenderer.endGui();
        }
    }

    private static void drawGear(RenderContext ctx, Theme theme, PhotoGear piece,
                                 float x, float y, float size, float alpha, String photoId) {
        // Shrinks each side by 10%: a 16-pixel slot at x becomes a 12.8-pixel icon drawn from x +
        // 1.6.
        float inset = size * 0.1f;
        x += inset;
        y += inset;
        size -= inset * 2f;
        switch (piece) {
            case CAMERA -> drawCamera(ctx, x, y, size, alpha);
            case TRIPOD -> drawTripod(ctx, x, y, size, alpha);
            case PHOTO -> drawPhoto(ctx, theme, x, y, size, alpha, photoId);
            default -> {
            }
        }
    }

    /**
     * Layers are drawn back to front: the top trim (y 0.12 to 0.26) is partly covered by the body
     * starting at 0.22. Each lens radius is half its side (0.38/0.19, 0.22/0.11), so the lenses
     * render as circles.
     */
    private static void drawCamera(RenderContext ctx, float x, float y, float size, float alpha) {
        ctx.drawRoundedRect(x + size * 0.28f, y + size * 0.12f, size * 0.30f, size * 0.14f,
                RadiusFactory.uniform(size * 0.04f), color(CAMERA_TRIM, alpha));
        ctx.drawRoundedRect(x, y + size * 0.22f, size, size * 0.62f,
                RadiusFactory.uniform(size * 0.14f), color(CAMERA_BODY, alpha));
        ctx.drawRoundedRect(x + size * 0.30f, y + size * 0.34f, size * 0.38f, size * 0.38f,
                RadiusFactory.uniform(size * 0.19f), color(LENS_OUTER, alpha));
        ctx.drawRoundedRect(x + size * 0.38f, y + size * 0.42f, size * 0.22f, size * 0.22f,
                RadiusFactory.uniform(size * 0.11f), color(LENS_INNER, alpha));
        ctx.drawRoundedRect(x + size * 0.76f, y + size * 0.30f, size * 0.14f, size * 0.10f,
                RadiusFactory.uniform(size * 0.03f), color(FLASH_DOT, alpha));
    }

    private static void drawTripod(RenderContext ctx, float x, float y, float size, float alpha) {
        Color metal = color(TRIPOD_METAL, alpha);
        ctx.drawRoundedRect(x + size * 0.26f, y + size * 0.10f, size * 0.48f, size * 0.16f,
                RadiusFactory.uniform(size * 0.05f), color(CAMERA_BODY, alpha));
        // The hub is the bottom edge of the head bar (0.10 + 0.16 = 0.26), so all legs start where
        // the head ends.
        float hubX = x + size * 0.5f;
        float hubY = y + size * 0.26f;
        // One vertical leg and two legs splayed symmetrically by LEG_ANGLE.
        drawLeg(ctx, hubX, hubY, size, 0f, metal);
        drawLeg(ctx, hubX, hubY, size, LEG_ANGLE, metal);
        drawLeg(ctx, hubX, hubY, size, -LEG_ANGLE, metal);
    }

    private static void drawLeg(RenderContext ctx, float hubX, float hubY, float size, float angle, Color metal) {
        float thickness = size * LEG_THICKNESS;
        // The push/pop pair keeps the translate and rotate local to this leg. The rectangle is
        // centred on the local x origin and extends downward LEG_LENGTH of the size in the rotated
        // frame.
        ctx.pushMatrix();
        ctx.pose().translate(hubX, hubY);
        ctx.pose().rotate(angle);
        ctx.drawRoundedRect(-thickness * 0.5f, 0f, thickness, size * LEG_LENGTH,
                RadiusFactory.uniform(thickness * 0.5f), metal);
        ctx.popMatrix();
    }

    private static void drawPhoto(RenderContext ctx, Theme theme, float x, float y, float size, float alpha,
                                  String photoId) {
        float radius = size * 0.08f;
        ctx.drawRoundedRect(x, y, size, size, RadiusFactory.uniform(radius), color(PHOTO_PAPER, alpha));

        // The picture sits 12% inside the paper on each side: a 12.8 icon gives a 1.536 inset and
        // a 9.728 square frame.
        float frameInset = size * 0.12f;
        float frameX = x + frameInset;
        float frameY = y + frameInset;
        float frameSize = size - frameInset * 2f;

        // With no id, or no texture from the library, a grey placeholder fills the frame instead.
        Identifier texture = photoId == null ? null : PhotoLibrary.getInstance().texture(photoId);
        if (texture == null) {
            ctx.drawRoundedRect(frameX, frameY, frameSize, frameSize,
                    RadiusFactory.uniform(size * 0.04f), color(PHOTO_EMPTY, alpha));
            return;
        }
        // A white tint scaled only in alpha keeps the photo's colours and only fades it with the
        // slot.
        ShapeRenderer.drawRoundedTexture(ctx.pose(), texture, frameX, frameY, frameSize, frameSize,
                RadiusFactory.uniform(size * 0.04f), Color.WHITE.mulAlpha(alpha));
    }

    private static Color color(int argb, float alpha) {
        // Allocates a new Color on every call.
        return new Color(argb).mulAlpha(alpha);
    }
}
