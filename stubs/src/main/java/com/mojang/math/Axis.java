// Stand-in for the host's com.mojang.math.Axis: only what the mod calls (see README).
package com.mojang.math;

public class Axis {
}
