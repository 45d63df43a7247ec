// Stand-in for the screen shown while the client connects to a server by its address. The client here is joined to
// the example's server by the host, in the same process: this screen names the server and opens no connection;
// closed, it goes back to the screen it came from.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent, ServerData server) {
        super(Component.literal(server.name));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData server,
                                       boolean quickPlay, @Nullable TransferState transferState) {
        minecraft.setScreen(new ConnectScreen(parent, server));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
