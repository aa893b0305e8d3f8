// Stand-in for the host's net.minecraft.network.chat.numbers.NumberFormat: only what the mod calls (see README).
package net.minecraft.network.chat.numbers;

public class NumberFormat {
}
