/*
 * Plays one AnimationClip over time. It fires the clip's sound cues as time passes them and
 * samples the pose into a caller's float array. play and clear reset time and the cue cursor and
 * stop any sounds still tracked. advance moves time according to PlayMode. evaluate and markBones
 * read the current clip's tracks.
 */
package evo.systems.cosmetic.melee;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

final class AnimationPlayer {
	private static final int SOUND_CAPACITY = 4;

	/**
	 * LOOP wraps time. ONCE_STOP stops at the end. ONCE_HOLD clamps time at the length but stays
	 * active.
	 */
	enum PlayMode {
		LOOP,
		ONCE_STOP,
		ONCE_HOLD
	}

	private final List<SoundInstance> playing = new ArrayList<>(SOUND_CAPACITY);
	private AnimationClip clip;
	private PlayMode mode = PlayMode.ONCE_STOP;
	private float time;
	/**
	 * Index of the next unfired cue. Cues must be in ascending time order, because firing stops at
	 * the first cue that is later than the target time.
	 */
	private int soundCursor;
	private boolean stopped = true;

	void play(AnimationClip clip, PlayMode mode) {
		// Sounds from the previous clip are stopped before the clip is swapped. A null clip leaves
		// the player stopped.
		this.stopSounds();
		this.clip = clip;
		this.mode = mode;
		this.time = 0.0F;
		this.soundCursor = 0;
		this.stopped = clip == null;
	}

	void clear() {
		this.stopSounds();
		this.clip = null;
		this.mode = PlayMode.ONCE_STOP;
		this.time = 0.0F;
		this.soundCursor = 0;
		this.stopped = true;
	}

	private void stopSounds() {
		for (int i = 0; i < this.playing.size(); i++) {
			MeleeSounds.stop(this.playing.get(i));
		}

		this.playing.clear();
	}

	AnimationClip getClip() {
		return this.clip;
	}

	float getTime() {
		return this.time;
	}

	boolean isStopped() {
		return this.stopped || this.clip == null;
	}

	boolean isHolding() {
		return this.clip != null && this.mode == PlayMode.ONCE_HOLD && this.time >= this.clip.getLength();
	}

	boolean isActive() {
		return this.clip != null && !this.stopped;
	}

	/**
	 * progress is clamped to 0..1 and scaled by the length, so 1.5 on a 2.0 clip gives time 2.0.
	 * No cues fire and stopped is unchanged.
	 */
	void setProgress(float progress) {
		if (this.clip == null) {
			return;
		}

		float length = this.clip.getLength();

		if (length <= 0.0F) {
			return;
		}

		this.time = Math.max(0.0F, Math.min(progress, 1.0F)) * length;
	}

	void advance(float delta) {
		if (this.clip == null || this.stopped) {
			return;
		}

		float length = this.clip.getLength();

		// For a zero-length clip, every cue at time <= 0 fires once, and later calls fire nothing
		// more.
		if (length <= 0.0F) {
			this.fireSounds(0.0F);
			return;
		}

		float next = this.time + delta;

		if (next < length) {
			this.time = next;
			this.fireSounds(next);
			return;
		}

		// Cues up to the end fire before wrapping. For example, with length 2, time 1.8 and delta
		// 0.5, next is 2.3: cues <= 2 fire, time becomes 0.3, the cursor resets and cues <= 0.3
		// fire. Only one wrap is handled per call, so whole loops skipped by a large delta fire no
		// cues.
		this.fireSounds(length);

		switch (this.mode) {
			case LOOP -> {
				this.time = next % length;
				this.soundCursor = 0;
				this.fireSounds(this.time);
			}
			case ONCE_HOLD -> this.time = length;
			default -> {
				this.time = length;
				this.stopped = true;
			}
		}
	}

	/**
	 * Only bones that have a track are written, and the rest of out is left as it was.
	 */
	void evaluate(float[] out) {
		if (this.clip == null) {
			return;
		}

		for (AnimationClip.BoneTrack track : this.clip.getTracks()) {
			track.sample(this.time, out);
		}
	}

	/**
	 * targets must be long enough to index every track's target.
	 */
	void markBones(boolean[] targets) {
		if (this.clip == null) {
			return;
		}

		for (AnimationClip.BoneTrack track : this.clip.getTracks()) {
			targets[track.getTarget()] = true;
		}
	}

	private void fireSounds(float upTo) {
		int count = this.clip.soundCount();

		// The cursor advances even when play returns null, so each cue is tried only once per
		// pass.
		while (this.soundCursor < count && this.clip.soundTime(this.soundCursor) <= upTo) {
			SoundInstance instance = MeleeSounds.play(this.clip.soundName(this.soundCursor));
			this.soundCursor++;

			if (instance != null) {
				// Finished sounds are dropped before each add, so the list keeps only sounds still
				// active plus the new one.
				this.pruneFinishedSounds();
				this.playing.add(instance);
			}
		}
	}

	private void pruneFinishedSounds() {
		for (int i = this.playing.size() - 1; i >= 0; i--) {
			if (!MeleeSounds.isActive(this.playing.get(i))) {
				this.playing.remove(i);
			}
		}
	}
}
