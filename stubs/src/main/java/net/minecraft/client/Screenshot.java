// Stand-in for the client's screenshots (Minecraft 1.21.1, Mojang names): an image of a render target. Nothing is
// drawn here, so the image is blank, at the target's size. Not Minecraft's code.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        return new NativeImage(target.width, target.height);
    }
}
