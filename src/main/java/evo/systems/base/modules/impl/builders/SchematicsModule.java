/*
 * Shows the loaded schematic in the world and drives its placement. Every player tick hands the
 * scan settings to SchematicManager.tick, which rescans the placement around the player. Each
 * frame onWorldRender draws the latest diff: missing blocks as translucent ghost models built by a
 * SchematicMesher for the current placement, without the faces a neighbouring full solid ghost hides
 * (their cull face), wrong and extra blocks as coloured boxes, recently fixed blocks as a short white
 * flash, and the placement's bounds as an outline. The pad key opens
 * SchematicScreen, whose buttons call nudge, adjustNudgeStep, cycleRotation and cycleMirror here.
 * nudge turns the screen's right, up and forward steps into world offsets along the player's
 * horizontal facing.
 */
package evo.systems.base.modules.impl.builders;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.render.EvoRenderTypes;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.PlayerTickEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.ButtonSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.ModeSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.training.DrillTargetRenderer;
import evo.systems.schematic.SchematicDiff;
import evo.systems.schematic.SchematicManager;
import evo.systems.schematic.SchematicMesher;
import evo.systems.schematic.SchematicPlacement;
import evo.systems.schematic.SchematicScreen;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

import org.joml.Vector3fc;
import org.lwjgl.glfw.GLFW;

@ModuleInfo(name = "Schematics", category = Category.BUILDERS, description = "Shows a schematic in the world and what is left to build")
public final class SchematicsModule extends Module {

    /**
     * Single shared instance; the private constructor keeps every caller on the same settings.
     */
    public static final SchematicsModule INSTANCE = new SchematicsModule();

    private static final int MIN_NUDGE_STEP = 1;
    private static final int MAX_NUDGE_STEP = 16;
    private static final float GHOST_ALPHA = 0.45F;
    private static final float BOX_ALPHA = 0.35F;
    private static final double BOX_EXPAND = 0.002;
    private static final long FADE_IN_MS = 400L;
    private static final long FLASH_MS = 600L;
    private static final int BOUNDS_COLOR = 0xFF6FA8FF;
    private static final int FLASH_COLOR = 0xFFFFFF;
    private static final Rotation[] ROTATIONS = Rotation.values();
    private static final Mirror[] MIRRORS = Mirror.values();

    private final ModeSetting file = new ModeSetting("File", SchematicManager.INSTANCE.files().toArray(new String[0]))
            .description("Schematic file from the schematics folder");
    private final ButtonSetting load = new ButtonSetting("Load", () -> INSTANCE.loadSelected());
    private final ButtonSetting refresh = new ButtonSetting("Refresh Files", () -> INSTANCE.refreshFiles());
    private final KeyBindSetting padKey = (KeyBindSetting) new KeyBindSetting("Pad Key", GLFW.GLFW_KEY_N)
            .description("Opens the placement pad");
    private final NumberSetting radius = (NumberSetting) new NumberSetting("Radius", 48.0F, 8.0F, 128.0F, 4.0F)
            .description("How far around you blocks are compared");
    private final NumberSetting maxCells = (NumberSetting) new NumberSetting("Max Blocks", 20000.0F, 1000.0F, 100000.0F, 1000.0F)
            .description("Most differing blocks kept per scan; the radius shrinks above it");
    private final NumberSetting scanRate = (NumberSetting) new NumberSetting("Scan Rate", 1000.0F, 100.0F, 5000.0F, 100.0F)
            .description("Milliseconds between rescans while you stand still");
    private final BooleanSetting wrongBlocks = (BooleanSetting) new BooleanSetting("Check States", true)
            .description("Count blocks with the wrong rotation or properties as wrong");
    private final BooleanSetting showExtra = (BooleanSetting) new BooleanSetting("Show Extra", false)
            .description("Mark blocks that stand where the schematic has air");
    private final BooleanSetting bounds = (BooleanSetting) new BooleanSetting("Bounds", true)
            .description("Outline the whole schematic");

    /** Blocks moved per pad press. */
    private int nudgeStep = MIN_NUDGE_STEP;
    /** Rebuilt whenever the manager swaps in a new placement object. */
    private SchematicMesher mesher;

    private SchematicsModule() {}

    public int getNudgeStep() {
        return nudgeStep;
    }

    public int getPadKeyCode() {
        return padKey.getKeyCode();
    }

    /** Steps the nudge size by delta, kept within 1..16. */
    public void adjustNudgeStep(int delta) {
        nudgeStep = Mth.clamp(nudgeStep + delta, MIN_NUDGE_STEP, MAX_NUDGE_STEP);
    }

    /**
     * Moves the placement by nudgeStep blocks per unit, with right and forward taken from the
     * player's horizontal facing; without a player, forward is south and right is west.
     */
    public void nudge(int right, int up, int forward) {
        Direction facing = mc.player == null ? Direction.SOUTH : mc.player.getDirection();
        Direction side = facing.getClockWise();
        int dx = (facing.getStepX() * forward + side.getStepX() * right) * nudgeStep;
        int dz = (facing.getStepZ() * forward + side.getStepZ() * right) * nudgeStep;
        SchematicManager.INSTANCE.nudge(dx, up * nudgeStep, dz);
    }

    /** Turns the placement a further quarter turn clockwise. */
    public void cycleRotation() {
        SchematicPlacement placement = SchematicManager.INSTANCE.getPlacement();
        if (placement == null) return;
        SchematicManager.INSTANCE.setRotation(ROTATIONS[(placement.getRotation().ordinal() + 1) % ROTATIONS.length]);
    }

