// Stand-in for the host's net.minecraft.world.entity.Entity: only what the mod calls (see README).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A thing in a level: position (with last tick's), rotation, motion, size and flags the host sets. */
public class Entity {
    /** Moves the entity straight to the place and turn, with no movement between ticks. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        xo = xOld = x;
        yo = yOld = y;
        zo = zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Takes the id and place the server sent for it. */
    public void recreateFromPacket(net.minecraft.network.protocol.game.ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        snapTo(packet.getX(), packet.getY(), packet.getZ(), 0.0f, 0.0f);
    }

    /** The horizontal direction the entity faces, from its yaw. */
    public net.minecraft.core.Direction getDirection() {
        int quarter = Math.floorMod(Math.round(getYRot() / 90.0f), 4);
        return switch (quarter) {
            case 0 -> net.minecraft.core.Direction.SOUTH;
            case 1 -> net.minecraft.core.Direction.WEST;
            case 2 -> net.minecraft.core.Direction.NORTH;
            default -> net.minecraft.core.Direction.EAST;
        };
    }

    /** Invisible entities are hidden from everyone in the stand-in, spectators included. */
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) {
        return isInvisible();
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    private static int nextId = 1;

    private Level level;
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xOld, yOld, zOld;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    public int tickCount;
    public float moveDist;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    private boolean invisible;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean inWater;
    private boolean underWater;
    private Pose pose = Pose.STANDING;
    protected float bbWidth = 0.6f;
    protected float bbHeight = 1.8f;

    public Entity(Level level) {
        this.level = level;
    }

    protected Entity() {
        this(null);
    }

    public Level level() { return level; }

    /** Ticks the entity goes on burning; the server sets it. */
    private int remainingFireTicks;
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }
    public boolean isOnFire() { return remainingFireTicks > 0; }
    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    /** Moves the entity; the old position becomes last tick's, as after a host tick. */
    public void setPos(double x, double y, double z) {
        this.xOld = this.xo = this.x;
        this.yOld = this.yo = this.y;
        this.zOld = this.zo = this.z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xOld + (x - xOld) * partialTick, yOld + (y - yOld) * partialTick, zOld + (z - zOld) * partialTick);
    }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRotO = this.yRot; this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRotO = this.xRot; this.xRot = xRot; }
    public float getXRot(float partialTick) { return getViewXRot(partialTick); }
    public float getViewYRot(float partialTick) { return yRotO + (yRot - yRotO) * partialTick; }
    public float getViewXRot(float partialTick) { return xRotO + (xRot - xRotO) * partialTick; }
    /** Turns by a mouse move: 0.15 degrees a unit, the pitch kept within straight down and straight up. */
    public void turn(double yRot, double xRot) {
        setXRot(Math.max(-90.0F, Math.min(90.0F, this.xRot + (float) xRot * 0.15F)));
        setYRot(this.yRot + (float) yRot * 0.15F);
    }
    public float getYHeadRot() { return yRot; }
    public void setYHeadRot(float yHeadRot) { }
    public float getVisualRotationYInDegrees() { return yRot; }

    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    public float getEyeHeight() { return bbHeight * 0.85f; }
    public float getEyeHeight(Pose pose) { return getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getEyePosition(float partialTick) { return getPosition(partialTick).add(0.0, getEyeHeight(), 0.0); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public void setDeltaMovement(Vec3 deltaMovement) { this.deltaMovement = deltaMovement; }
    /** The speed lost downward each tick in flight; none unless the kind of entity has its own. */
    public final double getGravity() { return getDefaultGravity(); }
    protected double getDefaultGravity() { return 0.0; }

    public float getBbWidth() { return bbWidth; }
    public float getBbHeight() { return bbHeight; }

    public AABB getBoundingBox() {
        double half = bbWidth / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public EntityAttachments getAttachments() { return new EntityAttachments(bbHeight); }

    public double distanceToSqr(Vec3 point) { return point.distanceToSqr(x, y, z); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    /** The chunk the entity stands in. */
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }

    /** The server reports the entity was hurt; a plain entity shows nothing. */
    public void handleDamageEvent(net.minecraft.world.damagesource.DamageSource damageSource) { }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }
    public boolean isAlive() { return !removed; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isPickable() { return !removed; }
    public boolean isSpectator() { return false; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isCrouching() { return shiftKeyDown; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public boolean isVisuallySwimming() { return swimming; }
    public boolean isInWater() { return inWater; }
    public boolean isUnderWater() { return underWater; }
    public void setInWater(boolean inWater, boolean underWater) { this.inWater = inWater; this.underWater = underWater; }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }

    public String getScoreboardName() { return uuid.toString(); }
    public Component getName() { return Component.literal(getScoreboardName()); }
    public Component getDisplayName() { return getName(); }
    public net.minecraft.world.scores.PlayerTeam getTeam() { return null; }
}
