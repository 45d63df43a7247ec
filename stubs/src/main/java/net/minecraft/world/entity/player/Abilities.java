// Stand-in for Minecraft's player Abilities (1.21.1, Mojang names): what the game mode allows. Not Minecraft's
// code.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
