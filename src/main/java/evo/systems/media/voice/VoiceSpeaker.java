/*
 * Holds one voice speaker's smoothed meter values, with a null id marking the local player. Audio
 * callbacks store the latest frame loudness and transmit state in volatile fields, and advance()
 * is called each frame to ease level, peak and visibility toward them.
 */
package evo.systems.media.voice;

import java.util.UUID;

public final class VoiceSpeaker
{
    // Loudness attacks quickly and releases more slowly.
    private static final float LEVEL_ATTACK_RATE = 26.0F;
    private static final float LEVEL_RELEASE_RATE = 7.0F;
    /**
     * The peak drops by 0.9 per second until it meets the current level.
     */
    private static final float PEAK_FALL_PER_SECOND = 0.9F;
    private static final float VISIBILITY_RATE = 9.0F;
    private static final float SNAP_EPSILON = 0.002F;

    private final UUID id;
    private volatile long lastFrameNanos;
    /**
     * Raw loudness from the latest frame, zeroed when a transmission ends.
     */
    private volatile float frameLevel;
    private volatile boolean whispering;
    private volatile boolean transmitting;

    /**
     * These three are written only by advance().
     */
    private float level;
    private float peak;
    private float visibility;

    VoiceSpeaker(UUID id)
    {
        this.id = id;
        this.lastFrameNanos = System.nanoTime();
    }

    public UUID getId()
    {
        return this.id;
    }

    public boolean isLocal()
    {
        return this.id == null;
    }

    public float getLevel()
    {
        return this.level;
    }

    public float getPeak()
    {
        return this.peak;
    }

    public float getVisibility()
    {
        return this.visibility;
    }

    public boolean isWhispering()
    {
        return this.whispering;
    }

    public boolean isTransmitting()
    {
        return this.transmitting;
    }

    long getLastFrameNanos()
    {
        return this.lastFrameNanos;
    }

    void submitFrame(float level, boolean whispering, long now)
    {
        this.frameLevel = level;
        this.whispering = whispering;
        this.lastFrameNanos = now;
        this.transmitting = true;
    }

    void endTransmission(long now)
    {
        this.frameLevel = 0.0F;
        this.transmitting = false;
        this.lastFrameNanos = now;
    }

    void advance(float deltaSeconds, boolean recentlyTransmitted)
    {
        // The caller decides recentlyTransmitted; when false, level eases toward 0 whatever frame
        // was stored.
        float target = recentlyTransmitted ? this.frameLevel : 0.0F;
        float rate = target > this.level ? LEVEL_ATTACK_RATE : LEVEL_RELEASE_RATE;

        // The blend factor is capped at 1, so a long frame lands on the target without overshoot.
        // Level 0, target 0.5 and 0.016 s give factor 0.416 and a new level of 0.208.
        this.level += (target - this.level) * Math.min(1.0F, rate * deltaSeconds);
        if (this.level < SNAP_EPSILON)
            this.level = 0.0F;

        if (this.level >= this.peak)
            this.peak = this.level;
        else
            this.peak = Math.max(this.level, this.peak - PEAK_FALL_PER_SECOND * deltaSeconds);

        float visibilityTarget = recentlyTransmitted ? 1.0F : 0.0F;
        // Visibility fades toward 1 while transmitting and toward 0 otherwise, then snaps at
        // either end within 0.002.
        this.visibility += (visibilityTarget - this.visibility) * Math.min(1.0F, VISIBILITY_RATE * deltaSeconds);
        if (this.visibility < SNAP_EPSILON)
            this.visibility = 0.0F;
        else if (this.visibility > 0.998F)
            this.visibility = 1.0F;
    }
}
