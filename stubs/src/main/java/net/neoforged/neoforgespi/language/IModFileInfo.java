package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/** Stand-in for NeoForge SPI's description of one mod file. */
public interface IModFileInfo {
    IModFile getFile();
}
