// Stand-in for the host's net.minecraft.util.valueproviders.ConstantFloat: only what the mod calls (see README).
package net.minecraft.util.valueproviders;

public class ConstantFloat {
    private final float value;

    private ConstantFloat(float value) {
        this.value = value;
    }

    public static ConstantFloat of(float value) {
        return new ConstantFloat(value);
    }
}
