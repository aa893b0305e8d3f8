// Stand-in for the host's com.mojang.brigadier.arguments.StringArgumentType: only what the mod calls (see README).
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
