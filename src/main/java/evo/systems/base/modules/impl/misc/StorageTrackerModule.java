/*
 * Remembers what each container held and helps find an item again by drawing over those
 * containers. A sent use-item-on packet records the clicked block and the time. If a container
 * screen opens within four seconds and that block has a Container block entity, its position and
 * block path are staged. When the screen closes, the container's own slots are copied and passed
 * to StorageTracker with the dimension. Incoming block updates go to the same index so it can
 * follow world changes. The chosen highlightItem drives two draws: boxes around matching
 * containers in the world, and a pulsing glow over matching slots in an open screen.
 */
package evo.systems.base.modules.impl.misc;

import com.evo.eventapi.EventTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import evo.Evolution;
import evo.render.EvoRenderTypes;
import evo.systems.base.events.impl.input.KeyEvent;
import evo.systems.base.events.impl.other.CloseScreenEvent;
import evo.systems.base.events.impl.other.PacketEvent;
import evo.systems.base.events.impl.other.ScreenEvent;
import evo.systems.base.modules.Category;
import evo.systems.base.modules.Module;
import evo.systems.base.modules.ModuleInfo;
import evo.systems.base.modules.ServerRestriction;
import evo.systems.base.modules.settings.BooleanSetting;
import evo.systems.base.modules.settings.KeyBindSetting;
import evo.systems.base.modules.settings.NumberSetting;
import evo.systems.base.storage.StorageTracker;
import evo.systems.storage.StorageScreen;
import evo.util.color.Color;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * StorageTracker — memorises container contents as you open them and lets you
 * find an item's storage later: a menu listing the stored items, outlines around
 * the containers holding the selected item, plus the selected item glowing
 * inside containers you open.
 */
@ModuleInfo(
        name = "StorageTracker",
        category = Category.MISC,
        description = "Remembers container contents and finds items",
        restrictedOn = ServerRestriction.HOLYWORLD
)
public final class StorageTrackerModule extends Module {

    /**
     * Single shared instance; the private constructor means no other instance can be made.
     */
    public static final StorageTrackerModule INSTANCE = new StorageTrackerModule();

    private static final int DEFAULT_OPEN_KEY = 96;

    /**
     * How long a clicked-block interaction is trusted to be the container that opened.
     */
    private static final long INTERACT_VALIDITY_MS = 4000L;

    /**
     * withAlpha turns this into an alpha byte of round(0.28 × 255) = 71 for the filled boxes.
     */
    private static final float FILL_ALPHA = 0.28F;
    /**
     * The filled box is inflated by this much on every side, so AABB(pos) spans -0.002 to 1.002
     * and its faces sit just outside the block's own faces.
     */
    private static final double BOX_EXPAND = 0.002;

    /**
     * Divisor of the slot-glow pulse's sine argument, in milliseconds.
     */
    private static final double PULSE_SPEED_MS = 260.0;

    /**
     * Current search target; null when nothing is being highlighted.
     */
    @Setter
    @Getter
    private volatile Item highlightItem;

    /**
     * Last block interacted with — the container that will open next.
     */
    private BlockPos lastInteractPos;
    /**
     * Wall-clock milliseconds of the last use-item-on packet; onSetScreen compares it against
     * INTERACT_VALIDITY_MS.
     */
    private long lastInteractTime;

    /**
     * Container awaiting capture once its screen closes.
     */
    private BlockPos pendingPos;
    /**
     * Block registry path staged with pendingPos. Only pendingPos is cleared after a capture; this
     * value is simply overwritten the next time a container is staged.
     */
    private String pendingType;

    /**
     * Read by onKey and getOpenKeyCode; onKey treats a key code of -1 as no key bound.
     */
    private final KeyBindSetting openKey = (KeyBindSetting) new KeyBindSetting("Open Menu", DEFAULT_OPEN_KEY)
            .description("Key to open the storage tracker menu");

    private final BooleanSetting highlight = (BooleanSetting) new BooleanSetting("Highlight", "Outline containers holding the selected item",
            true).description("Outline containers holding the selected item");

