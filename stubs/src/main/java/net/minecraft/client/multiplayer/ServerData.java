// Stand-in for an entry of the client's server list (Minecraft 1.21.1, Mojang names): a server's name, its address
// and what kind of server it is. Not Minecraft's code.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
