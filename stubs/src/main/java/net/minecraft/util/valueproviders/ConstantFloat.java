// Stand-in for the host's net.minecraft.util.valueproviders.ConstantFloat: only what the mod calls (see README).
package net.minecraft.util.valueproviders;

public class ConstantFloat {
}
