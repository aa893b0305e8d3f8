// Stand-in for the host's com.mojang.brigadier.arguments.IntegerArgumentType: only what the mod calls (see README).
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
