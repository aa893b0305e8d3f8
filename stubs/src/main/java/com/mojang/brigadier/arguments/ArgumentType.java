// Stand-in for the host's com.mojang.brigadier.arguments.ArgumentType: only what the mod calls (see README).
package com.mojang.brigadier.arguments;

public interface ArgumentType {
}
