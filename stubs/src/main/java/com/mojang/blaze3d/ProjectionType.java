// Stand-in for the host's com.mojang.blaze3d.ProjectionType: only what the mod calls (see README).
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
