// Stand-in for a server's address as a player types it (Minecraft 1.21.1, Mojang names): a host and a port, the
// default port when none is given. Not Minecraft's code.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    private static final int DEFAULT_PORT = 25565;
    private static final ServerAddress INVALID = new ServerAddress("server.invalid", DEFAULT_PORT);

    /** "host" or "host:port"; an address whose port is no number is invalid. */
    public static ServerAddress parseString(String address) {
        // A port beyond 0..65535 or an empty host still passes here; the game's parser returns the
        // invalid address for both.
        int colon = address.lastIndexOf(':');
        if (colon < 0) {
            return new ServerAddress(address, DEFAULT_PORT);
        }
        try {
            return new ServerAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (NumberFormatException notPort) {
            return INVALID;
        }
    }
}
