// Stand-in for the host's com.mojang.blaze3d.framegraph.FramePass: what the host's level frame calls (see README).
package com.mojang.blaze3d.framegraph;

/** One named pass of a frame and the work it runs. */
public class FramePass {
    final String name;
    Runnable task;

    FramePass(String name) {
        this.name = name;
    }

    public void executes(Runnable task) {
        this.task = task;
    }
}
