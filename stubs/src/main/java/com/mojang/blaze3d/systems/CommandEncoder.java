// Stand-in for the host's com.mojang.blaze3d.systems.CommandEncoder: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

public class CommandEncoder {
}
