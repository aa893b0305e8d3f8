// Stand-in for the host's net.minecraft.client.player.LocalPlayer: only what the mod calls (see README).
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
    /** The connection to the server the player is on. */
    public net.minecraft.client.multiplayer.ClientPacketListener connection;

    public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }

    /** One game tick of the player: it ages by a tick, follows its inputs and its arm swing goes on. */
    public void tick() {
        tickCount++;
        aiStep();
        updateSwingTime();
    }

    /** Ticks before the jump key may jump again. */
    private int noJumpDelay;

    /**
     * Holding the sprint key while walking forward starts a sprint, which ends with the forward walk. The stand-in player
     * stands on the ground (it has no falling): holding the jump key jumps, and again every 10 ticks while it is held.
     */
    public void aiStep() {
        net.minecraft.client.Options options = net.minecraft.client.Minecraft.getInstance().options;
        boolean forward = options.keyUp.isDown();
        if (!isSprinting() && forward && options.keySprint.isDown()) setSprinting(true);
        if (isSprinting() && !forward) setSprinting(false);
        if (noJumpDelay > 0) noJumpDelay--;
        if (options.keyJump.isDown() && noJumpDelay == 0) {
            jumpFromGround();
            noJumpDelay = 10;
        }
    }

    /** Closes the open container screen. */
    public void closeContainer() {
        net.minecraft.client.Minecraft.getInstance().gui.setScreen(null);
    }
}
