// Stand-in for the host's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: only what the mod calls (see README).
package net.minecraft.client.renderer.feature;

import java.util.ArrayList;
import java.util.List;

/** Draws a frame's submitted features in their passes. */
public class FeatureRenderDispatcher {

    /** A frame's features, ready to run; each pass is a task the host queued. */
    public static class PreparedFrame {
        private final List<Runnable> outlinePasses = new ArrayList<>();

        public void addOutlinePass(Runnable pass) {
            outlinePasses.add(pass);
        }

        public void executeOutline() {
            outlinePasses.forEach(Runnable::run);
        }
    }
}
