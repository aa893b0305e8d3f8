/*
 * Tracks one living entity's pat timeline: the entity, a height fixed at creation, and a
 * restartable start time that linear and expired measure against a caller's duration.
 */
package evo.systems.pat;

import net.minecraft.world.entity.LivingEntity;

/**
 * One patted entity's timeline.
 */
public final class PatState
{
	private final LivingEntity entity;
	/** Height captured when the pat state was created. */
	private final float height;
	/** Start of the current pat, in millis. */
	private long startMillis;
	
	PatState(LivingEntity entity, float height, long startMillis)
	{
		this.entity = entity;
		this.height = height;
		this.startMillis = startMillis;
	}
	
	public LivingEntity entity()
	{
		return entity;
	}
	
	public float height()
	{
		return height;
	}
	
	/** Restarts the timeline at the given time. */
	void restart(long now)
	{
		startMillis = now;
	}
	
	/**
	 * Raw 0..1 progress along the timeline; 1 for a non-positive duration.
	 */
	float linear(long now, long duration)
	{
		if(duration <= 0L)
			return 1F;
		// Example: start 1000, now 1250 and duration 500 give 0.5; times before the start clamp to
		// 0.
		float t = (float)(now - startMillis) / duration;
		return t < 0F ? 0F : Math.min(t, 1F);
	}
	
	boolean expired(long now, long duration)
	{
		return now - startMillis >= duration;
	}
}
