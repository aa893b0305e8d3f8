// Stand-in for the host's net.minecraft.client.entity.ClientAvatarState: only what the mod calls (see README).
package net.minecraft.client.entity;

import net.minecraft.world.phys.Vec3;

/** Client-side motion history of a player: the cloak anchor that trails the body and last tick's motion. */
public class ClientAvatarState {
    public double xCloak, yCloak, zCloak;
    public double xCloakO, yCloakO, zCloakO;
    public Vec3 deltaMovementOnPreviousTick = Vec3.ZERO;
    /** How much the view bobs with the stride, last tick's and this tick's, and the distance walked, likewise. */
    public float bobO, bob;
    public float walkDistO, walkDist;

    public float getInterpolatedBob(float partialTick) {
        return bobO + (bob - bobO) * partialTick;
    }

    public float getBackwardsInterpolatedWalkDistance(float partialTick) {
        return -(walkDist + (walkDist - walkDistO) * partialTick);
    }

    public double getInterpolatedCloakX(float partialTick) {
        return xCloakO + (xCloak - xCloakO) * partialTick;
    }

    public double getInterpolatedCloakY(float partialTick) {
        return yCloakO + (yCloak - yCloakO) * partialTick;
    }

    public double getInterpolatedCloakZ(float partialTick) {
        return zCloakO + (zCloak - zCloakO) * partialTick;
    }

    public Vec3 deltaMovementOnPreviousTick() {
        return deltaMovementOnPreviousTick;
    }
}
