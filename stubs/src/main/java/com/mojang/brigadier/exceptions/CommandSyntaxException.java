// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: only what the mod calls (see README).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
