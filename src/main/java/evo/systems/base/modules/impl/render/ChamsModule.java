/*
 * Colours living entities through a screen-space mask. Each frame runs in four steps that
 * Evolution.init hooks to the level render: beginFrame (end of extraction) starts a new frame id
 * and resets the wrapper pool and the vertex recorder; prepareTargets (after opaque terrain) lets
 * ChamsRenderer clear its mask targets and starts the screen bounds of this frame; every model
 * submit of a wrapped entity then reaches submitModel, which forwards it unchanged, folds the model
 * into the screen bounds and queues its vertices for the mask in the entity's colour; composite
 * (after translucent features) closes the bounds, draws the recorded masks and blends them over
 * the frame; endFrame (end of the main pass) drops the frame's entries. Whether an entity is drawn
 * depends on the target kind stored on its render state and the Targets setting.
 */
package evo.systems.base.modules.impl.render;

import com.mojang.blaze3d.vertex.PoseStack;

import evo.Evolution;
import evo.access.ChamsEntityState;
import evo.render.chams.BatchingCollector;
import evo.render.chams.ChamsRecorder;
import evo.render.chams.ChamsRenderer;
import evo.render.chams.ScreenBoundsTracker;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ColorSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.MultiSelectSetting;
import evo.util.color.Color;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

