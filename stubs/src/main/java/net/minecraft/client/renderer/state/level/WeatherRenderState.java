// Stand-in for the host's net.minecraft.client.renderer.state.level.WeatherRenderState: only what the stand-in host calls (see README).
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.WeatherEffectRenderer;

/** The rain and snow of one extracted level frame. */
public class WeatherRenderState {
    public final List<WeatherEffectRenderer.ColumnInstance> rainColumns = new ArrayList<>();
    public final List<WeatherEffectRenderer.ColumnInstance> snowColumns = new ArrayList<>();
    public float intensity;
    public int radius;
}
