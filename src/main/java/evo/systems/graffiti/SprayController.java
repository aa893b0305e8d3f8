/*
 * Drives the client-side spray gesture as one shared instance. open() and close() toggle holding;
 * while holding, update() runs each frame to cast a ray from the player's eye, snap the hit to the
 * centre of the struck face and classify the status. spray() then turns a READY status into a
 * GraffitiTag after spending a charge from GraffitiWallet. The selection index into
 * GraffitiCatalog moves through cycle(), which also equips the new entry. The target fields mean
 * something only while hasTarget is true, and spray() trusts whatever the last update() left.
 */
package evo.systems.graffiti;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Client-side state of the spray gesture: open/close, the selected type, the per-frame ray
// test against the world, and the cooldown.
public final class SprayController
{
    // Why a selector slot is or is not ready to spray.
    public enum Status
    {
        READY,      // can spray: a surface is in reach, a charge is loaded
        NO_TARGET,  // no surface under the crosshair
        TOO_FAR,    // surface is beyond player maximumDistance
        COOLDOWN,   // cooldown not elapsed
        EMPTY       // no charges for this type
    }

    // Block centre, used to derive the decal's plane and the front face.
    private static final double BLOCK_CENTER = 0.5D;

    // lastSprayMillis sentinel: no spray yet, so no cooldown.
    private static final long NO_SPRAY = Long.MIN_VALUE;

    private static final SprayController INSTANCE = new SprayController();

    /**
     * True between open() and close(); update() clears the target whenever it is false.
     */
    private boolean holding;
    /**
     * Millis of the latest closed-to-open change; calling open() again while holding keeps it.
     */
    private long openedAt;
    /**
     * Index into GraffitiCatalog.all(); when byIndex finds nothing there, selected() falls back to
     * the equipped entry.
     */
    private int selection;
    private long lastSprayMillis = NO_SPRAY;

    // Per-frame result of update().
    private Status status = Status.NO_TARGET;
    /**
     * Guards the target fields below. clearTarget() and close() reset only hasTarget, targetTag
     * and status, so anchor, face, coordinates and roll keep their last values.
     */
    private boolean hasTarget;
    /**
     * Tag already stored at the target anchor and face, or null when there is none.
     */
    private GraffitiTag targetTag;
    private BlockPos targetAnchor;
    private Direction targetFace;
    private double targetX;
    private double targetY;
    private double targetZ;
    /**
     * Radians; nonzero only for floor and ceiling faces.
     */
    private float targetRoll;
    /**
     * Measured from the eye to the exact hit point, not to the face centre.
     */
    private double targetDistance;

    private SprayController()
    {
    }

    public static SprayController getInstance()
    {
        return INSTANCE;
    }

    public boolean isHolding()
    {
        return holding;
    }

    public void open()
    {
        // Timestamp only on the closed -> open edge.
        if (!holding)
            openedAt = System.currentTimeMillis();

        holding = true;
    }

    public long openedAt()
    {
        return openedAt;
    }

    public void close()
    {
        holding = false;
        // Clearing hasTarget is what hides the stale anchor and coordinates from callers.
        hasTarget = false;
        targetTag = null;
        status = Status.NO_TARGET;
    }

    // The catalog entry the selector currently points at.
    public GraffitiCatalog.Graffiti selected()
    {
        GraffitiCatalog.Graffiti graffiti = GraffitiCatalog.byIndex(this.selection);
        // The fallback may still be null, so callers such as charges() and spray() check for it.
        return graffiti == null ? GraffitiCatalog.equipped() : graffiti;
    }

    // Aims the selector at the equipped type.
    public void syncSelectionToEquipped()
    {
        // A negative index from indexOf is raised to 0, so the selector then points at the first
        // entry.
        this.selection = Math.max(GraffitiCatalog.indexOf(GraffitiCatalog.equipped()), 0);
    }

    // Steps the selected slot, wrapping around, and equips the new selection.
    public boolean cycle(int direction)
    {
        // With fewer than two entries there is nothing to step through; false tells the caller
        // nothing changed.
        if (direction == 0 || GraffitiCatalog.all().size() < 2)
            return false;

        int size = GraffitiCatalog.all().size();
        // The double modulo keeps the index in [0, size) even for negative steps: selection 0,
        // direction -1 and size 5 give (-1 % 5 + 5) % 5 = 4.
        this.selection = ((this.selection + direction) % size + size) % size;
        GraffitiCatalog.equip(selected());
        return true;
    }

    public Status status()
    {
        return status;
    }

    public boolean hasTarget()
    {
        return hasTarget;
    }

    public GraffitiTag targetTag()
    {
        return targetTag;
    }

    public BlockPos targetAnchor()
    {
        return targetAnchor;
    }

    public Direction targetFace()
    {
        return targetFace;
    }

    public double targetX()
    {
        return targetX;
    }

    public double targetY()
    {
        return targetY;
    }

    public double targetZ()
    {
        return targetZ;
    }

    public float targetRoll()
    {
        return targetRoll;
    }

