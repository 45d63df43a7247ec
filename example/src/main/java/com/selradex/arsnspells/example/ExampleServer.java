/*
 * Loads this mod beside the Ars Nouveau and Iron's Spells mod objects in one process, starts a
 * server with one level and one logged-in player, then runs each line of standard input as that
 * player's command and prints the chat and payloads sent back. main first relaunches itself under
 * TransformingClassLoader, so all later work runs with mixins applied. start loads the mods only
 * while modRoot is still null. It then builds the server, posts the lifecycle events in a fixed
 * order, loads datapacks and logs the player in. reloadDatapacks reads modRoot as its first pack,
 * so the mods must be loaded before any reload, and stop undoes the login and the server start in
 * reverse.
 */
package com.selradex.arsnspells.example;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.mojang.authlib.GameProfile;

import io.redspace.ironsspellbooks.IronsSpellbooks;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateTagsPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.mixin.TransformingClassLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Does NeoForge's and the dedicated server's part for the mod: loads it beside the Ars Nouveau and
 * Iron's Spells stand-ins, starts a server with one level and one player, then runs each line of
 * standard input as a command of that player and prints what comes back.
 *
 * <p>Usage: {@code ExampleServer [operator level 0-4] [run directory] [client|remote]}: with {@code client} or
 * {@code remote} the example runs as a client too ({@link ExampleClient}).
 */
public final class ExampleServer {

    /** The jar or folder that holds the mod: its classes and its own data. */
    private static Path modRoot;
    /** The mod's classes, which the client's mods (JEI) look through for their plugins. */
    static List<Class<?>> modClasses;

    /**
     * Set once by start; run, print and stop all act on this same server and player.
     */
    public final MinecraftServer server;
    public final ServerLevel overworld;
    public final ServerPlayer player;

