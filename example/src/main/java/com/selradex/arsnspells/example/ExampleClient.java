/*
 * Runs the example's server and a Minecraft client in one process and moves everything between
 * them by hand. start brings the server up on a single executor thread, then loads the client side
 * and joins it as example.player. main then loops: act applies one input line, step ticks the
 * server and the client, and print shows chat and the open screen. All server work goes through
 * onServer so that it runs on that one thread. receive empties example.player's queue of sent
 * packets and applies each to the client, so a tick's output reaches the client only when step or
 * start calls it.
 */
package com.selradex.arsnspells.example;

import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.netty.buffer.Unpooled;

import io.redspace.ironsspellbooks.jei.ArcaneAnvilJeiPlugin;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.runtime.JeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateRecipesPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The example as a client, as single player runs it: the server of {@link ExampleServer} runs on its own thread,
 * and the client, on the thread that starts it, joins it in the same process. What the client sends reaches the
 * server's handlers; what the server sends reaches the client's. It runs the client's part of NeoForge (client
 * setup, resource packs, sprite sources, GUI layers, the mods' config screens) and of the game (login, logout,
 * ticks, screens that take clicks and keys; nothing is drawn).
 *
 * <p>With {@code remote} instead of {@code client}, the same client joins the example's dedicated server, as a
 * player who joins from another machine would.
 */
public final class ExampleClient {

    /** Whether the server is the client's own (single player) rather than a dedicated one; read by its start. */
    static boolean singleplayer;

    public final ExampleServer example;
    /**
     * Minecraft's shared instance, the same one that code elsewhere reaches through
     * Minecraft.getInstance().
     */
    public final Minecraft minecraft = Minecraft.getInstance();
    /** JEI, running while the player is in the world. */
    public JeiRuntime jei;
    /**
     * A single thread, so the server's start, every tick, every command and its stop run one after
     * another on the same thread.
     */
    private final ExecutorService serverThread;

    private ExampleClient(ExampleServer example, ExecutorService serverThread) {
        this.example = example;
        this.serverThread = serverThread;
    }

    static void main(int opLevel, Path runDir, String side) throws Exception {
        // Any side other than "remote" means single player.
        ExampleClient client = start(opLevel, runDir, !side.equals("remote"));
        client.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop ends at the end of input or once the client stops running. An input refused
        // with IllegalArgumentException or IllegalStateException is printed and still followed by
        // a tick; any other exception leaves main without calling stop.
        for (String line; client.minecraft.isRunning() && (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            try {
                client.act(line.strip());
            } catch (IllegalArgumentException | IllegalStateException refused) {
                System.out.println(refused.getMessage());
            }
            client.step();
            client.print();
        }
        client.stop();
    }

    /** Starts the server on its own thread, then the client, which joins it as the example's player. */
    public static ExampleClient start(int opLevel, Path runDir, boolean singleplayer) throws Exception {
        // Both are set before the server is submitted, so the server's start already sees them.
        FMLEnvironment.dist = Dist.CLIENT;
        ExampleClient.singleplayer = singleplayer;
        ExecutorService serverThread = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Server thread");
            // A client that fails does not leave its server running.
            thread.setDaemon(true);
            return thread;
        });
        // Blocks until the server has started. A failure there surfaces as an ExecutionException,
        // which is not unwrapped here as onServer does.
        ExampleServer example = serverThread.submit(() -> ExampleServer.start(opLevel, runDir)).get();
        ExampleClient client = new ExampleClient(example, serverThread);
        client.minecraft.gameDirectory = runDir.toAbsolutePath().toFile();

        // The client's part of loading: its config, setup, sprite sources, GUI layers, then its resource packs.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        // Each event is posted to every mod's bus in turn, in this order. The GUI layers the mods
        // register are collected first and then handed to the client's GUI.
        postAll(new FMLClientSetupEvent());
        postAll(new RegisterSpriteSourceTypesEvent());
        postAll(new RegisterMenuScreensEvent());
        RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
        postAll(layers);
        client.minecraft.gui.setLayers(layers.getLayers());
        // The packs are built by resourcePacks, with the finders' bottom packs first and their top
        // packs last.
        client.minecraft.loadResources(resourcePacks());

        // The player joins: the client's player, level and connection, then what the server sent at login.
        ClientLevel level = new ClientLevel(Level.OVERWORLD);
        // The client player has the server player's profile, so both sides are the same player.
        LocalPlayer player = new LocalPlayer(level, example.player.getGameProfile());
        // Whatever the client sends is handed straight to the server's handlers as example.player.
        ClientPacketListener connection = new ClientPacketListener(
                payload -> NetworkRegistry.handleFromClient(example.player, payload));
        // The integrated server is passed only in single player; a dedicated server gets null.
        client.minecraft.join(player, level, connection,
                singleplayer ? (IntegratedServer) example.server : null);
        // Applies the packets the server sent at login before JEI starts.
        client.receive();