    // Millis until the next spray is allowed (0 = ready).
    public long remainingCooldown(long cooldownMillis)
    {
        // The sentinel check avoids subtracting Long.MIN_VALUE from the clock, which would
        // overflow.
        if (lastSprayMillis == NO_SPRAY)
            return 0L;

        // For a 1000 ms cooldown with the last spray 300 ms ago this returns 700; once 1000 ms or
        // more have passed it returns 0.
        return Math.max(0L, cooldownMillis - (System.currentTimeMillis() - lastSprayMillis));
    }

    // Charges of the selected type.
    public int charges()
    {
        GraffitiCatalog.Graffiti graffiti = selected();
        return graffiti == null ? 0 : GraffitiWallet.getInstance().charges(graffiti.getKey());
    }

    // Ray-tests the player's view each frame and classifies what a spray would do.
    public void update(float partialTick, double reach, double maximumDistance, long cooldownMillis)
    {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;

        // Not holding, or no player or level: the target is dropped but the gesture state is kept.
        if (!holding || player == null || client.level == null)
        {
            clearTarget();
            return;
        }

        if (client.gui.screen() != null)
        {
            // A screen is open: drop the gesture.
            close();
            return;
        }

        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 look = player.getViewVector(partialTick);
        // The ray end is the eye moved along the view vector scaled by reach.
        Vec3 end = eye.add(look.x * reach, look.y * reach, look.z * reach);

        // OUTLINE uses block outline shapes, and Fluid.NONE lets the ray pass through water and
        // lava to the block behind.
        BlockHitResult hit = client.level.clip(new ClipContext(eye, end,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));

        if (hit == null || hit.getType() != HitResult.Type.BLOCK)
        {
            clearTarget();
            return;
        }

        // A block hit on an air block is rejected as no target.
        if (client.level.getBlockState(hit.getBlockPos()).isAir())
        {
            clearTarget();
            return;
        }

        Vec3 point = hit.getLocation();

        // The target point is the centre of the hit face, half a block out from the block centre.
        this.hasTarget = true;
        this.targetAnchor = hit.getBlockPos().immutable();
        this.targetFace = hit.getDirection();

        // For anchor (10, 64, -3) and the NORTH face (step 0, 0, -1) the target is (10.5, 64.5,
        // -3.0), the middle of that block's north face.
        this.targetX = this.targetAnchor.getX() + BLOCK_CENTER + this.targetFace.getStepX() * BLOCK_CENTER;
        this.targetY = this.targetAnchor.getY() + BLOCK_CENTER + this.targetFace.getStepY() * BLOCK_CENTER;
        this.targetZ = this.targetAnchor.getZ() + BLOCK_CENTER + this.targetFace.getStepZ() * BLOCK_CENTER;
        // Floor and ceiling decals follow the player's yaw, snapped.
        this.targetRoll = this.targetFace.getAxis() == Direction.Axis.Y
            ? GraffitiTag.snapRoll((float) Math.toRadians(Mth.wrapDegrees(player.getYRot()))) : 0.0F;
        this.targetDistance = eye.distanceTo(point);
        // Looks up any tag already at this spot, keyed by the dimension id string, the anchor and
        // the face.
        this.targetTag = GraffitiStore.getInstance().at(
            client.level.dimension().identifier().toString(), this.targetAnchor, this.targetFace);

        // Checks run in order, so a surface that is both too far and under cooldown reports
        // TOO_FAR, and EMPTY shows only when distance and cooldown both pass.
        if (this.targetDistance > maximumDistance)
            this.status = Status.TOO_FAR;
        else if (remainingCooldown(cooldownMillis) > 0L)
            this.status = Status.COOLDOWN;
        else if (charges() <= 0)
            this.status = Status.EMPTY;
        else
            this.status = Status.READY;
    }

    // Spends a charge of the selected type and returns the tag to send, or null when the
    // spray is not allowed.
    public GraffitiTag spray(float scale, String text, long durationMillis)
    {
        // Relies on the status from the last update(); no new ray test is made here.
        if (status != Status.READY || !hasTarget)
            return null;

        Minecraft client = Minecraft.getInstance();

        if (client.level == null)
            return null;

        GraffitiCatalog.Graffiti graffiti = selected();

        // spend() also saves the wallet. If it fails because charges ran out since update(), null
        // is returned and no cooldown starts.
        if (graffiti == null || !GraffitiWallet.getInstance().spend(graffiti.getKey()))
            return null;

        // The cooldown starts only after a charge is spent. Setting COOLDOWN makes a second call
        // before the next update() return null.
        this.lastSprayMillis = System.currentTimeMillis();
        this.status = Status.COOLDOWN;

        // The tag expires durationMillis after the spray, e.g. 10000 gives an end ten seconds
        // after lastSprayMillis.
        return new GraffitiTag(graffiti.getKey(), client.level.dimension().identifier().toString(),
            this.targetAnchor, this.targetFace, this.targetRoll, scale, text,
            this.lastSprayMillis, this.lastSprayMillis + durationMillis);
    }

    private void clearTarget()
    {
        this.hasTarget = false;
        this.targetTag = null;
        this.status = Status.NO_TARGET;
    }
}
