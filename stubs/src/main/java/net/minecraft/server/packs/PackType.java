// Stand-in for Minecraft's PackType (1.21.1, Mojang names): client assets or server data, each under its own
// top folder of a pack. Not Minecraft's code.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
