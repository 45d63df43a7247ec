// Stand-in for the game client: the one instance holds the local player, the level being shown, the
// connection, the open screen with the layers under it, the in-game GUI and the client's resources. There is no
// window or renderer; the host joins the player, level, connection and integrated server it starts, and ticks.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.atlas.SpriteSources;
import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.extensions.IMinecraftExtension;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft implements IMinecraftExtension {
    private static final Minecraft INSTANCE = new Minecraft();

    public @Nullable LocalPlayer player;
    public @Nullable ClientLevel level;
    public @Nullable MultiPlayerGameMode gameMode;
    public @Nullable Screen screen;
    /** What the player's crosshair is on: a block, an entity or a miss; set by the host. */
    public @Nullable HitResult hitResult;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    /** Where the game keeps its files; the host sets its run directory. */
    public File gameDirectory = new File(".");
    private final Window window = new Window(1280, 720);
    private final RenderTarget mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private volatile boolean running = true;
    private final GameNarrator narrator = new GameNarrator();
    private final Deque<Screen> guiLayers = new ArrayDeque<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private @Nullable ClientPacketListener connection;
    private @Nullable IntegratedServer singleplayerServer;
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private Map<ResourceLocation, Resource> blockAtlas = Map.of();
    private int guiWidth = window.getGuiScaledWidth();
    private int guiHeight = window.getGuiScaledHeight();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public @Nullable IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public GameNarrator getNarrator() {
        return narrator;
    }

    public Window getWindow() {
        return window;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    /** The overlay over the game; resources load at once here, so there is none. */
    public @Nullable Overlay getOverlay() {
        return null;
    }

    /** Frames drawn in the last second; nothing is drawn. */
    public int getFps() {
        return 0;
    }

    /** Lays the GUI out again at the scale the options ask for, as far as the window's size allows. */
    public void resizeDisplay() {
        window.setGuiScale(window.calculateScale(options.guiScale().get()));
        guiWidth = window.getGuiScaledWidth();
        guiHeight = window.getGuiScaledHeight();
        mainRenderTarget.resize(window.getWidth(), window.getHeight());
        if (screen != null) {
            screen.init(this, guiWidth, guiHeight);
        }
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows();
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /**
     * Host side: reads the client's resource packs (lowest priority first): their language, and the sprites of the
     * block atlas, which holds the item textures.
     */
    public void loadResources(List<PackResources> packs) {
        resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, packs);
        Language.inject(ClientLanguage.loadFrom(resourceManager, List.of("en_us"), false));
        blockAtlas = SpriteSources.load(resourceManager, ResourceLocation.withDefaultNamespace("blocks"));
    }

    /** Host side: each sprite of the block atlas and the image it was made from. */
    public Map<ResourceLocation, Resource> blockAtlasSprites() {
        return blockAtlas;
    }

    /** Host side: the player has joined a world through the connection (and the integrated server, in single player). */
    public void join(LocalPlayer player, ClientLevel level, ClientPacketListener connection, @Nullable IntegratedServer server) {
        this.player = player;
        this.level = level;
        this.connection = connection;
        this.singleplayerServer = server;
        this.gameMode = new MultiPlayerGameMode();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Host side: the player leaves the world; the client is back at its menus. */
    public void disconnect() {
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player = null;
        level = null;
        connection = null;
        singleplayerServer = null;
        gameMode = null;
    }

    /** Ends the game: the host's loop stops at its next turn. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Leaves the world and shows the given screen. */
    public void disconnect(Screen next) {
        disconnect();
        setScreen(next);
    }

    /** Runs the task on the client thread, at its next tick. */
    public void execute(Runnable task) {
        // Always queued here; the game's event loop runs the task at once when called on the
        // client thread outside a running task.
        tasks.add(task);
    }

    /** One client tick: the tasks queued for it, the open screen's, then NeoForge's tick event. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (screen != null) {
            screen.tick();
        }
        // Only the Post event is posted here; NeoForge also posts ClientTickEvent.Pre first, and
        // the game ticks its GUI, level and player between them.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Closes the open screen and its layers and opens the given one (null: back to the game), sized to the window. */
    public void setScreen(@Nullable Screen next) {
        while (!guiLayers.isEmpty()) {
            guiLayers.pop().removed();
        }
        if (screen != null && screen != next) {
            screen.removed();
        }
        // A null screen stays null here; the game opens the title screen instead when no level is
        // loaded, and the death screen when the player is dead.
        screen = next;
        if (next != null) {
            next.init(this, guiWidth, guiHeight);
        }
    }

    @Override
    public void pushGuiLayer(Screen next) {
        if (screen != null) {
            guiLayers.push(screen);
        }
        screen = next;
        next.init(this, guiWidth, guiHeight);
    }

    @Override
    public void popGuiLayer() {
        if (guiLayers.isEmpty()) {
            setScreen(null);
            return;
        }
        if (screen != null) {
            screen.removed();
        }
        screen = guiLayers.pop();
    }
}
