// Stand-in for an overlay over the whole game, such as the one shown while resources load. None is ever shown here.
package net.minecraft.client.gui.screens;

public abstract class Overlay {
}
