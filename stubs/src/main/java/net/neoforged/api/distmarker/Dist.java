package net.neoforged.api.distmarker;

/** Stand-in for NeoForge's physical side marker: which kind of game program is running. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