    /**
     * Tied to highlight::isEnabled. onWorldRender also returns early when highlight is off, so
     * this setting only matters while highlight is on.
     */
    private final BooleanSetting filled = (BooleanSetting) new BooleanSetting("Filled", true, highlight::isEnabled)
            .description("Fill the highlight of containers");

    /**
     * Passed as the outline thickness to submitShapeOutline. It does not affect the filled boxes.
     */
    private final NumberSetting lineWidth = (NumberSetting) new NumberSetting("Line width", 2.0F, 1.0F, 5.0F, 0.5F, highlight::isEnabled)
            .description("Thickness of the highlight outline");

    /**
     * Checked only in renderSlotHighlight; the world outlines are controlled separately by
     * highlight.
     */
    private final BooleanSetting slotGlow = (BooleanSetting) new BooleanSetting("Slot Glow", "Glow the selected item inside opened containers",
            true).description("Glow the selected item inside opened containers");

    // The glow sprite is drawn over the 16×16 slot area from a 32×32 texture.
    private static final int SLOT_SIZE = 16;
    private static final int GLOW_TEX_DIM = 32;
    /**
     * Sprite blitted over each matching slot, tinted per frame by renderSlotHighlight.
     */
    private static final Identifier GLOW_TEXTURE = Identifier.fromNamespaceAndPath("evolution", "textures/gui/storage_glow.png");

    private StorageTrackerModule() {
    }

    @Override
    protected void onSuspend() {
        // Writes the index to disk whenever the module is suspended.
        StorageTracker.INSTANCE.save();
    }

    @Override
    public void onDisable() {
        // Clearing the target stops both the world outlines and the slot glow until an item is
        // chosen again.
        this.highlightItem = null;
        StorageTracker.INSTANCE.save();
        super.onDisable();
    }

    /**
     * Remember which block was interacted with, and mirror block changes into
     * the index.
     */
    @EventTarget
    public void onPacket(PacketEvent event) {
        // Outbound packets only feed interaction tracking. The return stops them from ever
        // reaching the block-change handling below.
        if (event.isSent()) {
            Packet<?> packet = event.getPacket();
            if (packet instanceof ServerboundUseItemOnPacket use) {
                // Any right-clicked block is recorded here, container or not; onSetScreen filters
                // it later.
                this.lastInteractPos = use.getHitResult().getBlockPos();
                this.lastInteractTime = System.currentTimeMillis();
            }
            return;
        }

        // The dimension id is needed to key every index update, so nothing can be done without a
        // level.
        if (mc.level == null) {
            return;
        }

        Identifier dimension = mc.level.dimension().identifier();
        Packet<?> packet = event.getPacket();
        // Single-block updates and whole-section updates both go to handleBlockChange, so the
        // index sees every block change the server sends.
        if (packet instanceof ClientboundBlockUpdatePacket update) {
            StorageTracker.INSTANCE.handleBlockChange(dimension, update.getPos(), update.getBlockState().getBlock());
        } else if (packet instanceof ClientboundSectionBlocksUpdatePacket section) {
            // The lambda reuses the dimension read above for each changed block in the section.
            section.runUpdates((pos, state) -> StorageTracker.INSTANCE.handleBlockChange(dimension, pos, state.getBlock()));
        }
    }

