// Stand-in for NeoForge SPI's view of a mod file's contents (here a directory on disk).
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    /** The path of a resource inside the file; it need not exist. */
    Path findResource(String... path);

    String getFileName();
}
