/*
 * Stores a keyframed bone animation plus timed sound cues. Each BoneTrack writes up to three
 * Channels (rotation, position, scale) into one flat float array, starting at target *
 * BONE_STRIDE. A Channel clamps times outside its key range to the first or last key. Otherwise it
 * binary-searches for the enclosing segment and blends the leaving value of the left key into the
 * arriving value of the right key, either linearly or with a Catmull-Rom spline. Sound cues are
 * two parallel arrays read by index.
 */
package evo.systems.cosmetic.melee;

public final class AnimationClip {
	/**
	 * Every channel yields three floats, so one bone takes nine: rotation at 0, position at 3 and
	 * scale at 6. For example, bone 2 has rotation at 18, position at 21 and scale at 24.
	 */
	public static final int CHANNEL_STRIDE = 3;

	public static final int ROTATION_OFFSET = 0 * CHANNEL_STRIDE;
	public static final int POSITION_OFFSET = 1 * CHANNEL_STRIDE;
	public static final int SCALE_OFFSET = 2 * CHANNEL_STRIDE;
	public static final int BONE_STRIDE = 3 * CHANNEL_STRIDE;

	private static final float CATMULL_HALF = 0.5F;
	private static final float CATMULL_TWO = 2.0F;
	private static final float CATMULL_FIVE = 5.0F;
	private static final float CATMULL_FOUR = 4.0F;
	private static final float CATMULL_THREE = 3.0F;

	private final String name;
	private final float length;
	private final BoneTrack[] tracks;
	/**
	 * soundCount takes its length from soundTimes, so soundNames must be at least as long for
	 * soundName(i) to work at every counted index.
	 */
	private final float[] soundTimes;
	private final String[] soundNames;

	AnimationClip(String name, float length, BoneTrack[] tracks, float[] soundTimes, String[] soundNames) {
		this.name = name;
		this.length = length;
		this.tracks = tracks;
		this.soundTimes = soundTimes;
		this.soundNames = soundNames;
	}

	public String getName() {
		return this.name;
	}

	public float getLength() {
		return this.length;
	}

	public BoneTrack[] getTracks() {
		return this.tracks;
	}

	public int soundCount() {
		return this.soundTimes.length;
	}

	public float soundTime(int index) {
		return this.soundTimes[index];
	}

	public String soundName(int index) {
		return this.soundNames[index];
	}

	public static final class Channel {
		/**
		 * times must be non-empty and ascending, because lastTime, the clamping and the binary
		 * search rely on it. pre and post hold three floats per key: the value arriving at the key
		 * and the value leaving it, so a key can jump. smooth[i] picks the spline for the segment
		 * that starts at key i.
		 */
		private final float[] times;
		private final float[] pre;
		private final float[] post;
		private final boolean[] smooth;

		Channel(float[] times, float[] pre, float[] post, boolean[] smooth) {
			this.times = times;
			this.pre = pre;
			this.post = post;
			this.smooth = smooth;
		}

		public float lastTime() {
			return this.times[this.times.length - 1];
		}

		public void sample(float time, float[] out, int outOffset) {
			float[] pre = this.pre;
			float[] post = this.post;
			int last = this.times.length - 1;

			// At or before the first key, that key's arriving value is held. At or after the last
			// key, its leaving value is held.
			if (time <= this.times[0]) {
				copy(pre, 0, out, outOffset);
				return;
			}

			if (time >= this.times[last]) {
				copy(post, last, out, outOffset);
				return;
			} //else: it's between 2 keyframes

			// Here time lies strictly between times[0] and times[last], so the index found is in
			// 0..last-1 and index + 1 is always a valid key.
			int index = indexOf(time, last); // start trying + 1 from last index?
			float span = this.times[index + 1] - this.times[index];

			// Guards the division below against a zero or negative span by holding the leaving
			// value of key index.
			if (span <= 0.0F) {
				copy(post, index, out, outOffset);
				return;
			}

			// delta is the fraction of the way through the segment. With keys at 1.0 and 3.0 and
			// time 1.5, delta = 0.5 / 2.0 = 0.25.
			float delta = (time - this.times[index]) / span;

			if (this.smooth[index]) {
				spline(index, delta, out, outOffset, last);
			}
			else {
				interpolate(index, delta, out, outOffset);
			}
		}

