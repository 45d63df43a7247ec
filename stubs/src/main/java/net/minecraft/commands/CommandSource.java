// Stand-in for Minecraft's CommandSource (1.21.1, Mojang names): whoever receives a command's messages (a
// server player is one). Written from this mod's call sites; a plain stand-in, not Minecraft's code.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    void sendSystemMessage(Component message);
}