    private ExampleServer(MinecraftServer server, ServerLevel overworld, ServerPlayer player) {
        this.server = server;
        this.overworld = overworld;
        this.player = player;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 2) {
            // A client: its side is known before the loader starts, which then applies the client mixins too.
            System.setProperty("fml.dist", "CLIENT");
        }
        // As NeoForge's launcher does, the game and the mods load through the loader that applies mixins.
        if (!(ExampleServer.class.getClassLoader() instanceof TransformingClassLoader)) {
            // launch gets the same arguments; inside the new loader the instanceof check passes,
            // and this return keeps the outer run from also starting a server.
            TransformingClassLoader.launch(ExampleServer.class.getName(), args, ExampleServer.class.getClassLoader());
            return;
        }
        // args[0] must parse as an int, or NumberFormatException is thrown before anything starts;
        // 0 gives the player no operator entry (see start).
        int opLevel = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        if (args.length > 2) {
            // Client mode passes args[1] and args[2] to ExampleClient and never reaches the input
            // loop below; for example, arguments "4 run client".
            ExampleClient.main(opLevel, Path.of(args[1]), args[2]);
            return;
        }
        // A relative directory such as the default "run" is made absolute in start, against the
        // working directory.
        ExampleServer example = start(opLevel, Path.of(args.length > 1 ? args[1] : "run"));
        // Prints what the login already sent, before the first command is read.
        print(example.player);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input; blank lines are skipped without an echo, and the server stops
        // only once input ends.
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            example.run(line);
            print(example.player);
        }
        example.stop();
    }

    /**
     * Loads the mod (once per program, as the game does), starts the server on the run directory's world and logs
     * in one player, operator at the level given.
     */
    public static ExampleServer start(int opLevel, Path runDirectory) throws Exception {
        Path runDir = runDirectory.toAbsolutePath();
        Files.createDirectories(runDir);
        // Must come before loadMods, because the common configs load from FMLPaths.CONFIGDIR,
        // which depends on these paths.
        FMLPaths.loadAbsolutePaths(runDir);

        // The game loads its mods once; a server started again in the same game starts with them.
        if (modRoot == null) {
            // modRoot is set inside loadMods, so a second start in the same program reuses the
            // mods and registries already built.
            loadMods();
        }

        // The server: one level, its server configs, datapacks, commands.
        MinecraftServer server = newServer(runDir);
        // Set before any event is posted, so listeners that look up the current server through
        // ServerLifecycleHooks find this one.
        ServerLifecycleHooks.setCurrentServer(server);
        ServerLevel overworld = new ServerLevel(server, Level.OVERWORLD);
        Path serverConfig = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig");
        Files.createDirectories(serverConfig);
        // Server configs are per world, under <world>/serverconfig, and are loaded before
        // ServerAboutToStartEvent so its listeners see their values.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, serverConfig);
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        // Datapacks load before commands register; the events then follow in the order
        // about-to-start, register-commands, starting, started, and runAllTasks drains whatever
        // they queued.
        reloadDatapacks(server);
        // The server's own /reload: datapacks read again, then sent to every player.
        server.getCommands().getDispatcher().register(Commands.literal("reload")
                .requires(source -> source.hasPermission(2))
                .executes(context -> {
                    // Only players at operator level 2 or higher pass the requires check. A null
                    // player in OnDatapackSyncEvent means the sync is for all players, and the
                    // returned 1 counts as one success.
                    reloadDatapacks(server);
                    server.getPlayerList().getPlayers().forEach(each -> each.connection.send(new ClientboundUpdateTagsPacket()));
                    NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), null));
                    return 1;
                }));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        server.runAllTasks();

        // One player, operator at the level given.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        // Levels 1 to 4 add an operator entry; 0 or less adds none, so /reload and other
        // level-gated commands are refused.
        if (opLevel > 0) server.getPlayerList().op(profile, opLevel);
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        // The player is placed before the login and sync events so their listeners find it in the
        // player list; runAllTasks then makes sure the login output is in sent() before main
        // prints it.
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), player));
        server.runAllTasks();
        return new ExampleServer(server, overworld, player);
    }

    /** Loads the Ars and Iron's stand-ins and the mod, and posts registration, payloads, configs and setup. */
    private static void loadMods() throws Exception {
        // The mod: its id, name and version from its mods.toml, its classes from the jar or folder
        // that holds it.
        URL toml = ExampleServer.class.getResource("/META-INF/neoforge.mods.toml");
        String declared = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
        // tomlValue takes the first match, so the mod's own entry must come before any dependency
        // entries that also have a modId key.
        String modId = tomlValue(declared, "modId");
        modRoot = codeRoot("META-INF/neoforge.mods.toml");
        // Every class of the mod is loaded here, without initialization; they are scanned below
        // for @Mod and @EventBusSubscriber.
        List<Class<?>> classes = classesIn(modRoot);
        modClasses = classes;

        // The other mods first, as the mod's dependencies order them.
        List<ModContainer> mods = new ArrayList<>();
        // Ars's files: its stand-in's, with its language file.
        mods.add(load(ArsNouveau.MODID, codeRoot("assets/ars_nouveau/lang/en_us.json"),
                bus -> new ArsNouveau(bus, ModList.get().getModContainerById(ArsNouveau.MODID).orElseThrow())));
        // Iron's container gets a null root, unlike Ars's, which is the jar or folder holding its
        // language file.
        mods.add(load(IronsSpellbooks.MODID, null, bus -> new IronsSpellbooks(bus, ModList.get().getModContainerById(IronsSpellbooks.MODID).orElseThrow())));
        ModContainer mod = new ModContainer(modId, tomlValue(declared, "displayName"),
                tomlValue(declared, "version"), modRoot, BusBuilder.builder().build());
        // The container is in ModList before the @Mod constructor runs, so lookups made from the
        // constructor find it.
        ModList.get().add(mod);
        for (Class<?> type : classes) {
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation != null && annotation.value().equals(modId)) {
                // Only classes whose @Mod value equals this modId are built, and each needs a
                // public (IEventBus, ModContainer) constructor; otherwise getConstructor throws
                // and loading stops.
                type.getConstructor(IEventBus.class, ModContainer.class).newInstance(mod.getEventBus(), mod);
            }
        }
        mods.add(mod);
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            // Only subscribers for this modId and the current dist register; on a dedicated
            // server, for example, a client-only subscriber is skipped. A subscriber goes to the
            // mod's own bus if its bus is MOD, and to the game bus otherwise.
            if (subscriber != null && subscriber.modid().equals(modId)
                    && List.of(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == EventBusSubscriber.Bus.MOD ? mod.getEventBus() : NeoForge.EVENT_BUS).register(type);
            }
        }

        // Registration, payloads, configs and setup, on every mod bus.
        for (Registry<?> registry : List.copyOf(BuiltInRegistries.REGISTRY.stream().toList())) {
            // Iterates over a copy, so the registries are read once before any listener runs. Each
            // registry gets one RegisterEvent, which goes to Ars, then Iron's, then this mod.
            postAll(mods, new RegisterEvent(registry.key(), registry));
        }
        postAll(mods, new RegisterCapabilitiesEvent());
        postAll(mods, new RegisterPayloadHandlersEvent());
        // Common configs load before common setup so setup listeners read configured values.
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        postAll(mods, new FMLCommonSetupEvent());
        // The mod's game tests, as NeoForge registers them for the GameTest server.
        GameTestHooks.registerGametests(mod.getEventBus(), classes);
    }

    /** A dedicated server; or, when the example runs single player, the client's own, which its player owns. */
    private static MinecraftServer newServer(Path runDir) {
        // The integrated server is used only when the dist is CLIENT and
        // ExampleClient.singleplayer is set; every other case, a plain client included, gets a
        // dedicated server.
        return FMLEnvironment.dist == Dist.CLIENT && ExampleClient.singleplayer
                ? new IntegratedServer(runDir, new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"))
                : new MinecraftServer(runDir, true);
    }

    /** Runs one command as the player, then the work it queued on the server thread. */
    public int run(String command) {
        int result = server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        // Drains the tasks the command queued, so their output is in sent() before print runs.
        server.runAllTasks();
        return result;
    }

    public void stop() {
        // The logout event fires while the player is still in the list; clearing the current
        // server last lets a later start install a new one.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    private interface ModFactory {
        void construct(IEventBus bus) throws Exception;
    }

    private static ModContainer load(String modId, Path root, ModFactory factory) throws Exception {
        // The name is the id and the version is fixed; the container joins ModList before the
        // factory runs, which is what lets the orElseThrow lookups in loadMods succeed.
        ModContainer container = new ModContainer(modId, modId, "0.0.0", root, BusBuilder.builder().build());
        ModList.get().add(container);
        factory.construct(container.getEventBus());
        return container;
    }

    private static void postAll(List<ModContainer> mods, Event event) {
        for (ModContainer container : mods) {
            // The same event object goes to each bus in list order, so a later mod sees any state
            // an earlier listener left on it.
            container.getEventBus().post(event);
        }
    }

    /** The datapacks: the mod's own resources, then every folder under {@code <world>/datapacks}; item tags from them. */
    private static void reloadDatapacks(MinecraftServer server) {
        List<net.minecraft.server.packs.PackResources> packs = new ArrayList<>();
        // Pack order is the mod's own resources, then datapack folders sorted by name; for
        // example, datapacks/a and datapacks/b give mod_resources, a, b. Plain files such as zips
        // under datapacks are skipped.
        packs.add(new PathPackResources("mod_resources", modRoot));
        Path datapacks = server.getWorldPath(LevelResource.DATAPACK_DIR);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> folders = Files.list(datapacks)) {
                folders.filter(Files::isDirectory).sorted()
                        .forEach(folder -> packs.add(new PathPackResources(folder.getFileName().toString(), folder)));
            } catch (java.io.IOException unreadable) {
                // Wrapped as unchecked because this method is also called from the /reload command
                // lambda.
                throw new java.io.UncheckedIOException(unreadable);
            }
        }
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        server.setResourceManager(resources);
        // Only item tags are bound from the packs; the cast requires BuiltInRegistries.ITEM to be
        // a MappedRegistry.
        TagLoader.loadAndBind(resources, (MappedRegistry<Item>) BuiltInRegistries.ITEM);
        // Listeners are collected anew on every reload, so one added by a mod runs again on each
        // /reload.
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        NeoForge.EVENT_BUS.post(event);
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T prepared) {
                    // The barrier completes at once, and both executors run tasks inline, so each
                    // listener prepares and applies on the calling thread; join then waits for it
                    // to finish before the next one starts.
                    return CompletableFuture.completedFuture(prepared);
                }
            }, resources, server.getProfiler(), server.getProfiler(), Runnable::run, Runnable::run).join();
        }
    }

    /** What the server sent the player since the last call: chat as text, payloads by type. */
    private static void print(ServerPlayer player) {
        // Only system chat and custom payloads are printed; every other packet is dropped silently
        // when the list is cleared.
        for (Object sent : player.connection.sent()) {
            if (sent instanceof ClientboundSystemChatPacket chat) {
                System.out.println(chat.content().getString());
            } else if (sent instanceof CustomPacketPayload payload) {
                System.out.println("[payload " + payload.type().id() + "]");
            }
        }
        player.connection.clearSent();
    }

    /** The first {@code key = "value"} of the mods.toml, which is the mod's own entry. */
    private static String tomlValue(String toml, String key) {
        // The key goes into the regex unescaped, and only a double-quoted value with no inner
        // quote matches; for example, version = "1.0" gives 1.0. A missing key gives "".
        Matcher value = Pattern.compile(key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        return value.find() ? value.group(1) : "";
    }

    /** The folder or jar that holds this resource on the class path. */
    private static Path codeRoot(String marker) throws Exception {
        URI uri = ExampleServer.class.getResource("/" + marker).toURI();
        if ("jar".equals(uri.getScheme())) {
            FileSystem jar;
            try {
                // A jar already opened as a file system, for example when two markers sit in the
                // same jar, is reused instead of opened again; its root "/" is returned.
                jar = FileSystems.newFileSystem(uri, Map.of());
            } catch (java.nio.file.FileSystemAlreadyExistsException open) {
                jar = FileSystems.getFileSystem(uri);
            }
            return jar.getPath("/");
        }
        Path root = Path.of(uri);
        // Climbs one parent for each segment of the marker; for example,
        // /out/main/META-INF/neoforge.mods.toml has two segments and gives /out/main.
        for (String ignored : marker.split("/")) root = root.getParent();
        return root;
    }

    private static List<Class<?>> classesIn(Path root) throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // Turns a path such as com/x/Y.class into com.x.Y, using the root's own separator
                // so both jar paths and Windows folders work; nested classes keep their $ name.
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".")
                        .replaceAll("\\.class$", "");
                try {
                    // initialize=false keeps static initializers from running during the scan;
                    // they run when the class is first used.
                    classes.add(Class.forName(name, false, ExampleServer.class.getClassLoader()));
                } catch (LinkageError unresolvable) {
                    // A class whose own supertypes are absent is not one the loader would use.
                }
            }
        }
        return classes;
    }
}
