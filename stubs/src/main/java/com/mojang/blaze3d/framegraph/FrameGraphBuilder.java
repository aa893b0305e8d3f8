// Stand-in for the host's com.mojang.blaze3d.framegraph.FrameGraphBuilder: what the host's level frame calls (see README).
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

/** The passes of one frame, run in the order they were added. */
public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }

    /** Runs every pass; returns their names in the order they ran. */
    public List<String> execute() {
        List<String> ran = new ArrayList<>();
        for (FramePass pass : passes) {
            if (pass.task != null) pass.task.run();
            ran.add(pass.name);
        }
        return ran;
    }
}
