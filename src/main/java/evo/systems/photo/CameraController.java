/*
 * Client-side singleton state machine for camera gear, driven once per frame by tick. Each tick
 * clears the crosshair targets for the held gear and, only while IDLE, resolves them again: tripod
 * pickup, tripod placement on a top face, or a photo frame on any face. openAiming enters AIMING
 * with a mounted tripod whose yaw and pitch consumeLook replaces, and closeAiming or
 * startCountdown commits that tripod to TripodStore. COUNTDOWN remembers the tripod by dimension
 * and key, beeps once per whole second, and fires the module's shutter at zero before returning to
 * IDLE.
 */
package evo.systems.photo;

import evo.systems.base.modules.impl.cosmetics.CameraModule;
import evo.systems.graffiti.GraffitiTag;
import evo.util.MinecraftAccess;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Camera and tripod interaction state: placing tripods, mounting the camera,
 * aiming and the shutter countdown.
 */
public final class CameraController
{
	public enum Mode
	{
		/** Neither aiming nor counting down. */
		IDLE,
		/** Aiming through the mounted camera. */
		AIMING,
		/** Shutter countdown running; beeping until it trips. */
		COUNTDOWN
	}
	
	/** Why the currently-targeted block can or cannot take a tripod or frame. */
	public enum Placement
	{
		/** Nothing targeted. */
		NONE,
		/**
		 * The target is free, clear and under the cap, so placement can proceed.
		 */
		READY,
		/** Required free air above or in front of the target is missing. */
		BLOCKED,
		/** The target already holds a tripod or frame. */
		OCCUPIED,
		/** Per-player cap reached in this dimension. */
		TOO_MANY,
		/** No photo held. */
		EMPTY
	}
	
	/**
	 * The only instance, since the constructor is private; all controller state lives here and is
	 * reached through getInstance.
	 */
	private static final CameraController INSTANCE = new CameraController();
	
	/** Longest accepted local identity. */
	private static final int MAX_IDENTITY_LENGTH = 32;
	private static final long MILLIS_PER_SECOND = 1000L;
	/** Pitch of the countdown beeps; the final beep is pitched higher. */
	private static final float BEEP_PITCH_BASE = 1F;
	private static final float BEEP_PITCH_FINAL = 1.5F;
	private static final double PLACEMENT_HEADROOM = 1.0D;
	/** Degrees per mouse unit while aiming. */
	private static final float LOOK_SCALE = 0.15F;
	/** Per-player tripod cap per dimension. */
	private static final int MAX_OWNED_TRIPODS = 12;
	
	/**
	 * tick and updateTargets branch on this value, and crosshair targets are resolved only while
	 * it is IDLE.
	 */
	private Mode mode = Mode.IDLE;
	/** The currently mounted camera, while {@link Mode#AIMING}. */
	private Tripod mounted;
	/** Dimension and key of the tripod whose countdown is running. */
	private String countdownDimension;
	private String countdownKey;
	/**
	 * Absolute end time in System.currentTimeMillis millis, set by startCountdown.
	 */
	private long countdownEndsAt;
	/**
	 * Last whole second that beeped. It starts at Integer.MAX_VALUE, so the first countdown tick
	 * always beeps.
	 */
	private int lastBeepSecond;
	/** Time the aim view was last opened, in millis. */
	private long openedAt;
	
	/**
	 * Top-face block a held tripod would stand on, or null when no usable top face is targeted;
	 * placement says why it can or cannot take one.
	 */
	private BlockPos placementAnchor;
	private Placement placement = Placement.NONE;
	/** The placed tripod under the crosshair while holding the camera or a
	 *  tripod - the pickup target. */
	private Tripod aimedTripod;
	
