// Stand-in for Minecraft's EntityAnchorArgument (1.21.1, Mojang names): only its Anchor, the part of an entity
// (feet or eyes) that looks at a point. Written from this mod's call sites; a plain stand-in, not Minecraft's code.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET,
        EYES
    }
}
