// Stand-in for the host's net.minecraft.client.renderer.fog.FogData: only what the mod calls (see README).
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

/** One frame's fog: its colour and the distances where each kind of fog starts and ends. */
public class FogData {
    public final Vector4f color = new Vector4f();
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