@ModuleInfo(name = "Chams", category = Category.RENDER, description = "Colours players and mobs, even through walls")
public final class ChamsModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final ChamsModule INSTANCE = new ChamsModule();

    /**
     * Who an entity is to the local player. The ordinal is stored as a byte on the entity's render
     * state, so the order must not change.
     */
    public enum TargetKind {
        SELF, FRIEND, PLAYER, HOSTILE, PASSIVE, OTHER;

        public static TargetKind of(Entity entity) {
            if (entity == Minecraft.getInstance().player) return SELF;
            if (entity instanceof Player player) {
                return Evolution.getInstance().getFriendManager().isFriend(player.getName().getString()) ? FRIEND : PLAYER;
            }
            if (entity instanceof Enemy) return HOSTILE;
            return entity instanceof LivingEntity ? PASSIVE : OTHER;
        }
    }

    private static final String TARGET_PLAYERS = "Players";
    private static final String TARGET_FRIENDS = "Friends";
    private static final String TARGET_SELF = "Self";
    private static final String TARGET_MOBS = "Mobs";
    /** Must follow the declaration order of the entries in targets. */
    private static final int TARGET_PLAYERS_INDEX = 0;
    private static final int TARGET_FRIENDS_INDEX = 1;
    private static final int TARGET_SELF_INDEX = 2;
    private static final int TARGET_MOBS_INDEX = 3;
    private static final TargetKind[] TARGET_KINDS = TargetKind.values();

    private static final String MODE_STATIC = "Static";
    private static final String MODE_HEALTH = "Health";
    private static final int LOW_HEALTH_COLOR = 0xFF4D4D;
    private static final int FULL_HEALTH_COLOR = 0x4DFF88;
    /** Screen boxes are widened by this many pixels so edge effects are not cut off. */
    private static final float BOUNDS_MARGIN = 8.0F;
    private static final float BOUNDS_DECAY = 0.9F;
    /** Anchors are fixed point with 6 fractional bits. */
    private static final float ANCHOR_SCALE = 64.0F;

    public final MultiSelectSetting targets = (MultiSelectSetting) new MultiSelectSetting(
            "Targets",
            MultiSelectSetting.Value.of(TARGET_PLAYERS).description("Colour other players"),
            MultiSelectSetting.Value.of(TARGET_FRIENDS).description("Colour friends"),
            MultiSelectSetting.Value.of(TARGET_SELF, false).description("Colour yourself in third person"),
            MultiSelectSetting.Value.of(TARGET_MOBS, false).description("Colour mobs")
    ).description("Who gets coloured");
    private final ModeSetting colorMode = (ModeSetting) new ModeSetting("Color Mode", MODE_STATIC, MODE_HEALTH)
            .describe(MODE_STATIC, "One colour for everyone")
            .describe(MODE_HEALTH, "From red at low health to green at full health")
            .description("How the colour is chosen");
    private final ColorSetting color = (ColorSetting) new ColorSetting("Color", new Color(0x998A5CFF))
            .description("Chams colour; its alpha sets the strength");
    private final ColorSetting friendColor = (ColorSetting) new ColorSetting("Friend Color", new Color(0x9955FF88))
            .description("Colour of friends");
    private final BooleanSetting gradient = (BooleanSetting) new BooleanSetting("Gradient", true)
            .description("Fade the colour from head to feet");
    private final BooleanSetting fullBright = (BooleanSetting) new BooleanSetting("Full Bright", true)
            .description("Ignore the world light on coloured entities");

    private long frameId;

    private ChamsModule() {}

    /** Starts a new frame: resets the wrapper pool and the vertex recorder. */
    public void beginFrame() {
        frameId++;
        BatchingCollector.beginFrame();
        ChamsRecorder.beginFrame(frameId, isActive(), gradient.isEnabled());
    }

    /** Clears the mask targets and starts this frame's screen bounds. */
    public void prepareTargets(LevelTerrainRenderContext context) {
        if (!isActive()) {
            ScreenBoundsTracker.invalidate();
            return;
        }
        ChamsRenderer.prepareTargets();
        ScreenBoundsTracker.beginFrame(context.levelState(), BOUNDS_MARGIN, true, BOUNDS_DECAY);
    }

    /** Closes the bounds, draws the recorded masks and blends them over the frame. */
    public void composite(LevelRenderContext context) {
        if (!isActive()) return;
        ScreenBoundsTracker.finish();
        ChamsRecorder.drawRecorded();
        ChamsRenderer.composite();
    }

    public void endFrame(LevelRenderContext context) {
        ChamsRecorder.endFrame();
    }

    @Override
    public void onDisable() {
        ScreenBoundsTracker.invalidate();
        ScreenBoundsTracker.resetHistory();
        super.onDisable();
    }

    /**
     * Forwards one model submit of a wrapped living entity and, when that entity is a chosen
     * target, adds the model to the screen bounds and queues it for the mask.
     */
    public <S> void submitModel(OrderedSubmitNodeCollector delegate, Model<? super S> model, S state, PoseStack pose,
                                RenderType layer, Identifier texture, int x, int y, int tint, TextureAtlasSprite sprite,
                                int color, ModelFeatureRenderer.CrumblingOverlay overlay) {
        delegate.submitModel(model, state, pose, layer, x, y, tint, sprite, color, overlay);
        if (!isActive() || !(state instanceof LivingEntityRenderState living) || !(state instanceof ChamsEntityState chams)) return;
        if (!isTargetAllowed(chams)) return;
        ScreenBoundsTracker.accumulate(living, model, pose);
        ChamsRecorder.tryExpect(living, model, pose.last().pose(), layer, texture, colorOf(chams), anchorOf(living), fullBright.isEnabled());
    }

    /** Kinds outside the enum's range are refused. */
    private boolean isTargetAllowed(ChamsEntityState state) {
        byte kind = state.evo$getTargetKind();
        if (kind < 0 || kind >= TARGET_KINDS.length) return false;
        return switch (TARGET_KINDS[kind]) {
            case SELF -> targets.isEnable(TARGET_SELF_INDEX);
            case FRIEND -> targets.isEnable(TARGET_FRIENDS_INDEX);
            case PLAYER -> targets.isEnable(TARGET_PLAYERS_INDEX);
            case HOSTILE, PASSIVE, OTHER -> targets.isEnable(TARGET_MOBS_INDEX);
        };
    }

    /**
     * The entity's ARGB colour, computed once per frame and cached on its render state.
     */
    int colorOf(ChamsEntityState state) {
        if (state.evo$getColorFrameId() == frameId) return state.evo$getCachedColor();
        int base = state.evo$getTargetKind() == TargetKind.FRIEND.ordinal() ? friendColor.getIntColor() : color.getIntColor();
        int result = base;
        if (colorMode.is(MODE_HEALTH) && state.evo$getMaxHealth() > 0.0F) {
            float fraction = Mth.clamp(state.evo$getHealth() / state.evo$getMaxHealth(), 0.0F, 1.0F);
            result = (base & 0xFF000000) | (mix(LOW_HEALTH_COLOR, FULL_HEALTH_COLOR, fraction) & 0xFFFFFF);
        }
        state.evo$setCachedColor(result);
        state.evo$setColorFrameId(frameId);
        return result;
    }

    /** Packs the gradient's start (0, the feet) and span (the box height) as two fixed-point halves. */
    private static int anchorOf(LivingEntityRenderState state) {
        int span = Math.round(state.boundingBoxHeight * ANCHOR_SCALE) & 0xFFFF;
        return span << 16;
    }

    private static int mix(int from, int to, float t) {
        int red = Math.round(Mth.lerp(t, from >> 16 & 0xFF, to >> 16 & 0xFF));
        int green = Math.round(Mth.lerp(t, from >> 8 & 0xFF, to >> 8 & 0xFF));
        int blue = Math.round(Mth.lerp(t, from & 0xFF, to & 0xFF));
        return red << 16 | green << 8 | blue;
    }
}
