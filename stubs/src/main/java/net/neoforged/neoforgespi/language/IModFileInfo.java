package net.neoforged.neoforgespi.language;

import java.util.List;

import net.neoforged.neoforgespi.locating.IModFile;

/** Stand-in for NeoForge SPI's description of one mod file and the mods it holds. */
public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
