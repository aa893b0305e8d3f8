/*
 * Updates HoldMyLua's shared frame delta time, in seconds from GLFW's clock, at the start of every
 * game render, and hands each rendered frame to ReplayManager at its end.
 */
package evo.mixin;

import com.holdmylua.source.HoldMyLua;

import evo.systems.replay.ReplayManager;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public class GameRendererMixin {
    @Inject(method = "render", at = @At("HEAD"))
    private void deltaTime(DeltaTracker tickCounter, boolean tick, CallbackInfo ci) {
        float crntTime = (float) GLFW.glfwGetTime();
        HoldMyLua.deltaTime = crntTime - HoldMyLua.prevTime;
        // prevTime advances even while paused, so resuming does not report the whole pause as one
        // delta.
        HoldMyLua.prevTime = crntTime;

        // Paused frames report zero and others are capped at 0.05 seconds, so a 0.2 second hitch
        // reports 0.05.
        if (Minecraft.getInstance().isPaused()) HoldMyLua.deltaTime = 0;
        else HoldMyLua.deltaTime = (float) Math.min(0.05, HoldMyLua.deltaTime);
    }

    @Inject(method = "render", at = @At("TAIL"))
    private void evo$captureReplayFrame(DeltaTracker tickCounter, boolean tick, CallbackInfo ci) {
        ReplayManager.getInstance().captureFrame();
    }
}
