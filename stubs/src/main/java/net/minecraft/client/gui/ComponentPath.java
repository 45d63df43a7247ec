// Stand-in for a path to a widget that focus can move to: applying it focuses the widget (or takes focus away).
package net.minecraft.client.gui;

public interface ComponentPath {
    void applyFocus(boolean focused);
}