    /**
     * A container the player interacted with just opened — stage its snapshot.
     */
    @EventTarget
    public void onSetScreen(ScreenEvent event) {
        Screen next = event.getScreen();
        // Player inventory and creative screens are AbstractContainerScreens too, but they belong
        // to no placed block, so they are skipped.
        if (!(next instanceof AbstractContainerScreen<?>) || next instanceof InventoryScreen || next instanceof CreativeModeInventoryScreen) {
            return;
        }
        if (mc.level == null || this.lastInteractPos == null) {
            return;
        }
        // Example: a click at 1000 ms and a screen opening at 5200 ms gives 4200 > 4000, so
        // nothing is staged.
        if (System.currentTimeMillis() - this.lastInteractTime > INTERACT_VALIDITY_MS) {
            return;
        }
        // Blocks whose block entity is not a Container are not staged, even if they open a
        // container screen.
        if (!(mc.level.getBlockEntity(this.lastInteractPos) instanceof Container)) {
            return;
        }
        // Only position and type are staged here. The contents are read in capturePending, from
        // the menu still held when the close event fires.
        this.pendingPos = this.lastInteractPos;
        // Only the path of the block's registry key is kept, for example "chest" for
        // minecraft:chest.
        this.pendingType = BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(this.lastInteractPos).getBlock()).getPath();
    }

    /**
     * Persist the captured snapshot once the container's screen closes.
     */
    @EventTarget
    public void onCloseScreen(CloseScreenEvent event) {
        capturePending();
    }

    private void capturePending() {
        if (this.pendingPos == null || mc.player == null || mc.level == null) {
            return;
        }
        // pendingPos is cleared before the menu checks, so a staged container is captured at most
        // once, even when the checks below return early.
        BlockPos pos = this.pendingPos;
        String type = this.pendingType;
        this.pendingPos = null;

        AbstractContainerMenu menu = mc.player.containerMenu;
        // If the player's menu is already back to its own InventoryMenu, there is nothing to read
        // and the snapshot is dropped.
        if (menu == null || menu instanceof InventoryMenu) {
            return;
        }

        List<ItemStack> contents = new ArrayList<>();
        for (Slot slot : menu.slots) {
            if (slot.container instanceof Inventory) {
                continue; // only the container's own slots
            }
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                // Copies are stored, so later changes to the live slot stacks cannot alter the
                // snapshot.
                contents.add(stack.copy());
            }
        }

        // An empty list is still passed on, so a container opened empty is recorded with no
        // contents.
        StorageTracker.INSTANCE.capture(mc.level.dimension().identifier(), pos, type, contents);
    }

    @EventTarget
    public void onKey(KeyEvent event) {
        int keyCode = this.openKey.getKeyCode();
        // The menu opens only inside a world.
        if (keyCode != -1 && event.isKeyDown(keyCode) && mc.level != null) {
            openGui();
        }
    }

    /**
     * Opens the storage tracker menu — bound to the Open Menu key.
     */
    public void openGui() {
        // Makes sure the stored index is loaded before StorageScreen shows it.
        StorageTracker.INSTANCE.ensureLoaded();
        mc.gui.setScreen(new StorageScreen());
    }

    /**
     * The configured Open Menu key.
     */
    public int getOpenKeyCode() {
        return this.openKey.getKeyCode();
    }

    /**
     * Outline every remembered container holding the selected item.
     */
    public void onWorldRender(LevelRenderContext context) {
        Item target = this.highlightItem;
        // The volatile field is read once into target, so a change from setHighlightItem during
        // the frame cannot make later steps see null.
        if (!isActive() || !this.highlight.isEnabled() || target == null || mc.player == null || mc.level == null) {
            return;
        }

        PoseStack stack = context.poseStack();
        SubmitNodeCollector collector = context.submitNodeCollector();
        if (stack == null || collector == null) {
            return;
        }

        StorageTracker.INSTANCE.ensureLoaded();

        Identifier dimension = mc.level.dimension().identifier();
        // Only containers recorded in the current dimension are looked up; an empty result ends
        // the frame's work.
        List<BlockPos> positions = StorageTracker.INSTANCE.findPositions(dimension, target);
        if (positions.isEmpty()) {
            return;
        }

        // All geometry is drawn relative to this camera position.
        Vec3 cam = mc.getEntityRenderDispatcher().camera.position();

        // The theme colour's alpha is stripped here; withAlpha adds it back separately for the
        // fill and for the outline.
        int color = Evolution.getInstance().getThemeManager().getCurrentTheme().getColor().getRGB() & 0xFFFFFF;
        float lineWidth = this.lineWidth.getCurrent();

        // The filled path subtracts the camera inside addFilledBox and leaves the pose untouched.
        // The outline path instead translates the pose stack, so the two must not share the
        // translation below.
        if (this.filled.isEnabled()) {
            int fillColor = withAlpha(color, FILL_ALPHA);
            collector.submitCustomGeometry(stack, EvoRenderTypes.filledBox(), (pose, consumer) -> {
                for (BlockPos pos : positions) {
                    addFilledBox(consumer, pose, new AABB(pos).inflate(BOX_EXPAND), cam, fillColor);
                }
            });
        }

        int outlineColor = withAlpha(color, 1.0F);
        // The translation is pushed and popped around the outlines so the caller's pose stack is
        // left as it was.
        stack.pushPose();
        stack.translate(-cam.x, -cam.y, -cam.z);
        for (BlockPos pos : positions) {
            // Outlines use the exact block bounds; only the filled boxes are inflated.
            VoxelShape shape = Shapes.create(new AABB(pos));
            collector.submitShapeOutline(stack, shape, EvoRenderTypes.lines(), outlineColor, lineWidth, false);
        }
        stack.popPose();
    }

    /**
     * Overlay slots holding the selected item with a pulsing glow inside an
     * open container.
     */
    public void renderSlotHighlight(GuiGraphicsExtractor context, Slot slot, int mouseX, int mouseY) {
        Item target = this.highlightItem;
        if (!isActive() || !this.slotGlow.isEnabled() || target == null) {
            return;
        }
        ItemStack stack = slot.getItem();
        // Items are compared by identity, so any stack of the target item glows, whatever its
        // count or components.
        if (stack.isEmpty() || stack.getItem() != target) {
            return;
        }
        // 16×16 slot-frame top-left.
        int sx = slot.x;
        int sy = slot.y;

        // Gentle pulse so several matching slots in one container stand out. The
        // alpha multiplier is animated.
        float t = 0.5F + 0.5F * (float) Math.sin(System.currentTimeMillis() / PULSE_SPEED_MS);
        int tint = Evolution.getInstance().getThemeManager().getCurrentTheme().getColor()
                .mix(Color.WHITE, 0.12F).mulAlpha(0.4F + 0.5F * t).getRGB();
        context.blit(RenderPipelines.GUI_TEXTURED, GLOW_TEXTURE, sx, sy,
                0, 0, SLOT_SIZE, SLOT_SIZE, GLOW_TEX_DIM, GLOW_TEX_DIM, GLOW_TEX_DIM, GLOW_TEX_DIM, tint);
    }

    private static void addFilledBox(VertexConsumer buffer, PoseStack.Pose pose, AABB box, Vec3 cam, int color) {
        // The camera is subtracted in double precision before the cast to float, which keeps
        // vertex positions precise at large world coordinates.
        float minX = (float) (box.minX - cam.x), minY = (float) (box.minY - cam.y), minZ = (float) (box.minZ - cam.z);
        float maxX = (float) (box.maxX - cam.x), maxY = (float) (box.maxY - cam.y), maxZ = (float) (box.maxZ - cam.z);

        // One quad per face, positions relative to the camera.
        quad(buffer, pose, color, minX, minY, minZ, minX, minY, maxZ, maxX, minY, maxZ, maxX, minY, minZ); // bottom
        quad(buffer, pose, color, minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ); // top
        quad(buffer, pose, color, minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ); // north
        quad(buffer, pose, color, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ, maxX, minY, maxZ); // south
        quad(buffer, pose, color, minX, minY, minZ, minX, maxY, minZ, minX, maxY, maxZ, minX, minY, maxZ); // west
        quad(buffer, pose, color, maxX, minY, minZ, maxX, minY, maxZ, maxX, maxY, maxZ, maxX, maxY, minZ); // east
    }

    private static void quad(VertexConsumer buffer, PoseStack.Pose pose,
                             int color,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz) {
        // Every vertex gets the same ARGB colour. The four corners are emitted in the order given,
        // which sets the quad's winding.
        buffer.addVertex(pose, ax, ay, az).setColor(color);
        buffer.addVertex(pose, bx, by, bz).setColor(color);
        buffer.addVertex(pose, cx, cy, cz).setColor(color);
        buffer.addVertex(pose, dx, dy, dz).setColor(color);
    }

    private static int withAlpha(int color, float alpha) {
        // Example: alpha 1.0 gives 255 and 0.28 gives 71. The clamp keeps out-of-range alphas
        // within 0..255, and any alpha already in color is replaced.
        int a = Mth.clamp(Math.round(alpha * 255F), 0, 255);
        return (a << 24) | (color & 0xFFFFFF);
    }

}
