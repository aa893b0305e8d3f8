/*
 * Takes one photo at a time by arming a request that the render pipeline then drives. request
 * stores the viewpoint, metadata and callback. beginFrameOverride marks that a frame is being
 * drawn for the request, and onLevelRendered captures only after that mark, handing the frame to
 * GpuFrameCapture with this object as pixel sink. accept crops on the photo I/O thread, then on
 * the client thread adds the photo to PhotoLibrary and runs the callback, while tick abandons a
 * request that no frame used.
 */
package evo.systems.photo;

import evo.systems.base.log.EvoLog;
import evo.systems.base.log.LogCategory;
import evo.systems.graffiti.GraffitiStore;
import evo.systems.replay.GpuFrameCapture;
import evo.util.MinecraftAccess;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;

public final class PhotoCapture implements GpuFrameCapture.PixelSink {
	private static final PhotoCapture INSTANCE = new PhotoCapture();

	private static final String NAME = "photo";
	private static final int MAX_IN_FLIGHT = 1;
	private static final int ARM_TIMEOUT_TICKS = 40;

	private static final String CAPTURE_FAILURE = "photo capture could not start";
	private static final String UNKNOWN_DIMENSION = "unknown";
	private static final String ID_SEPARATOR = "_";
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final GpuFrameCapture capture = new GpuFrameCapture(NAME, MAX_IN_FLIGHT);
	private Viewpoint viewpoint;
	private Consumer<PhotoMeta> callback;
	private String owner;
	private String world;
	private String dimension;
	private float aspect;
	private int height;
	private boolean armed;
	private boolean overrideApplied;
	private boolean pending;
	private int armedTicks;

	private PhotoCapture() {
	}

	public static PhotoCapture getInstance() {
		return INSTANCE;
	}

	public boolean isBusy() {
		return armed || pending;
	}

	public boolean request(Viewpoint viewpoint, int height, float aspect,
		String ownerName, Consumer<PhotoMeta> callback) {
		// A refused request returns false and its callback is never called.
		if (armed || pending || MinecraftAccess.mc.level == null || MinecraftAccess.mc.player == null) {
			return false;
		}
		this.viewpoint = viewpoint;
		this.callback = callback;
		// A null owner becomes empty, so the metadata always holds a string.
		owner = ownerName == null ? "" : ownerName;
		world = GraffitiStore.currentWorldKey();
		dimension = dimensionOf(MinecraftAccess.mc.level);
		this.aspect = aspect;
		this.height = height;
		armed = true;
		overrideApplied = false;
		armedTicks = 0;
		return true;
	}

	public boolean beginFrameOverride() {
		if (!armed) {
			return false;
		}
		overrideApplied = true;
		return true;
	}

	public Viewpoint viewpoint() {
		return viewpoint;
	}

	public boolean isArmed() {
		return armed;
	}

	public void tick() {
		if (!armed) {
			return;
		}
		armedTicks++;
		// The 41st tick without a capture fails the request and calls back with null.
		if (armedTicks > ARM_TIMEOUT_TICKS) {
			EvoLog.warn(LogCategory.MEDIA, CAPTURE_FAILURE);
			reset();
		}
	}

	public void onLevelRendered() {
		if (!armed || !overrideApplied) {
			return;
		}
		// armed clears as soon as the capture is handed off, but pending blocks a new request until
		// the pixels are handled; a capture that fails to start reports null at once.
		boolean started = capture.capture(height, this);
		armed = false;
		overrideApplied = false;
		pending = started;
		if (!started) {
			finish(null);
		}
	}

	public void release() {
		capture.release();
	}

	@Override
	public byte[] borrow(int size) {
		return new byte[size];
	}

	@Override
	public boolean accept(byte[] rgba, int width, int height, long timestamp) {
		// Copies the fields to locals before queuing, so the background task uses the values
		// present when the pixels arrived.
		String owner = this.owner;
		String world = this.world;
		String dimension = this.dimension;
		float aspect = this.aspect;
		PhotoFiles.submit(() -> {
			PhotoImage image = PhotoImage.fromRgba(rgba, width, height).cropToAspect(aspect);
			PhotoMeta meta = new PhotoMeta(nextId(timestamp), owner, world, dimension,
				timestamp, image.width(), image.height(), false);
			// The library update and the callback run back on the client thread.
			MinecraftAccess.mc.execute(() -> {
				PhotoLibrary.getInstance().add(meta, image);
				finish(meta);
			});
		});
		return true;
	}

	@Override
	public void discard(byte[] rgba) {
		// GC reclaim
	}

	private void finish(PhotoMeta meta) {
		// Clears the callback before running it, so each request's callback fires at most once
		// even if it calls request again.
		Consumer<PhotoMeta> callback = this.callback;
		this.callback = null;
		viewpoint = null;
		pending = false;
		if (callback != null) {
			callback.accept(meta);
		}
	}

	private void reset() {
		armed = false;
		overrideApplied = false;
		finish(null);
	}

	/**
	 * Gives the timestamp, a separator, then a process-wide counter, for example 12345_7. The
	 * counter keeps ids apart when timestamps match, and the shape is the one PhotoChatLink.decode
	 * accepts.
	 */
	private static String nextId(long timestamp) {
		return Long.toString(timestamp) + ID_SEPARATOR + SEQUENCE.incrementAndGet();
	}

	private static String dimensionOf(ClientLevel level) {
		String result;
		if (level.dimension() == null) {
			result = UNKNOWN_DIMENSION;
		} else {
			result = level.dimension().identifier().toString();
		}
		return result;
	}
}
