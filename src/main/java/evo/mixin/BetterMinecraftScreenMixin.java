/*
 * Drives the scale animation through GuiScaleAccess. A caller brackets rendering with
 * evo$pushGuiScale and evo$popGuiScale, and polls evo$finishClosing until the shrink ends. Timing
 * and curves come from BetterMinecraftModule; this class only stores the open and close
 * timestamps, the scale at which closing began, and flags for closing, forced close and a pushed
 * matrix. The scaled flag keeps push and pop paired, and forceClose lets the deferred onClose
 * through the interception.
 */
package evo.mixin;

import evo.access.GuiScaleAccess;
import evo.systems.base.modules.impl.render.BetterMinecraftModule;
import evo.systems.spatial.SpatialGuiState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives the vanilla inventory and storage screens an open/close animation - the
 * screen is scaled uniformly about its centre, and on close the real close is held
 * back until the animation finishes.
 *
 * {@code init} resets the state so the screen opens animated. {@code onClose} is
 * swapped for the close animation; the final close re-fires it forced.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class BetterMinecraftScreenMixin extends Screen implements GuiScaleAccess {

    /**
     * Scales within this distance of 1 count as unscaled, so no matrix is pushed; for example,
     * 0.9995 differs by 0.0005 and is skipped.
     */
    @Unique private static final float SCALE_EPSILON = 0.001F;

    // The open time defaults to construction time so the open animation also runs before init.
    @Unique private long betterminecraft$openedAt = System.currentTimeMillis();
    /**
     * Timestamp passed to closeScale; it only matters while closing is true.
     */
    @Unique private long betterminecraft$closedAt;
    @Unique private float betterminecraft$closeStartScale = 1f;
    @Unique private boolean betterminecraft$closing;
    @Unique private boolean betterminecraft$forceClose;
    /**
     * True between a successful push and its pop; it prevents a second push, and a pop without a
     * push.
     */
    @Unique private boolean betterminecraft$scaled;

    protected BetterMinecraftScreenMixin(Component title) {
        super(title);
    }

    @Inject(method = "init", at = @At("HEAD"))
    private void betterminecraft$resetAnimation(CallbackInfo ci) {
        // Reopening the same screen restarts the open animation and discards any leftover close or
        // push state.
        betterminecraft$openedAt = System.currentTimeMillis();
        betterminecraft$closedAt = 0L;
        betterminecraft$closeStartScale = 1f;
        betterminecraft$closing = false;
        betterminecraft$forceClose = false;
        betterminecraft$scaled = false;
    }

    @Inject(method = "onClose", at = @At("HEAD"), cancellable = true)
    private void betterminecraft$animateClose(CallbackInfo ci) {
        // Forced closes, and screens that should not animate, fall through to the vanilla onClose;
        // otherwise the close is cancelled and only the animation starts.
        if (betterminecraft$forceClose || !betterminecraft$shouldAnimate()) return;
        betterminecraft$startClosing();
        ci.cancel();
    }

    @Override
    public void evo$pushGuiScale(GuiGraphicsExtractor graphics) {
        if (betterminecraft$scaled || !betterminecraft$animating()) return;

        float scale = betterminecraft$currentScale();
        if (Math.abs(scale - 1f) < SCALE_EPSILON) return;

        // Scale about the screen centre so the whole screen shrinks/grows around the middle.
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Worked example with width 400, height 200 and scale 0.5: the corner (0,0) moves to
        // (-200,-100), scales to (-100,-50), then ends at (100,50).
        pose.translate(this.width / 2f, this.height / 2f);
        pose.scale(scale, scale);
        pose.translate(-this.width / 2f, -this.height / 2f);
        betterminecraft$scaled = true;
    }

    @Override
    public void evo$popGuiScale(GuiGraphicsExtractor graphics) {
        if (!betterminecraft$scaled) return;
        graphics.pose().popMatrix();
        betterminecraft$scaled = false;
    }

    /** Called once the close animation completes, to actually close the screen forcibly. */
    @Override
    public void evo$finishClosing() {
        if (!betterminecraft$closing) return;
        // The module decides from the close timestamp whether the shrink has finished; until then
        // every call does nothing.
        if (BetterMinecraftModule.INSTANCE.closeFinished(betterminecraft$closedAt)) {
            betterminecraft$forceClose = true;
            // forceClose is raised around the call so that the onClose hook lets the vanilla close
            // run, then it is lowered again.
            onClose();
            betterminecraft$forceClose = false;
        }
    }

    /** Current animation scale, or 1 when the screen isn't animating. */
    @Override
    public float evo$animatedScale() {
        return betterminecraft$animating() ? betterminecraft$currentScale() : 1f;
    }

    @Override
    public boolean evo$isClosing() {
        return betterminecraft$closing;
    }

    @Unique
    private boolean betterminecraft$isInventory() {
        return ((Object) this) instanceof InventoryScreen;
    }

    @Unique
    private boolean betterminecraft$shouldAnimate() {
        // Never animate a screen owned by the spatial GUI.
        if (SpatialGuiState.ownsScreen(this)) return false;
        // The player inventory and all other container screens are governed by separate module
        // toggles.
        return betterminecraft$isInventory()
                ? BetterMinecraftModule.INSTANCE.animateInventory()
                : BetterMinecraftModule.INSTANCE.animateStorages();
    }

    /** True while the scale should be applied - either animating in or animating out. */
    @Unique
    private boolean betterminecraft$animating() {
        // A closing screen keeps scaling even if the toggles change mid-close, so the shrink still
        // completes.
        return betterminecraft$closing || betterminecraft$shouldAnimate();
    }

    /** The scale to render at this frame: shrink from the close instant, otherwise grow from open. */
    @Unique
    private float betterminecraft$currentScale() {
        return betterminecraft$closing
                ? BetterMinecraftModule.INSTANCE.closeScale(betterminecraft$closedAt, betterminecraft$closeStartScale)
                : BetterMinecraftModule.INSTANCE.openScale(betterminecraft$openedAt);
    }

    @Unique
    private void betterminecraft$startClosing() {
        // A second close request during the animation neither restarts the timer nor recaptures
        // the scale.
        if (betterminecraft$closing) return;
        // This is captured before closing is set, so currentScale still returns the open-animation
        // value, and a close that starts mid-open shrinks from that scale instead of jumping to 1.
        betterminecraft$closeStartScale = betterminecraft$currentScale();
        betterminecraft$closedAt = System.currentTimeMillis();
        betterminecraft$closing = true;
    }
}
