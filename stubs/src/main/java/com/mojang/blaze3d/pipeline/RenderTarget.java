// Stand-in for a render target (Minecraft 1.21.1, Mojang names): a framebuffer of this size. Nothing is drawn into
// it. Not Minecraft's code.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        resize(width, height);
    }

    /**
     * Only stores the size; Minecraft's resize also recreates the target's GL buffers.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
