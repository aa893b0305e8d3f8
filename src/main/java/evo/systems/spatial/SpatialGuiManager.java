/*
 * Runs the spatial GUI. Each client tick it watches the open screen: when the module is on and its
 * settings select that kind of screen (inventory, other containers, pause menu, any other screen),
 * it copies the settings into SpatialGui.config, takes the screen over and starts the open
 * animation; when the screen goes away it plays the close animation, if enabled, before letting go.
 * The owned screen is drawn into its own target, which a panel in the level shows: it hangs in
 * front of the view it was opened for, at the camera mode's distance, size and opacity, bent by the
 * arc when curved, posed and faded by the open animation and zoomed out for the recipe book. Each
 * frame, at the end of the level's main pass, it runs the world blur when asked, draws the local
 * player deferred past it, then the panel. The camera glides over the camera glide time from the
 * view it left to the mode's view (over the shoulder in third person, the eyes in first person) and
 * back after the close, the FOV with it when overridden. The mouse is mapped through the panel to
 * the screen's own coordinates; with crosshair aim in first person the crosshair is the cursor.
 * Without a level frame the owned screen is drawn flat, scaled about its centre by the open style's
 * entrance scale.
 */
package evo.systems.spatial;

import com.evo.eventapi.EventManager;
import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.mixin.GameRendererAccessor;
import evo.systems.base.events.impl.other.FovEvent;
import evo.systems.base.modules.impl.render.SpatialGUIModule;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector2d;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class SpatialGuiManager {
    public static boolean skipWindowOverride;

    /** The id the panel's render type samples the owned screen's target under. */
    private static final Identifier PANEL_TEXTURE = Evolution.id("spatial_panel");
    /** The third-person camera over the shoulder: blocks to the side of, above and behind the eyes. */
    private static final float SHOULDER_SIDE = 0.7f;
    private static final float SHOULDER_UP = 0.2f;
    private static final float SHOULDER_BACK = 1.4f;
    /** Flat strips a curved panel is bent from. */
    private static final int CURVE_SEGMENTS = 16;
    /** Packed light coordinates for full brightness: the panel glows like a screen. */
    private static final int FULL_BRIGHT = 15728880;
    private static final float NANOS_PER_MILLI = 1_000_000f;

    private final InventoryRenderer inventoryRenderer = new InventoryRenderer();
    private final SpatialOpenAnimation animation = new SpatialOpenAnimation();
    /** What the owned screen drew into its own target in its last frame. */
    private final GuiRenderState panelState = new GuiRenderState();
    private TextureTarget panelTarget;
    private Screen owned;
    /** Whether the owned screen's panel hangs in first person (the camera stays at the eyes). */
    private boolean firstPerson;
    /** The view the camera left at the open, and the view the panel hangs in front of. */
    private CameraSnapshot leftView;
    private CameraSnapshot panelView;
    /** When the camera's glide to the panel's view (or back, while returning) started. */
    private long glideStart;
    private boolean returning;
    /** The last level frame's panel: clip space back to the panel's own space; null while no panel is placed. */
    private Matrix4f clipToPanel;
    private float panelAspect;
    private float panelArc;

    void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::tick);
        LevelRenderEvents.END_MAIN.register(this::frame);
        EventManager.register(this);
    }

    public InventoryRenderer getInventoryRenderer() {
        return inventoryRenderer;
    }

    public boolean owns(Screen screen) {
        return screen != null && screen == owned;
    }

    private void tick(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (owned != null && screen != owned && !animation.isClosing()) {
            if (SpatialGUIModule.INSTANCE.closeAnimationEnabled()) {
                animation.beginClose();
            } else {
                release(false);
            }
        }
        if (animation.closeFinished()) {
            animation.finishClose();
            release(true);
        }
        if (owned != null || screen == null || mc.level == null || !SpatialGUIModule.INSTANCE.isEnabled()) {
            return;
        }
        SpatialGUIModule.INSTANCE.applyTo(SpatialGui.config);
        if (selects(SpatialGui.config, screen)) {
            owned = screen;
            inventoryRenderer.setRecipeBookOpen(false);
            animation.beginOpen();
            animation.snapRecipeScale(inventoryRenderer.targetScale());
            placeView(mc, SpatialGui.config, screen);
        }
    }

    /** A frame without the level places no panel: the mouse is no longer mapped through the last one. */
    public void unplace() {
        clipToPanel = null;
    }

    /** Lets go of the owned screen; the camera glides back from the panel's view when the close is animated. */
    private void release(boolean glideBack) {
        owned = null;
        clipToPanel = null;
        returning = glideBack;
        glideStart = System.nanoTime();
    }

    /**
     * Snapshots the view the camera leaves and picks the one the panel hangs in front of: the eyes in first person
     * (Follow View: when the player was looking from them), else over the shoulder (the other one with Mirror), level.
     */
    private void placeView(Minecraft mc, SpatialGuiConfig config, Screen screen) {
        Camera camera = mc.gameRenderer.mainCamera();
        leftView = new CameraSnapshot(camera.position(), camera.yRot(), camera.xRot());
        returning = false;
        glideStart = System.nanoTime();
        firstPerson = config.autoDetectCameraMode ? mc.options.getCameraType().isFirstPerson()
                : screen instanceof InventoryScreen ? config.firstPersonModeInventory : config.firstPersonModeContainers;
        Entity viewer = mc.getCameraEntity();
        if (viewer == null) {
            panelView = leftView;
            return;
        }
        Vec3 eyes = viewer.getEyePosition(1f);
        if (firstPerson) {
            panelView = new CameraSnapshot(eyes, viewer.getYRot(), viewer.getXRot());
            return;
        }
        Vector3f shoulder = rotation(viewer.getYRot(), 0f)
                .transform(new Vector3f(config.mirrorThirdPerson ? -SHOULDER_SIDE : SHOULDER_SIDE, SHOULDER_UP, SHOULDER_BACK));
        panelView = new CameraSnapshot(eyes.add(shoulder.x, shoulder.y, shoulder.z), viewer.getYRot(), 0f);
    }

    /**
     * The view the camera takes this frame instead of the player's own, or null to keep that: gliding from the view it
     * left to the panel's, and after the close back to the player's. First person keeps the eyes.
     */
    public CameraSnapshot cameraView(CameraSnapshot playerView) {
        float blend = viewBlend();
        if (firstPerson || blend <= 0f || panelView == null) {
            return null;
        }
        CameraSnapshot from = owned != null ? leftView : playerView;
        Vec3 pos = from.pos().lerp(panelView.pos(), blend);
        return new CameraSnapshot(pos, Mth.rotLerp(blend, from.yaw(), panelView.yaw()), Mth.lerp(blend, from.pitch(), panelView.pitch()));
    }

    /** Whether the camera is away from the player's eyes, so that the player is drawn beside the panel. */
    public boolean movesCamera() {
        return !firstPerson && viewBlend() > 0f;
    }

    /** How far the view has gone toward the panel's: 0 at the player's own, 1 at the panel's, eased over the glide. */
    private float viewBlend() {
        if (owned == null && !returning) {
            return 0f;
        }
        float progress = Math.min(1f,
                (System.nanoTime() - glideStart) / NANOS_PER_MILLI / Math.max(1, SpatialGui.config.transitionDurationMs));
        return owned != null ? SpatialEasing.easeInOutSine(progress) : 1f - SpatialEasing.easeInOutSine(progress);
    }

    /** Override FOV: the field of view glides to the configured one while a panel is up, and back with the camera. */
    @EventTarget
    public void onFov(FovEvent event) {
        float blend = viewBlend();
        if (!SpatialGui.config.overrideFov || blend <= 0f) {
            return;
        }
        int base = Minecraft.getInstance().options.fov().get();
        event.setFov(Math.round(Mth.lerp(blend, base, SpatialGui.config.targetFov)));
        event.setCancelled(true);
    }

    /** Hide HUD: the HUD is left out while a panel is up. */
    public boolean hidesHud() {
        return owned != null && SpatialGui.config.hudOptions.hideHud;
    }

    /** Hide Hotbar: the hotbar with its decorations, the effects and the boss bars are left out while a panel is up. */
    public boolean hidesHotbar() {
        return owned != null && SpatialGui.config.hudOptions.hideHotbar;
    }

    /**
     * With Blur World on, takes the local player's render state out of the level's entity pass, to be drawn after the
     * blur so that the player stays sharp beside the panel; true when it was taken.
     */
    public boolean defersPlayer(EntityRenderState state) {
        Minecraft mc = Minecraft.getInstance();
        if (owned == null || !SpatialGui.config.blurWorldBackground || mc.player == null || state.id != mc.player.getId()
                || state == SpatialBlurState.getDeferredPlayerRenderState()) {
            return false;
        }
        SpatialBlurState.setDeferredPlayerRenderState(state);
        return true;
    }

    /**
     * At the end of the level's main pass: feeds the animation the cursor position and the recipe-book zoom, blurs the
     * world when asked, then draws the deferred player and the panel over it.
     */
    private void frame(LevelRenderContext context) {
        if (owned == null) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float width = mc.getWindow().getScreenWidth();
        float height = mc.getWindow().getScreenHeight();
        float pointerX = width > 0 ? (float) (mc.mouseHandler.xpos() / width) : Float.NaN;
        float pointerY = height > 0 ? (float) (mc.mouseHandler.ypos() / height) : Float.NaN;
        if (aimsWithCrosshair()) {
            pointerX = pointerY = 0.5f; // the crosshair is the cursor
        }
        animation.update(pointerX, pointerY, inventoryRenderer.targetScale());
        if (SpatialGui.config.blurWorldBackground) {
            SpatialBlurState.applyBlur(SpatialGui.config.worldBlurStrength);
        }
        CameraRenderState camera = context.levelState().cameraRenderState;
        PoseStack pose = new PoseStack();
        EntityRenderState player = SpatialBlurState.getDeferredPlayerRenderState();
        if (player != null) {
            mc.getEntityRenderDispatcher().submit(player, camera, player.x - camera.pos.x, player.y - camera.pos.y, player.z - camera.pos.z,
                    pose, mc.gameRenderer.getSubmitNodeStorage());
            SpatialBlurState.setDeferredPlayerRenderState(null);
        }
        // Still drawn while the close plays, until it has played out.
        if (animation.closeProgress() < 1f) {
            submitPanel(mc, camera, pose);
        }
        mc.gameRenderer.getFeatureRenderDispatcher().renderAllFeatures();
    }

    /**
     * The panel: the owned screen's target on a quad (or an arc of strips) as wide as the mode's size, its centre the
     * mode's distance in front of the panel's view and facing it, posed by the open animation, zoomed by the recipe
     * focus and faded by the animation's alpha times the opacity.
     */
    private void submitPanel(Minecraft mc, CameraRenderState camera, PoseStack pose) {
        SpatialGuiConfig config = SpatialGui.config;
        panelTarget(mc);
        panelAspect = (float) owned.width / Math.max(1, owned.height);
        panelArc = firstPerson && config.curvedScreenEnabled ? (float) Math.toRadians(config.curvedScreenArcDegrees) : 0f;
        double distance = firstPerson ? config.firstPersonScreenDistance : config.screenDistance;
        float height = (float) ((firstPerson ? config.firstPersonScreenScale : config.screenScale) / panelAspect);
        Quaternionf turn = rotation(panelView.yaw(), panelView.pitch());
        Vector3f ahead = turn.transform(new Vector3f(0f, 0f, (float) -distance));
        Vec3 center = panelView.pos().add(ahead.x, ahead.y, ahead.z).subtract(camera.pos);
        pose.pushPose();
        pose.translate(center.x, center.y, center.z);
        pose.mulPose(turn);
        pose.scale(height, height, height);
        animation.apply(pose);
        float zoom = animation.recipeScale();
        pose.scale(zoom, zoom, zoom);
        int alpha = Math.round(animation.alpha() * config.screenAlpha);
        float aspect = panelAspect;
        float arc = panelArc;
        mc.gameRenderer.getSubmitNodeStorage().submitCustomGeometry(pose, RenderTypes.entityTranslucent(PANEL_TEXTURE),
                (last, buffer) -> panelStrips(last, buffer, aspect, arc, alpha));
        clipToPanel = new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix).mul(pose.last().pose()).invert();
        pose.popPose();
    }

    /** The panel's vertices in its own space: height 1 from y -0.5 to 0.5, width the aspect, the arc's edges bent toward the viewer. */
    private static void panelStrips(PoseStack.Pose pose, VertexConsumer buffer, float aspect, float arc, int alpha) {
        int strips = arc > 0f ? CURVE_SEGMENTS : 1;
        for (int i = 0; i < strips; i++) {
            float u0 = (float) i / strips;
            float u1 = (float) (i + 1) / strips;
            panelVertex(pose, buffer, u0, 0f, aspect, arc, alpha);
            panelVertex(pose, buffer, u1, 0f, aspect, arc, alpha);
            panelVertex(pose, buffer, u1, 1f, aspect, arc, alpha);
            panelVertex(pose, buffer, u0, 1f, aspect, arc, alpha);
        }
    }

    /** One vertex at u across and v up the panel; the target's rows run bottom up, so v is its texture V too. */
    private static void panelVertex(PoseStack.Pose pose, VertexConsumer buffer, float u, float v, float aspect, float arc, int alpha) {
        float x = (u - 0.5f) * aspect;
        float z = 0f;
        if (arc > 0f) {
            float radius = aspect / arc;
            float angle = (u - 0.5f) * arc;
            x = radius * (float) Math.sin(angle);
            z = radius * (1f - (float) Math.cos(angle));
        }
        buffer.addVertex(pose, x, v - 0.5f, z).setColor(255, 255, 255, alpha).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT).setNormal(pose, 0f, 0f, 1f);
    }

    /**
     * Where the window point x, y (in window pixels) falls on the last level frame's panel, in the owned screen's own
     * coordinates (off the screen where it misses the panel); null while no panel is placed. With crosshair aim in first
     * person the crosshair, not the mouse, is the cursor.
     */
    public Vector2d panelCursor(double x, double y) {
        Minecraft mc = Minecraft.getInstance();
        if (clipToPanel == null || !owns(mc.gui.screen())) {
            return null;
        }
        double width = Math.max(1, mc.getWindow().getScreenWidth());
        double height = Math.max(1, mc.getWindow().getScreenHeight());
        if (aimsWithCrosshair()) {
            x = width / 2;
            y = height / 2;
        }
        float clipX = (float) (x / width * 2 - 1);
        float clipY = (float) (1 - y / height * 2);
        Vector4f near = clipToPanel.transform(new Vector4f(clipX, clipY, -1f, 1f));
        Vector4f far = clipToPanel.transform(new Vector4f(clipX, clipY, 1f, 1f));
        Vector3f from = new Vector3f(near.x, near.y, near.z).div(near.w);
        Vector3f ray = new Vector3f(far.x, far.y, far.z).div(far.w).sub(from);
        Vector2d hit = panelHit(from, ray);
        return hit == null ? new Vector2d(-1, -1) : new Vector2d((hit.x / panelAspect + 0.5) * owned.width, (0.5 - hit.y) * owned.height);
    }

    /** Crosshair Aim in first person: the crosshair, not the mouse, is the cursor on the panel, and the mouse looks around. */
    public boolean aimsWithCrosshair() {
        return firstPerson && SpatialGui.config.useCrosshairForFirstPerson;
    }

    /**
     * Where the ray from + t ray meets the panel, in its own space: how far across (0 at the middle, along the arc when
     * curved) and how far up; null where it misses or meets it behind the eye.
     */
    private Vector2d panelHit(Vector3f from, Vector3f ray) {
        if (panelArc <= 0f) {
            if (ray.z == 0f) {
                return null;
            }
            float t = -from.z / ray.z;
            return t < 0f ? null : new Vector2d(from.x + t * ray.x, from.y + t * ray.y);
        }
        // The arc lies on a circle about the axis x = 0, z = radius; of the ray's two meetings with it, the one ahead of
        // the eye on the panel's side (z below the radius) is taken.
        float radius = panelAspect / panelArc;
        float a = ray.x * ray.x + ray.z * ray.z;
        float b = 2f * (from.x * ray.x + (from.z - radius) * ray.z);
        float c = from.x * from.x + (from.z - radius) * (from.z - radius) - radius * radius;
        float root = b * b - 4f * a * c;
        if (a == 0f || root < 0f) {
            return null;
        }
        float t = (-b - (float) Math.sqrt(root)) / (2f * a);
        if (t < 0f || from.z + t * ray.z >= radius) {
            t = (-b + (float) Math.sqrt(root)) / (2f * a);
        }
        float angle = (float) Math.atan2(from.x + t * ray.x, radius - (from.z + t * ray.z));
        return t < 0f || Math.abs(angle) > panelArc / 2f ? null : new Vector2d(angle * radius, from.y + t * ray.y);
    }

    /**
     * Draws the screen through draw: the owned one, once its panel is placed in this frame's level, into its own target
     * through the game's GUI renderer (the mouse already mapped to its coordinates); without a level frame it is drawn
     * flat, growing in with the open style's entrance scale.
     */
    public void extractScreen(Screen screen, GuiGraphicsExtractor graphics, Consumer<GuiGraphicsExtractor> draw) {
        if (screen == owned && clipToPanel != null) {
            Minecraft mc = Minecraft.getInstance();
            TextureTarget target = panelTarget(mc);
            RenderSystem.getDevice().createCommandEncoder().clearColorTexture(target.getColorTexture(), new Vector4f(0f, 0f, 0f, 0f));
            panelState.reset();
            GpuTextureView output = RenderSystem.outputColorTextureOverride;
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            try {
                draw.accept(new GuiGraphicsExtractor(mc, panelState, graphics.mouseX, graphics.mouseY));
                ((GameRendererAccessor) mc.gameRenderer).spatialGUI$getGuiRenderer().render(panelState);
            } finally {
                RenderSystem.outputColorTextureOverride = output;
            }
            return;
        }
        float scale = animation.styleScale();
        if (screen != owned || scale == 1f) {
            draw.accept(graphics);
            return;
        }
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(screen.width / 2f, screen.height / 2f).scale(scale).translate(-screen.width / 2f, -screen.height / 2f);
        try {
            draw.accept(graphics);
        } finally {
            pose.popMatrix();
        }
    }

    /** The owned screen's own target, the window's size, registered as the panel's texture whenever it is made anew. */
    private TextureTarget panelTarget(Minecraft mc) {
        int width = Math.max(1, mc.getWindow().getWidth());
        int height = Math.max(1, mc.getWindow().getHeight());
        if (panelTarget != null && panelTarget.width == width && panelTarget.height == height) {
            return panelTarget;
        }
        if (panelTarget == null) {
            panelTarget = new TextureTarget("Spatial panel", width, height, false, GpuFormat.RGBA8_UNORM);
        } else {
            panelTarget.resize(width, height);
        }
        mc.getTextureManager().register(PANEL_TEXTURE, new PanelTexture(panelTarget));
        return panelTarget;
    }

    /** The turn of a view with this yaw and pitch in degrees, as the camera makes it. */
    private static Quaternionf rotation(float yaw, float pitch) {
        return new Quaternionf().rotationYXZ((float) Math.PI - yaw * Mth.DEG_TO_RAD, -pitch * Mth.DEG_TO_RAD, 0f);
    }

    private static boolean selects(SpatialGuiConfig config, Screen screen) {
        if (screen instanceof InventoryScreen) return config.inventory;
        if (screen instanceof AbstractContainerScreen<?>) return config.containers;
        if (screen instanceof PauseScreen) return config.pauseScreen;
        return config.allScreens;
    }

    /** The owned screen's target as a texture; the target keeps its own color texture. */
    private static final class PanelTexture extends AbstractTexture {
        PanelTexture(TextureTarget target) {
            texture = target.getColorTexture();
            textureView = target.getColorTextureView();
        }

        @Override
        public void close() {
        }
    }

    /** Panel state of the inventory screen; an open recipe book zooms the panel out to fit it. */
    public static class InventoryRenderer {
        private static final float RECIPE_BOOK_SCALE = 0.8f;
        private boolean recipeBookOpen;

        public void setRecipeBookOpen(boolean recipeBookOpen) {
            this.recipeBookOpen = recipeBookOpen;
        }

        float targetScale() {
            return recipeBookOpen ? RECIPE_BOOK_SCALE : 1f;
        }
    }
}
