/*
 * Tells the rotation modes where the player is looking now; without a player that is straight
 * ahead.
 */
package evo.systems.base.rotation;

import evo.util.MinecraftAccess;

public class RotationManager implements MinecraftAccess {
    public Rotation getCurrentRotation() {
        if (mc.player == null) return new Rotation(0f, 0f);
        return new Rotation(mc.player.getYRot(), mc.player.getXRot());
    }
}
