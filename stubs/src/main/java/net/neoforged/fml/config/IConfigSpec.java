// Stand-in for FML's config specification: something the tracker can load from a file.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    /** Reads the file into this spec, creating or correcting the file where needed. */
    void load(Path file);
}
