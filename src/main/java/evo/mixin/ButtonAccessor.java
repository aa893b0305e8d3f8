/*
 * Exposes a button's private press handler so that other code can fetch the callback a Button was
 * built with.
 */
package evo.mixin;

import net.minecraft.client.gui.components.Button;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Button.class)
public interface ButtonAccessor {
    @Accessor("onPress")
    Button.OnPress evolution$getOnPress();
}