        // JEI makes the plugins, the mods' classes marked @JeiPlugin (Iron's own among them), and starts with the world.
        List<IModPlugin> plugins = new ArrayList<>(List.of(new ArcaneAnvilJeiPlugin()));
        // The Arcane Anvil plugin is added first. Every mod class marked @JeiPlugin is then
        // created through its public no-argument constructor, and a reflective failure ends start.
        for (Class<?> type : ExampleServer.modClasses) {
            if (type.isAnnotationPresent(JeiPlugin.class)) plugins.add((IModPlugin) type.getConstructor().newInstance());
        }
        client.jei = JeiRuntime.start(plugins);
        return client;
    }

    /** One game tick: the server's, then what it sent reaches the client, then the client's tick and frame. */
    public void step() throws Exception {
        // The order matters: the server ticks first, then receive hands over what that tick sent,
        // so the client ticks and renders with it already applied.
        onServer(() -> {
            example.server.tickServer();
            return null;
        });
        receive();
        minecraft.tick();
        GuiGraphics graphics = new GuiGraphics();
        // Renders into a fresh GuiGraphics, with the mouse at (0, 0) and a partial tick of 0.
        minecraft.gui.render(graphics);
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, 0, 0, 0.0F);
        }
    }

    /**
     * Hands what the server sent the player to the client: payloads to their handlers, chat to the chat, recipes,
     * tags, the open menu's slots and values, and the blocks that changed.
     */
    public void receive() {
        // Taken and then cleared, so each packet is applied exactly once.
        List<Object> sent = example.player.connection.sent();
        example.player.connection.clearSent();
        for (Object packet : sent) {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                // Overlay (action bar) messages are dropped; only chat reaches the chat.
                if (!chat.overlay()) minecraft.gui.getChat().addMessage(chat.content());
            } else if (packet instanceof ClientboundUpdateRecipesPacket recipes) {
                minecraft.getConnection().handleUpdateRecipes(recipes);
            } else if (packet instanceof ClientboundUpdateTagsPacket tags) {
                minecraft.getConnection().handleUpdateTags(tags);
            } else if (packet instanceof AdvancedOpenScreenPayload open) {
                openScreen(open);
            } else if (packet instanceof ClientboundContainerSetSlotPacket slot) {
                // Slot and data packets are applied only when they name the client's open menu;
                // others are dropped.
                if (slot.containerId() == minecraft.player.containerMenu.containerId) {
                    minecraft.player.containerMenu.setItem(slot.slot(), 0, slot.item());
                }
            } else if (packet instanceof ClientboundContainerSetDataPacket data) {
                if (data.containerId() == minecraft.player.containerMenu.containerId) {
                    minecraft.player.containerMenu.setData(data.id(), data.value());
                }
            } else if (packet instanceof ClientboundBlockUpdatePacket block) {
                minecraft.level.setBlock(block.pos(), block.blockState(), Block.UPDATE_ALL);
            } else if (packet instanceof ClientboundBlockEntityDataPacket data && minecraft.level.getBlockEntity(data.pos()) != null) {
                minecraft.level.getBlockEntity(data.pos()).onDataPacket(null, data, minecraft.level.registryAccess());
            } else if (packet instanceof CustomPacketPayload payload) {
                // Printed so the transcript shows each payload before it is handled.
                System.out.println("[payload " + payload.type().id() + "]");
                NetworkRegistry.handleOnClient(example.player, payload);
            }
        }
    }

    /** NeoForge's part when the server opens a menu: the client's copy, built from the opener's data, and its screen. */
    private <T extends AbstractContainerMenu> void openScreen(AdvancedOpenScreenPayload open) {
        @SuppressWarnings("unchecked")
        MenuType<T> type = (MenuType<T>) open.menuType();
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(open.additionalData()),
                minecraft.player.registryAccess());
        // If no screen factory is registered for the type, nothing opens and the client's open
        // menu stays as it was.
        MenuScreens.getScreenFactory(type).ifPresent(factory -> {
            T menu = type.create(open.windowId(), minecraft.player.getInventory(), data);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(factory.create(menu, minecraft.player.getInventory(), open.name()));
        });
    }

    /** Opens the config screen the mod hands to the mod list, over the mod list. */
    public Screen openConfig(String modId) {
        ModContainer mod = ModList.get().getModContainerById(modId).orElseThrow();
        // orElseThrow fails when the mod is not loaded or offers no config screen. Its
        // NoSuchElementException is not one that main catches.
        Screen screen = mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(mod, null);
        minecraft.setScreen(screen);
        return screen;
    }

    /** Clicks the open screen's first shown, active widget with this label, as the mouse would. */
    public void press(String label) {
        Screen screen = shownScreen();
        // Iterates over a copy, since a click can rebuild the screen's children.
        for (var child : List.copyOf(screen.children())) {
            if (child instanceof AbstractWidget widget && widget.isActive() && widget.getMessage().getString().equals(label)) {
                // Clicks the widget's centre with button 0, then releases it, as a mouse would.
                double x = widget.getX() + widget.getWidth() / 2.0;
                double y = widget.getY() + widget.getHeight() / 2.0;
                screen.mouseClicked(x, y, 0);
                screen.mouseReleased(x, y, 0);
                return;
            }
        }
        throw new IllegalArgumentException("No active \"" + label + "\" on " + screen.getTitle().getString());
    }

    /**
     * One line of input: a command for the server ("/..."), or what the player does on the client: opens the mod's
     * config screen from the mod list, uses a Scribe's Table, clicks a widget, types, presses a key.
     */
    public void act(String line) throws Exception {
        // The line splits at the first space only: "press Save" gives the command "press" and the
        // rest "Save", while "/ans bind_scroll_to_irons_book" has no match and falls to the
        // default.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "config" -> openConfig(rest.isEmpty() ? "ars_n_spells" : rest);
            case "table" -> minecraft.setScreen(new GlyphUnlockMenu(example.player.blockPosition()));
            case "press" -> press(rest);
            // Sends one charTyped per character, with no modifiers.
            case "type" -> rest.chars().forEach(c -> shownScreen().charTyped((char) c, 0));
            // A key code that is not a number throws NumberFormatException, an
            // IllegalArgumentException, so main prints it.
            case "key" -> shownScreen().keyPressed(Integer.parseInt(rest), 0, 0);
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown input: " + line);
                // Commands run on the server thread, without the leading slash; their result is
                // discarded.
                onServer(() -> example.run(line.substring(1)));
            }
        }
    }

    /** The player leaves the world; then the server stops. */
    public void stop() throws Exception {
        // JEI stops first and the client disconnects, then the server stops on its own thread, and
        // only then is the executor shut down.
        jei.stop();
        minecraft.disconnect();
        onServer(() -> {
            example.stop();
            return null;
        });
        serverThread.shutdown();
    }

    /** What the client shows: the chat since last time, then the open screen and its widgets (text fields quoted). */
    private void print() {
        // takeMessages returns only the messages since the previous print.
        for (Component message : minecraft.gui.getChat().takeMessages()) {
            System.out.println(message.getString());
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            List<String> widgets = new ArrayList<>();
            for (var child : screen.children()) {
                // EditBox is tested before AbstractWidget because it is also a widget. Text fields
                // print their value in quotes, and inactive widgets print their label in
                // parentheses.
                if (child instanceof EditBox field && field.isVisible()) {
                    widgets.add("\"" + field.getValue() + "\"");
                } else if (child instanceof AbstractWidget widget && widget.isVisible()) {
                    String label = widget.getMessage().getString();
                    widgets.add(widget.active ? label : "(" + label + ")");
                }
            }
            String title = screen.getTitle().getString();
            // A screen with an empty title is named by its class's simple name.
            System.out.println("[screen " + (title.isEmpty() ? screen.getClass().getSimpleName() : title) + ": "
                    + String.join(" | ", widgets) + "]");
        }
    }

    /** The open screen, or refuses the input when none is open. */
    private Screen shownScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    /** Runs the work on the server thread and waits for it. */
    public <T> T onServer(Callable<T> work) throws Exception {
        try {
            return serverThread.submit(work).get();
        } catch (ExecutionException failed) {
            // Unwraps a failure that is an Exception, so an IllegalArgumentException or
            // IllegalStateException raised by a server command reaches main's catch. A cause that
            // is an Error leaves the ExecutionException as thrown.
            throw failed.getCause() instanceof Exception cause ? cause : failed;
        }
    }

    private static void postAll(Event event) {
        // Every loaded mod's event bus receives the same event object, in the mod list's order.
        ModList.get().forEachModContainer((id, mod) -> mod.getEventBus().post(event));
    }

    /** The mods' own resources, with the packs the mods' finders add at the bottom or the top. */
    private static List<PackResources> resourcePacks() {
        List<Pack> found = new ArrayList<>();
        List<RepositorySource> sources = new ArrayList<>();
        // The finders register sources into the list, and each source then adds its packs to
        // found.
        postAll(new AddPackFindersEvent(PackType.CLIENT_RESOURCES, sources::add));
        sources.forEach(source -> source.loadPacks(found::add));
        List<PackResources> packs = new ArrayList<>();
        // Pack.Position has only BOTTOM and TOP, so every found pack is opened exactly once:
        // bottom packs first, then each mod's own root, then top packs. A mod whose file has no
        // resource root is skipped.
        found.stream().filter(pack -> pack.selectionConfig().defaultPosition() == Pack.Position.BOTTOM)
                .forEach(pack -> packs.add(pack.open()));
        ModList.get().forEachModContainer((id, mod) -> {
            Path root = mod.getModInfo().getOwningFile().getFile().findResource();
            if (root != null) packs.add(new PathPackResources(id, root));
        });
        found.stream().filter(pack -> pack.selectionConfig().defaultPosition() == Pack.Position.TOP)
                .forEach(pack -> packs.add(pack.open()));
        return packs;
    }
}
