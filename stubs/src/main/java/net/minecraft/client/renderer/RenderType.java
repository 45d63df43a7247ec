// Stand-in for the client's RenderType: how a draw call is rendered, named only; nothing is drawn.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType GUI_GHOST_RECIPE_OVERLAY = new RenderType();
    private static final RenderType SOLID = new RenderType();
    private static final RenderType TRANSLUCENT = new RenderType();

    private RenderType() {
    }

    public static RenderType guiGhostRecipeOverlay() {
        return GUI_GHOST_RECIPE_OVERLAY;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }
}
