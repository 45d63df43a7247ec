package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge SPI's description of one loaded mod (display name, version, owning file). */
public interface IModInfo {
    String getDisplayName();

    /** The version as declared by the mod; callers only print it. */
    String getVersion();

    IModFileInfo getOwningFile();
}
