// Stand-in for the host's window input (see README): the stand-in window has no native GLFW window, so GLFW's
// key and button queries for it are answered from the keys and buttons the stand-in host's input handlers hold.
package standin.host;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applied by the stand-in launcher (Knot) to the real LWJGL GLFW class. A query for the stand-in window (handle 0,
 * which GLFW never hands out) reads KeyboardHandler.keyPress's held keys (InputConstants) and MouseHandler.onButton's
 * held buttons; a query for any other window goes to GLFW.
 */
@Mixin(GLFW.class)
public abstract class GlfwWindowInputMixin {
    @Inject(method = "glfwGetKey", at = @At("HEAD"), cancellable = true)
    private static void standin$getKey(long window, int key, CallbackInfoReturnable<Integer> cir) {
        Minecraft mc = Minecraft.getInstance();
        if (window == mc.getWindow().handle()) cir.setReturnValue(InputConstants.isKeyDown(mc.getWindow(), key) ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
    }

    @Inject(method = "glfwGetMouseButton", at = @At("HEAD"), cancellable = true)
    private static void standin$getMouseButton(long window, int button, CallbackInfoReturnable<Integer> cir) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) return;
        boolean down = switch (button) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> mc.mouseHandler.isLeftPressed();
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> mc.mouseHandler.isRightPressed();
            case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> mc.mouseHandler.isMiddlePressed();
            default -> false;
        };
        cir.setReturnValue(down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE);
    }
}
