// Stand-in for the game's window (Minecraft 1.21.1, Mojang names): its size in pixels and the scale the GUI is laid
// out at. No window is opened: its GLFW handle is 0 and nothing is shown. Not Minecraft's code.
package com.mojang.blaze3d.platform;

public final class Window {
    /** The smallest GUI, in scaled pixels, that a scale must leave. */
    private static final int MIN_GUI_WIDTH = 320;
    private static final int MIN_GUI_HEIGHT = 240;

    private int width;
    private int height;
    private double guiScale;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        this.guiScale = calculateScale(0);
    }

    /** The GLFW window handle; there is no window. */
    public long getWindow() {
        return 0L;
    }

    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The largest scale up to the one asked (0: any) that still leaves the GUI its smallest size. */
    public int calculateScale(int asked) {
        // Minecraft's calculateScale also takes a forceUnicode flag and then raises an odd scale
        // by one; this one has no such flag.
        int scale = 1;
        while (scale != asked && width / (scale + 1) >= MIN_GUI_WIDTH && height / (scale + 1) >= MIN_GUI_HEIGHT) {
            scale++;
        }
        return scale;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double guiScale) {
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / guiScale);
    }
}
