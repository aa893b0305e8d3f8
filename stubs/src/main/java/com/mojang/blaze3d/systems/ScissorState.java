// Stand-in for the host's com.mojang.blaze3d.systems.ScissorState: only what the mod calls (see README).
package com.mojang.blaze3d.systems;

public class ScissorState {
}
