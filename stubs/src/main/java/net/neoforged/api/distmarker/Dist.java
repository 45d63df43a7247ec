// Stand-in for NeoForge's physical side marker: which kind of game program is running.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