	private BlockPos frameAnchor;
	/**
	 * Not cleared along with frameAnchor, so it only describes a target while frameAnchor is
	 * non-null.
	 */
	private Direction frameFace = Direction.NORTH;
	/** Frame roll in radians: snapped from the player's yaw on floor and
	 *  ceiling faces, 0 on walls. */
	private float frameRoll;
	/**
	 * Why frameAnchor's face can or cannot take the held photo; it is recomputed every tick.
	 */
	private Placement framePlacement = Placement.NONE;
	/** The frame the crosshair rests on, if any - the pickup target. */
	private PhotoFrame aimedFrame;
	
	private CameraController()
	{
	}
	
	public static CameraController getInstance()
	{
		return INSTANCE;
	}
	
	public Mode mode()
	{
		return mode;
	}
	
	public boolean isAiming()
	{
		return mode == Mode.AIMING;
	}
	
	public boolean isCountingDown()
	{
		return mode == Mode.COUNTDOWN;
	}
	
	/**
	 * Millis (per {@code System.currentTimeMillis}) the aim view last opened at.
	 */
	public long openedAt()
	{
		return openedAt;
	}
	
	public Tripod mounted()
	{
		return mounted;
	}
	
	public Tripod aimedTripod()
	{
		return aimedTripod;
	}
	
	public BlockPos placementAnchor()
	{
		return placementAnchor;
	}
	
	public Placement placement()
	{
		return placement;
	}
	
	public BlockPos frameAnchor()
	{
		return frameAnchor;
	}
	
	public Direction frameFace()
	{
		return frameFace;
	}
	
	public float frameRoll()
	{
		return frameRoll;
	}
	
	public Placement framePlacement()
	{
		return framePlacement;
	}
	
	public PhotoFrame aimedFrame()
	{
		return aimedFrame;
	}
	
	public long countdownEndsAt()
	{
		return countdownEndsAt;
	}
	
	public String countdownKey()
	{
		return countdownKey;
	}
	
	/**
	 * The viewpoint of the mounted camera while aiming, null otherwise.
	 */
	public Viewpoint liveViewpoint()
	{
		return mode == Mode.AIMING && mounted != null ? mounted.viewpoint() : null;
	}
	
	/**
	 * Starts aiming through the mounted camera.
	 */
	public void openAiming(Tripod mounted)
	{
		this.mounted = mounted;
		mode = Mode.AIMING;
		openedAt = System.currentTimeMillis();
	}
	
	/**
	 * Leaves aiming, committing the aimed tripod first.
	 *
	 * @return the committed tripod, or null when nothing was being aimed.
	 */
	public Tripod closeAiming()
	{
		// Only AIMING has a mounted tripod to commit; in any other mode the state is left
		// untouched.
		if(mode != Mode.AIMING)
			return null;
		// Commit before mounted is cleared, because commitAim reads it.
		Tripod committed = commitAim();
		mode = Mode.IDLE;
		mounted = null;
		return committed;
	}
	
	/**
	 * Mouse look while aiming.
	 *
	 * @return whether the movement was consumed.
	 */
	public boolean consumeLook(double deltaX, double deltaY)
	{
		if(mode != Mode.AIMING || mounted == null)
			return false;
		// Example: yaw 170 plus deltaX 100 × 0.15 gives 185, which wraps to -175. Pitch is clamped
		// by Tripod.clampPitch instead of wrapping.
		float yaw = Mth.wrapDegrees(mounted.yaw() + (float)(deltaX * LOOK_SCALE));
		float pitch = Tripod.clampPitch(mounted.pitch() + (float)(deltaY * LOOK_SCALE));
		// mounted is replaced by the tripod that aimedAt returns, and nothing reaches the store
		// until commitAim.
		mounted = mounted.aimedAt(yaw, pitch);
		return true;
	}
	
	/**
	 * Stores the aimed tripod in the local tripod store.
	 *
	 * @return the committed tripod, or null when nothing was being aimed.
	 */
	private Tripod commitAim()
	{
		if(mounted == null)
			return null;
		TripodStore.getInstance().add(mounted);
		return mounted;
	}
	
