// Stand-in for FML's well-known game paths; the host sets the game directory with #loadAbsolutePaths.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host side: places every path under the given game directory. */
    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths path : values()) {
            path.absolute = gameDir.resolve(path.relative).toAbsolutePath().normalize();
        }
    }

    public Path get() {
        if (absolute == null) {
            throw new IllegalStateException("FML paths are not set yet");
        }
        return absolute;
    }
}
