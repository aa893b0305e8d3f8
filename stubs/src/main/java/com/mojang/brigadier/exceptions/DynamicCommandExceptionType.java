// Stand-in for the host's com.mojang.brigadier.exceptions.DynamicCommandExceptionType: only what the mod calls (see README).
package com.mojang.brigadier.exceptions;

public class DynamicCommandExceptionType {
}
