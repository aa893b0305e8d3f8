// Stand-in for the host's net.minecraft.client.renderer.feature.submit.TranslucentSubmit: only what the mod calls (see README).
package net.minecraft.client.renderer.feature.submit;

public class TranslucentSubmit {
}
