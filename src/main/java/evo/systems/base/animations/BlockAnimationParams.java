package evo.systems.base.animations;

/**
 * Parameters for BlockAnimation.
 *
 * @param durationTicks animation length
 * @param slideDistance distance for the start shift (0 means no shift)
 * @param tiltRadians start tilt in rad
 * @param startScale start scaling (1 means no scaling)
 */
public record BlockAnimationParams(int durationTicks, float slideDistance, float tiltRadians, float startScale) {}
