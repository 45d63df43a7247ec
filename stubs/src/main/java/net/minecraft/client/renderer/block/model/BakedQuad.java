// Stand-in for one quad of a baked block or item model; nothing is baked or drawn here.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
