// Stand-in for Minecraft's ServerPlayer (1.21.1, Mojang names): a player on the server, made for a server, level
// and profile and joined by PlayerList.placeNewPlayer, which gives it its recording connection. Its permission
// level comes from the server's operator list. It opens menus (with NeoForge's extra data for the client's copy),
// sends their changes each tick and closes them when they are no longer valid. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private boolean disconnected;
    private int containerCounter;
    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(new ClientboundContainerSetSlotPacket(menu.containerId, slot, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int index, int value) {
            connection.send(new ClientboundContainerSetDataPacket(menu.containerId, index, value));
        }
    };

    /** A player as the server makes it for a joining client, with the settings that client reported. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile, ClientInformation information) {
        // The client's settings are dropped here; Minecraft's constructor applies them to the new
        // player.
        this(server, level, gameProfile);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, level.getSharedSpawnPos(), 0.0F, gameProfile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    /**
     * Opens the provider's menu: the client is told to open its screen, with the data the writer puts in the
     * buffer for building its copy of the menu; the menu's slots and values follow.
     */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf extraData = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraDataWriter.accept(extraData);
        byte[] data = new byte[extraData.readableBytes()];
        extraData.readBytes(data);
        connection.send(new AdvancedOpenScreenPayload(menu.containerId, menu.getType(), provider.getDisplayName(), data));
        containerMenu = menu;
        menu.setSynchronizer(synchronizer);
        return OptionalInt.of(containerCounter);
    }

    /**
     * No close packet is sent to the client here; Minecraft's tells the client to close its screen
     * before the menu is removed.
     */
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    /** The player's own tick, with NeoForge's player tick events around it. */
    public void doTick() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        tick();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    /**
     * Only the mode and abilities change here; Minecraft's also tells the client of the new mode.
     */
    public boolean setGameMode(GameType mode) {
        return gameMode.changeGameModeForPlayer(mode);
    }

    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getPermissionLevel(), server, this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, overlay));
        }
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Marks the player as gone; PlayerList.remove calls this when the player leaves. */
    public void disconnect() {
        disconnected = true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }
}