	/**
	 * Drops every mode, target and selection. Placed tripods stay in the store.
	 */
	public void reset()
	{
		// countdownEndsAt and lastBeepSecond are left as they are, because startCountdown sets
		// both before COUNTDOWN can read them again.
		mode = Mode.IDLE;
		mounted = null;
		countdownKey = null;
		countdownDimension = null;
		placementAnchor = null;
		placement = Placement.NONE;
		aimedTripod = null;
		frameAnchor = null;
		framePlacement = Placement.NONE;
		aimedFrame = null;
	}
	
	/**
	 * Commits the aimed tripod and starts the shutter countdown.
	 *
	 * @return the committed tripod, or null when nothing was being aimed.
	 */
	public Tripod startCountdown(int seconds)
	{
		// Commits while mounted is still set. With no mounted tripod the countdown still runs, but
		// it has no key.
		Tripod committed = commitAim();
		// Negative seconds clamp to 0, so the shutter fires on the next tick. Example: 3 seconds
		// started at 10000 end at 13000.
		countdownEndsAt = System.currentTimeMillis() + Math.max(0, seconds) * MILLIS_PER_SECOND;
		lastBeepSecond = Integer.MAX_VALUE;
		if(mounted != null)
		{
			// Dimension and key are kept instead of the object, so countdownTripod re-reads the
			// stored tripod and gets null if it was removed.
			countdownDimension = mounted.dimension();
			countdownKey = mounted.key();
		}else
		{
			countdownDimension = null;
			countdownKey = null;
		}
		mode = Mode.COUNTDOWN;
		mounted = null;
		return committed;
	}
	
	/**
	 * Whole seconds left, rounded up - 1 on the last beat, 0 once fired or
	 * when not counting down.
	 */
	public int remainingSeconds()
	{
		if(mode != Mode.COUNTDOWN)
			return 0;
		long remaining = countdownEndsAt - System.currentTimeMillis();
		// Ceiling division: 2001 ms left gives 3, 2000 gives 2, 1 gives 1, and 0 or less gives 0,
		// which trips the shutter.
		return (int)Math.max(0L, (remaining + MILLIS_PER_SECOND - 1L) / MILLIS_PER_SECOND);
	}
	
	/**
	 * Per-frame client driver: targeting, plus beeps and the shutter while
	 * counting down. Resets everything without a player or level.
	 */
	public void tick(CameraModule module)
	{
		LocalPlayer player = MinecraftAccess.mc.player;
		// Without a player or level, every mode and target is dropped, including a running
		// countdown.
		if(player == null || MinecraftAccess.mc.level == null)
		{
			reset();
			return;
		}
		// Targets update before the countdown step; while COUNTDOWN runs they are cleared and stay
		// empty.
		updateTargets(player, module);
		if(mode == Mode.COUNTDOWN)
			tickCountdown(module);
	}
	
	/**
	 * Resolves what the crosshair rests on for the held gear - a tripod to
	 * pick up, a block to place a tripod on, or a face to frame a photo on.
	 * Targets stay cleared while aiming, counting down, or holding no gear.
	 */
	private void updateTargets(LocalPlayer player, CameraModule module)
	{
		PhotoGear gear = PhotoGearState.getInstance().heldGear();
		// Everything is cleared first, so a target from the previous frame never survives when
		// nothing qualifies now.
		placementAnchor = null;
		placement = Placement.NONE;
		aimedTripod = null;
		frameAnchor = null;
		framePlacement = Placement.NONE;
		aimedFrame = null;
		if(gear == PhotoGear.NONE || mode != Mode.IDLE)
			return;
		
		double reach = module.reach();
		Vec3 eye = player.getEyePosition(1F);
		Vec3 look = player.getViewVector(1F);
		String dimension = dimensionKey();
		
		// carrying a tripod or the camera, a placed tripod under the
		// crosshair is the pickup target
		if(gear == PhotoGear.CAMERA || gear == PhotoGear.TRIPOD)
			aimedTripod = TripodPicker.pick(
				TripodStore.getInstance().inDimension(dimension), eye, look, reach);
		
		// with a tripod, placement is only resolved when no tripod is aimed at
		if(gear == PhotoGear.TRIPOD && aimedTripod == null)
			resolvePlacement(player, eye, look, reach, dimension);
		
		// with a photo, the targeted block face is the frame target
		if(gear == PhotoGear.PHOTO)
			resolveFrame(player, eye, look, reach, dimension, module);
	}
	
