// Stand-in for NeoForge's AdvancedOpenScreenPayload: tells the client to open a menu's screen, with the data the
// server's opener wrote for building the client's copy of the menu. Not NeoForge's code.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

public record AdvancedOpenScreenPayload(int windowId, MenuType<?> menuType, Component name, byte[] additionalData)
        implements CustomPacketPayload {
    public static final Type<AdvancedOpenScreenPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("neoforge", "advanced_open_screen"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
