// Stand-in for Minecraft's CollisionContext (1.21.1, Mojang names): who asks for a block's shape. Not Minecraft's
// code.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
