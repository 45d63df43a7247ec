// Stand-in for NeoForge SPI's description of one loaded mod (display name, version, owning file).
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getDisplayName();

    /** The version as declared by the mod; callers only print it. */
    String getVersion();

    IModFileInfo getOwningFile();
}
