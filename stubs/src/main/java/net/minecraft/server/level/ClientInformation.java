// Stand-in for Minecraft's ClientInformation (1.21.1, Mojang names): the settings a client reports when it joins
// (language, view distance…), of which this mod reads none. Written from this mod's call sites.
package net.minecraft.server.level;

/**
 * Has no components here, unlike Minecraft's record, which holds the client's reported settings.
 */
public record ClientInformation() {
    public static ClientInformation createDefault() {
        return new ClientInformation();
    }
}
