// Stand-in for the host's com.mojang.brigadier.context.CommandContext: only what the mod calls (see README).
package com.mojang.brigadier.context;

public class CommandContext {
}