    /** Steps the placement to the next mirror mode, wrapping back to none. */
    public void cycleMirror() {
        SchematicPlacement placement = SchematicManager.INSTANCE.getPlacement();
        if (placement == null) return;
        SchematicManager.INSTANCE.setMirror(MIRRORS[(placement.getMirror().ordinal() + 1) % MIRRORS.length]);
    }

    /** Re-reads the schematics folder into the File setting, keeping the selection when it still exists. */
    public void refreshFiles() {
        file.replaceValues(SchematicManager.INSTANCE.files());
    }

    private void loadSelected() {
        String name = file.get();
        if (!name.isEmpty()) SchematicManager.INSTANCE.load(name);
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        int key = padKey.getKeyCode();
        if (key != -1 && event.isKeyDown(key) && mc.level != null && mc.gui.screen() == null
                && SchematicManager.INSTANCE.getPlacement() != null) {
            mc.gui.setScreen(new SchematicScreen());
        }
    }

    @EventTarget
    public void onUpdate(PlayerTickEvent event) {
        SchematicManager.INSTANCE.tick(mc, Math.round(radius.getCurrent()), Math.round(maxCells.getCurrent()),
                wrongBlocks.isEnabled(), showExtra.isEnabled(), (long) scanRate.getCurrent());
    }

    public void onWorldRender(LevelRenderContext context) {
        SchematicPlacement placement = SchematicManager.INSTANCE.getPlacement();
        if (!isActive() || placement == null || mc.level == null || mc.getEntityRenderDispatcher().camera == null) return;
        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null) return;

        if (mesher == null || !mesher.matches(placement)) mesher = new SchematicMesher(placement);
        SchematicMesher meshes = mesher;
        SchematicDiff diff = SchematicManager.INSTANCE.getScan();
        Vec3 cam = mc.getEntityRenderDispatcher().camera.position();
        long now = System.currentTimeMillis();
        float fade = Mth.clamp((now - SchematicManager.INSTANCE.getPlacementTime()) / (float) FADE_IN_MS, 0.0F, 1.0F);

        if (diff.getCount() > 0 && fade > 0.0F) {
            collector.submitCustomGeometry(stack, EvoRenderTypes.positionColor(), (pose, buffer) -> {
                long[] positions = diff.getPositions();
                byte[] kinds = diff.getKinds();
                LongOpenHashSet ghosts = new LongOpenHashSet();
                for (int i = 0; i < diff.getCount(); i++) {
                    if (kinds[i] == SchematicDiff.KIND_MISSING && placement.getData().getPalette()[diff.getStates()[i]].isSolidRender())
                        ghosts.add(positions[i]);
                }
                for (int i = 0; i < diff.getCount(); i++) {
                    long packed = positions[i];
                    int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
                    if (kinds[i] == SchematicDiff.KIND_MISSING) {
                        ghost(buffer, pose, meshes.get(diff.getStates()[i]), x, y, z, ghosts, cam, fade);
                    } else {
                        DrillTargetRenderer.addFilledBox(buffer, pose, new AABB(x, y, z, x + 1, y + 1, z + 1).inflate(BOX_EXPAND), cam,
                                DrillTargetRenderer.withAlpha(diff.getColors()[i], BOX_ALPHA * fade));
                    }
                }
                drawFlashes(buffer, pose, cam, now);
            });
        }

        if (bounds.isEnabled()) {
            stack.pushPose();
            stack.translate(-cam.x, -cam.y, -cam.z);
            AABB area = new AABB(placement.minX(), placement.minY(), placement.minZ(),
                    placement.maxX() + 1, placement.maxY() + 1, placement.maxZ() + 1);
            collector.submitShapeOutline(stack, Shapes.create(area), EvoRenderTypes.lines(), BOUNDS_COLOR, 2.0F, false);
            stack.popPose();
        }
    }

    /** White boxes over blocks that were just fixed, fading out over FLASH_MS. */
    private void drawFlashes(VertexConsumer buffer, PoseStack.Pose pose, Vec3 cam, long now) {
        SchematicManager manager = SchematicManager.INSTANCE;
        long[] positions = manager.getFlashPositions();
        long[] times = manager.getFlashTimes();
        for (int i = 0; i < manager.getFlashCount(); i++) {
            float age = (now - times[i]) / (float) FLASH_MS;
            if (age >= 1.0F) continue;
            long packed = positions[i];
            int x = BlockPos.getX(packed), y = BlockPos.getY(packed), z = BlockPos.getZ(packed);
            DrillTargetRenderer.addFilledBox(buffer, pose, new AABB(x, y, z, x + 1, y + 1, z + 1).inflate(BOX_EXPAND * 2), cam,
                    DrillTargetRenderer.withAlpha(FLASH_COLOR, (1.0F - age) * BOX_ALPHA * 2.0F));
        }
    }

    /** Emits a block model's quads, offset to the block's camera-relative corner, but those a neighbouring full solid ghost hides. */
    private static void ghost(VertexConsumer buffer, PoseStack.Pose pose, SchematicMesher.BlockQuads quads,
                              int x, int y, int z, LongOpenHashSet ghosts, Vec3 cam, float fade) {
        double ox = x - cam.x, oy = y - cam.y, oz = z - cam.z;
        for (int q = 0; q < quads.size(); q++) {
            Direction face = quads.cullFace(q);
            if (face != null && ghosts.contains(BlockPos.asLong(x + face.getStepX(), y + face.getStepY(), z + face.getStepZ()))) continue;
            int color = DrillTargetRenderer.withAlpha(quads.color(q), GHOST_ALPHA * fade);
            for (int v = 0; v < 4; v++) {
                Vector3fc p = quads.quad(q).position(v);
                buffer.addVertex(pose, (float) (ox + p.x()), (float) (oy + p.y()), (float) (oz + p.z())).setColor(color);
            }
        }
    }
}