	/**
	 * Resolves the held photo's frame target off the targeted block face:
	 * an existing frame there is the pickup target, otherwise the face needs
	 * air in front of it, a held photo and room under the frame cap.
	 */
	private void resolveFrame(LocalPlayer player, Vec3 eye, Vec3 look,
		double reach, String dimension, CameraModule module)
	{
		// The ray runs from the eye along the look vector for reach blocks, hitting block outlines
		// and ignoring fluids.
		Vec3 end = eye.add(look.x * reach, look.y * reach, look.z * reach);
		BlockHitResult hit = MinecraftAccess.mc.level.clip(new ClipContext(eye, end,
			ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		if(hit == null || hit.getType() != HitResult.Type.BLOCK)
			return;
		BlockPos anchor = hit.getBlockPos().immutable();
		if(MinecraftAccess.mc.level.getBlockState(anchor).isAir())
			return;
		
		Direction face = hit.getDirection();
		frameAnchor = anchor;
		frameFace = face;
		// floor and ceiling frames follow the player's yaw; wall frames stay upright
		frameRoll = face.getAxis() == Direction.Axis.Y
			? GraffitiTag.snapRoll((float)Math.toRadians(Mth.wrapDegrees(player.getYRot())))
			: 0F;
		
		// An existing frame on this exact face comes before every other check, so it can be picked
		// up even when the face is blocked or no photo is held.
		PhotoFrame occupant = PhotoFrameStore.getInstance().at(dimension, anchor, face);
		if(occupant != null)
		{
			aimedFrame = occupant;
			framePlacement = Placement.OCCUPIED;
			return;
		}
		// The block that the face points into must be air.
		if(!MinecraftAccess.mc.level.getBlockState(anchor.relative(face)).isAir())
		{
			framePlacement = Placement.BLOCKED;
			return;
		}
		if(PhotoGearState.getInstance().photoId() == null)
		{
			framePlacement = Placement.EMPTY;
			return;
		}
		
		// per-player frame cap, taken from the module
		if(PhotoFrameStore.getInstance().countOwned(dimension, localIdentity())
			>= module.maxFrames())
		{
			framePlacement = Placement.TOO_MANY;
			return;
		}
		framePlacement = Placement.READY;
	}
	
	/**
	 * Resolves where a held tripod would go: the top face of a non-air block,
	 * with headroom above it and the per-player cap not yet reached.
	 */
	private void resolvePlacement(LocalPlayer player, Vec3 eye, Vec3 look,
		double reach, String dimension)
	{
		Vec3 end = eye.add(look.x * reach, look.y * reach, look.z * reach);
		BlockHitResult hit = MinecraftAccess.mc.level.clip(new ClipContext(eye, end,
			ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		// Only a hit on the UP face counts; side or bottom hits leave no anchor.
		if(hit == null || hit.getType() != HitResult.Type.BLOCK
			|| hit.getDirection() != Direction.UP)
			return;
		
		BlockPos anchor = hit.getBlockPos().immutable();
		if(MinecraftAccess.mc.level.getBlockState(anchor).isAir())
			return;
		// The anchor is set before the checks, so OCCUPIED, BLOCKED and TOO_MANY still report
		// where the tripod would go.
		placementAnchor = anchor;
		
		// The occupancy check comes before headroom, so an anchor that already holds a tripod
		// reports OCCUPIED whatever is above it.
		if(TripodStore.getInstance().at(dimension, anchor) != null)
		{
			placement = Placement.OCCUPIED;
			return;
		}
		if(!hasHeadroom(anchor))
		{
			placement = Placement.BLOCKED;
			return;
		}
		if(TripodStore.getInstance().countOwned(dimension, localIdentity())
			>= MAX_OWNED_TRIPODS)
		{
			placement = Placement.TOO_MANY;
			return;
		}
		placement = Placement.READY;
	}
	
	/**
	 * True when the blocks above the anchor, up to the tripod's height in
	 * whole blocks minus one, are all air.
	 */
	private boolean hasHeadroom(BlockPos anchor)
	{
		// ceil(2.3125) is 3, so the loop checks offsets 1 and 2, the two blocks directly above the
		// anchor.
		int height = (int)Math.ceil(2.3125D);
		for(int offset = 1; offset <= height - 1; offset++)
		{
			if(!MinecraftAccess.mc.level.getBlockState(anchor.above(offset)).isAir())
				return false;
		}
		return true;
	}
	
	private void tickCountdown(CameraModule module)
	{
		int seconds = remainingSeconds();
		if(seconds > 0)
		{
			// Beeps once per change of whole second, not once per frame. Example: a 3-second
			// countdown beeps at 3 and 2 at the base pitch, then at 1 with the final pitch.
			if(seconds != lastBeepSecond)
			{
				lastBeepSecond = seconds;
				if(module.beeps())
				{
					Vec3 at = beepSource();
					CameraSounds.playBeep(at.x, at.y, at.z,
						seconds <= 1 ? BEEP_PITCH_FINAL : BEEP_PITCH_BASE);
				}
			}
			return;
		}
		// Mode returns to IDLE before the shutter fires. The tripod is looked up before key and
		// dimension are cleared, and fireShutter gets null when no tripod is found.
		mode = Mode.IDLE;
		module.fireShutter(countdownTripod());
		countdownKey = null;
		countdownDimension = null;
	}
	
	/**
	 * The tripod the countdown runs on, or null when it had no key or the
	 * store no longer holds it.
	 */
	private Tripod countdownTripod()
	{
		return countdownKey == null ? null
			: TripodStore.getInstance().byKey(countdownDimension, countdownKey);
	}
	
	/**
	 * Where countdown beeps play from: the tripod's head, or the player when
	 * the tripod is unknown.
	 */
	private Vec3 beepSource()
	{
		Tripod tripod = countdownTripod();
		if(tripod != null)
			return tripod.headPosition();
		// With no tripod and no player, the beep plays at the world origin.
		return MinecraftAccess.mc.player == null
			? Vec3.ZERO
			: MinecraftAccess.mc.player.position();
	}
	
	/**
	 * Current dimension as the store key: the level's identifier string, or
	 * empty without a level.
	 */
	public static String dimensionKey()
	{
		return MinecraftAccess.mc.level == null
			? ""
			: MinecraftAccess.mc.level.dimension().identifier().toString();
	}
	
	/**
	 * The local player's scoreboard name, trimmed and lowercased. Empty
	 * before a player exists, or when the name is empty or too long.
	 */
	public static String localIdentity()
	{
		Minecraft mc = Minecraft.getInstance();
		// A missing player gives a null raw name, which becomes an empty identity.
		String raw = mc.player == null ? null : mc.player.getScoreboardName();
		if(raw == null)
			return "";
		String name = raw.trim();
		// Example: "  AbC  " trims to "AbC" and returns "abc", while a 33-character name returns
		// empty.
		if(name.isEmpty() || name.length() > MAX_IDENTITY_LENGTH)
			return "";
		return name.toLowerCase(Locale.ROOT);
	}
}
