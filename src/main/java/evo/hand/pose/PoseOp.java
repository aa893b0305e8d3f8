/*
 * Base of the pose steps in this package; each subclass holds the fixed amount its applyPose uses.
 */
package evo.hand.pose;

public abstract class PoseOp {
}
