// Stand-in for a request to move focus between a screen's widgets: here by Tab, forward or back.
package net.minecraft.client.gui.navigation;

public sealed interface FocusNavigationEvent {
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }
}
