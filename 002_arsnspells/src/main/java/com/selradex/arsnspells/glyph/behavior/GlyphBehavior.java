package com.selradex.arsnspells.glyph.behavior;

import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.GlyphIdentityRecord;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.IronGlyphBridge;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;
import com.selradex.arsnspells.network.ImportedGlyphSyncPayload;
import com.selradex.arsnspells.network.PacketHandler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The published glyph-behaviour snapshot.
 *
 * <p>The server builds one and sends it to the players. The client uses the snapshot the server
 * last sent, and an unsynced snapshot until one arrives.
 *
 * <p>The previous snapshot stays published while a rebuild runs, so glyph interaction never
 * observes a half-built one.
 */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphBehavior {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphBehavior.class);

    private static volatile GlyphBehaviorSnapshot server;
    private static volatile GlyphBehaviorSnapshot client;
    private static volatile GlyphMappings.Result mappings = GlyphMappings.Result.EMPTY;
    private static volatile boolean mappingsLoaded;
    private static volatile List<String> rejectedReload = List.of();
    private static volatile boolean ironsConfigReady;
    /**
     * Touched only inside synchronized rebuild(), so no volatile is needed; the first snapshot
     * gets generation 1 and each rebuild adds one.
     */
    private static int generation;

    private GlyphBehavior() {}

    /**
     * Snapshot appropriate for where we are.
     *
     * <p>Preference order:
     * <ol>
     *   <li>With a server running, on its thread or on a dedicated server: the server snapshot.</li>
     *   <li>Otherwise: the snapshot the server last <em>sent</em>.</li>
     *   <li>Otherwise, on a dedicated server: whatever the server last built.</li>
     *   <li>Otherwise: an unsynced snapshot of the catalog.</li>
     * </ol>
     */
    public static GlyphBehaviorSnapshot current() {
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        GlyphBehaviorSnapshot serverSnapshot = server;
        // On an integrated server the client thread also calls this, and it must see what was sent
        // to it rather than the server's own snapshot.
        if (serverSnapshot != null && running != null
                && (running.isSameThread() || FMLEnvironment.dist == Dist.DEDICATED_SERVER)) {
            return serverSnapshot;
        }
        GlyphBehaviorSnapshot clientSnapshot = client;
        if (clientSnapshot != null) {
            return clientSnapshot;
        }
        // Reached on a dedicated server from a thread other than the server's, or when no server
        // is running, before any snapshot was received.
        if (serverSnapshot != null && FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            return serverSnapshot;
        }
        return GlyphBehaviorSnapshot.unsynced(ImportedGlyphCatalog.get());
    }

    /** The snapshot last built on the server, or null if none is published. */
    @Nullable
    public static GlyphBehaviorSnapshot serverSnapshot() {
        return server;
    }

    public static VariantBehavior variant(ImportedGlyphKey key) {
        return current().variant(key);
    }

    // ---------------------------------------------------------------------------------- rebuild

    /**
     * Rebuilds the server snapshot from the current catalog, mappings and settings, and publishes
     * it.
     */
    public static synchronized GlyphBehaviorSnapshot rebuild() {
        IronGlyphBridge bridge = IronGlyphBridges.get();
        // configReady() reads the field when build() calls it, so the value in effect during this
        // rebuild is used.
        GlyphBehaviorSnapshot.LiveIrons live = new GlyphBehaviorSnapshot.LiveIrons() {
            @Override public boolean present() {
                return bridge.available();
            }

            @Override public GlyphBehaviorSnapshot.LiveSpell spell(ResourceLocation id, int ceiling) {
                return bridge.liveSpell(id, ceiling);
            }

            @Override public boolean configReady() {
                return ironsConfigReady;
            }
        };

        // The snapshot is complete before it is assigned to the volatile field, so readers see
        // either the old one or the new one.
        GlyphBehaviorSnapshot built = GlyphBehaviorSnapshot.build(
            ++generation,
            ImportedGlyphCatalog.get(),
            mappings,
            settings(),
            live
        );
        server = built;
        LOGGER.debug(
            "[ImportedGlyphs] behaviour generation {} digest {} dormancy {}",
            built.generation(), built.digest().substring(0, 12), built.dormancyCounts()
        );
        return built;
    }

    /** Test-only: sets the Irons config-ready flag without waiting for a datapack sync. */
    public static void ironsConfigReadyForTesting(boolean ready) {
        ironsConfigReady = ready;
    }

    static GlyphBehaviorSnapshot.Settings settings() {
        try {
            // A glyph-press flag or another setting is read from the same config; any
            // IllegalStateException below replaces all of them with DEFAULTS.
            return new GlyphBehaviorSnapshot.Settings(
                AnsConfig.flag(AnsConfig.ENABLE_IRON_GLYPHS, true),
                AnsConfig.flag(AnsConfig.ENABLE_GLYPH_PRESS, true),
                AnsConfig.IRON_GLYPH_MANA_BONUS_POLICY.get(),
                // Cap the configured limits.
                Math.min(8, AnsConfig.MAX_IMPORTED_EFFECTS_PER_SPELL.get()),
                Math.min(64, AnsConfig.MAX_FOREIGN_EMISSIONS_PER_CAST.get()),
                Math.min(32, AnsConfig.MAX_ACTIVE_GLYPH_SESSIONS_PER_PLAYER.get()),
                AnsConfig.GLYPH_PRESS_SOURCE_CAPACITY.get()
            );
        } catch (IllegalStateException configNotLoaded) {
            return GlyphBehaviorSnapshot.Settings.DEFAULTS;
        }
    }

    // ----------------------------------------------------------------------- mapping reload feed

    /**
     * Apply a re-parsed mapping set. A bad reload after a successful load keeps the previous
     * mappings and logs the errors.
     */
    public static synchronized void acceptMappings(GlyphMappings.Result candidate) {
        // The first set after start is accepted even if invalid, so some mapping set is always in
        // force; only later invalid sets are rejected.
        if (mappingsLoaded && !candidate.valid()) {
            rejectedReload = candidate.errors();
            LOGGER.error(
                "[ImportedGlyphs] reloaded glyph mappings rejected ({} error(s)); the previous mappings stay in force",
                candidate.errors().size()
            );
            for (String error : candidate.errors()) {
                LOGGER.error("[ImportedGlyphs] mapping: {}", error);
            }
            return;
        }
        mappings = candidate;
        rejectedReload = List.of();
        mappingsLoaded = true;
        // An accepted set may still carry errors, which are logged but do not block it.
        for (String error : candidate.errors()) {
            LOGGER.error("[ImportedGlyphs] mapping: {}", error);
        }
    }

    public static GlyphMappings.Result mappings() {
        return mappings;
    }

    /** The errors of the most recent rejected reload; empty once a mapping set is accepted. */
    public static List<String> rejectedReload() {
        return rejectedReload;
    }

    // ---------------------------------------------------------------------------- client receive

    /** Client side: take the server's snapshot as authoritative for every decision on this client. */
    public static void receiveClient(GlyphBehaviorSnapshot snapshot) {
        client = snapshot;
    }

    /**
     * After this, current() falls back to an unsynced snapshot until the server sends another.
     */
    public static void clearClient() {
        client = null;
    }

    // ------------------------------------------------------------------------------------ events

    private static final AtomicBoolean REBUILD_QUEUED = new AtomicBoolean();
    private static volatile String oversizeReported;

    /**
     * Queues at most one rebuild on the server thread, closes every glyph session if imported
     * glyphs were disabled, and sends the new snapshot to every player.
     */
    public static void onConfigChanged() {
        MinecraftServer running = ServerLifecycleHooks.getCurrentServer();
        // Without a published snapshot there is nothing to refresh; the server-start and
        // datapack-sync handlers build the first one.
        if (running == null || server == null) {
            return;
        }
        // Coalesces a burst of config changes into one queued task.
        if (!REBUILD_QUEUED.compareAndSet(false, true)) {
            return;
        }
        running.execute(() -> {
            // Cleared before rebuilding, so a change arriving during the rebuild queues another
            // task instead of being dropped.
            REBUILD_QUEUED.set(false);
            rebuild();
            GlyphBehaviorSnapshot now = server;
            if (now != null && !now.settings().glyphsEnabled()) {
                GlyphSessions.closeEverything("imported glyphs disabled");
            }
            for (ServerPlayer player : running.getPlayerList().getPlayers()) {
                send(player);
            }
        });
    }

    private static void send(ServerPlayer player) {
        GlyphBehaviorSnapshot snapshot = server;
        if (snapshot == null) {
            return;
        }
        // Null from encode means the snapshot does not fit; nothing is sent to this player.
        if (ImportedGlyphSyncPayload.encode(snapshot) == null) {
            // Too large to send, so the client keeps the last snapshot it had. Reported once per
            // snapshot digest so a rebuild with the same contents does not log it again.
            if (!snapshot.digest().equals(oversizeReported)) {
                oversizeReported = snapshot.digest();
                LOGGER.error(
                    "[ImportedGlyphs] the glyph behaviour snapshot is larger than a payload can carry"
                        + " ({} bytes); clients keep their last snapshot. Reduce the installed glyph catalogs.",
                    1047552
                );
            }
            return;
        }
        PacketHandler.sendToClient(new ImportedGlyphSyncPayload(snapshot), player);
    }

    /** Registers the glyph mapping reload listener. */
    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new GlyphMappingReloadListener());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Rebuilt before the identity check, so a snapshot is published even when the check
        // throws.
        rebuild();
        try {
            GlyphIdentityRecord.check(event.getServer(), ImportedGlyphCatalog.get());
        } catch (RuntimeException failure) {
            // The check never lets a broken enumeration stop a world from opening.
            LOGGER.error("[ImportedGlyphs] could not check this world's imported-glyph identity record", failure);
        }
    }

    /**
     * Marks the Irons config as ready, rebuilds unless this sync only delivers to a joining player
     * while a snapshot already exists, and sends the snapshot to the affected players.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // A snapshot already exists and the config was ready, so this sync only delivers to the
        // joining player; rebuilding would produce the same snapshot.
        boolean loginOnly = event.getPlayer() != null && ironsConfigReady && server != null;
        ironsConfigReady = true;
        if (!loginOnly) {
            rebuild();
        }
        // A non-null player means one joining player; null means a reload sent to everyone on the
        // player list.
        if (event.getPlayer() != null) {
            send(event.getPlayer());
        } else {
            for (ServerPlayer player : event.getPlayerList().getPlayers()) {
                send(player);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Reset so the next start in this process begins with no snapshot and accepts its first
        // mapping set even if invalid.
        server = null;
        mappings = GlyphMappings.Result.EMPTY;
        mappingsLoaded = false;
        rejectedReload = List.of();
        ironsConfigReady = false;
    }

}
