// Stand-in for Minecraft's MinecraftServer (1.21.1, Mojang names): the server a host starts in-process. The thread
// that makes it is its server thread; execute() queues work that the host runs with runAllTasks() (or tickServer()).
// It holds the levels, the player list with operators, the command dispatcher and the world folder under the
// server directory. No network, no world generation. Written from this mod's call sites; not Minecraft's code.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource, Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);

    private final Path serverDirectory;
    private final boolean dedicated;
    private final Thread serverThread;
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private ResourceManager resourceManager = ResourceManager.Empty.INSTANCE;
    private final RecipeManager recipeManager = new RecipeManager();
    private volatile boolean running = true;
    private int tickCount;

    public MinecraftServer(Path serverDirectory, boolean dedicated) {
        this.serverDirectory = serverDirectory;
        this.dedicated = dedicated;
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
    }

    // --- thread and tasks ---

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the server thread. */
    @Override
    public void execute(Runnable task) {
        // This stub always queues, even on the server thread; Minecraft's server runs a task at
        // once when it is called from its own thread.
        pendingTasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return CompletableFuture.runAsync(task, this);
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return CompletableFuture.supplyAsync(task, this);
    }

    /** Host side: runs every queued task (and those they queue) on the calling thread. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    /** Host side: one server tick: queued tasks, then each level's tick, then NeoForge's tick event. */
    public void tickServer() {
        // Posts no ServerTickEvent.Pre and never autosaves, unlike Minecraft's tick, which does
        // both.
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) {
            level.tick();
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.ServerTickEvent.Post(this));
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Stops the server: players leave and changed saved data is written. */
    public void stopServer() {
        running = false;
        playerList.removeAll();
        saveEverything(true, true, true);
    }

    public void halt(boolean waitForShutdown) {
        // Stops at once on the calling thread and ignores waitForShutdown; Minecraft's halt only
        // marks the server to stop and, if asked, joins its thread.
        if (running) {
            stopServer();
        }
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) {
            level.getDataStorage().save();
            level.save();
        }
        return true;
    }

    // --- levels ---

    /** Called by the ServerLevel constructor. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        synchronized (levels) {
            return java.util.List.copyOf(levels.values());
        }
    }

    // --- players and permissions ---

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        // A dedicated server has no owner; the integrated server of a single-player world has.
        return false;
    }

    public int getOperatorUserPermissionLevel() {
        // Fixed in this stub; a dedicated Minecraft server takes it from its op-permission-level
        // setting.
        return 4;
    }

    /** A profile's command permission level: its operator level, 0 for everyone else. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    // --- commands ---

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, getOperatorUserPermissionLevel(), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        LOGGER.info(message.getString());
    }

    // --- files, registries, resources ---

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        // Always a folder named world here; Minecraft resolves the path in the storage of the
        // loaded world.
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Host side: the data resources the server reads (see MultiPackResourceManager); the recipes are read from them. */
    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        recipeManager.load(resourceManager);
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ProfilerFiller getProfiler() {
        // Never records anything here; Minecraft returns the server's own profiler.
        return InactiveProfiler.INSTANCE;
    }
}