		/**
		 * Finds the last key whose time is <= time. The mid point rounds up so the loop cannot
		 * stall when hi = low + 1. With times {0, 1, 2, 4} and time 3: mid 2 gives low = 2, then
		 * mid 3 (time 4 > 3) gives hi = 2, and the result is 2.
		 */
		private int indexOf(float time, int high) {
			int low = 0;
			int hi = high;

			while (low < hi) {
				int mid = (low + hi + 1) >>> 1;

				if (this.times[mid] <= time) {
					low = mid;
				}
				else {
					hi = mid - 1;
				}
			}

			return low;
		}

		/**
		 * Blends each component from the leaving value of key index to the arriving value of key
		 * index + 1.
		 */
		private void interpolate(int index, float delta, float[] out, int outOffset) {
			int from = index * CHANNEL_STRIDE;
			int to = from + CHANNEL_STRIDE;

			for (int c = 0; c < CHANNEL_STRIDE; c++) {
				float start = this.post[from + c];
				out[outOffset + c] = start + (this.pre[to + c] - start) * delta;
			}
		}

		/**
		 * Catmull-Rom through four points, with neighbour indices clamped to 0 and last at the
		 * ends. At delta 0 the formula reduces to p1 and at delta 1 to p2, so the curve meets both
		 * segment keys.
		 */
		private void spline(int index, float delta, float[] out, int outOffset, int last) {
			int prev = Math.max(index - 1, 0) * CHANNEL_STRIDE;
			int from = index * CHANNEL_STRIDE;
			int to = from + CHANNEL_STRIDE;
			int next = Math.min(index + 2, last) * CHANNEL_STRIDE;

			float t2 = delta * delta;
			float t3 = t2 * delta;

			for (int c = 0; c < CHANNEL_STRIDE; c++) {
				float p0 = this.post[prev + c];
				float p1 = this.post[from + c];
				float p2 = this.pre[to + c];
				float p3 = this.pre[next + c];

				float t = CATMULL_HALF * ((CATMULL_TWO * p1) + (p2 - p0) * delta + (CATMULL_TWO * p0 - CATMULL_FIVE * p1 + CATMULL_FOUR * p2 -
						p3) * t2 + (-p0 + CATMULL_THREE * p1 - CATMULL_THREE * p2 + p3) * t3);

				out[outOffset + c] = t;
			}
		}

		/**
		 * Copies exactly one three-float key value.
		 */
		private static void copy(float[] src, int srcIndex, float[] dst, int dstOffset) {
			int from = srcIndex * CHANNEL_STRIDE;

			dst[dstOffset] = src[from];
			dst[dstOffset + 1] = src[from + 1];
			dst[dstOffset + 2] = src[from + 2];
		}
	}

	public static final class BoneTrack {
		private final int target;
		private final Channel rotation;
		private final Channel position;
		private final Channel scale;

		BoneTrack(int target, Channel rotation, Channel position, Channel scale) {
			this.target = target;
			this.rotation = rotation;
			this.position = position;
			this.scale = scale;
		}

		public int getTarget() {
			return this.target;
		}

		/**
		 * out must hold at least (target + 1) * BONE_STRIDE floats. A null channel leaves the
		 * three floats already in out unchanged.
		 */
		public void sample(float time, float[] out) {
			int base = this.target * BONE_STRIDE;

			if (this.rotation != null) {
				this.rotation.sample(time, out, base + ROTATION_OFFSET);
			}

			if (this.position != null) {
				this.position.sample(time, out, base + POSITION_OFFSET);
			}

			if (this.scale != null) {
				this.scale.sample(time, out, base + SCALE_OFFSET);
			}
		}
	}
}
