package com.selradex.arsnspells.glyph.behavior;

import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridge;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.GlyphIdentityRecord;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.recipe.GlyphMappingSnapshot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The whole live boundary in one place: the snapshot, the generation that
 * invalidates cached views, the digest folding in the mapping snapshot, and the
 * lifecycle that turns world events into publications.
 */
@Mod.EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphBehavior {
    /**
     * The holder's state is kept in static fields, so a server run or a client session leaves it
     * in place until onServerStopped or resetClient clears it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GlyphBehavior.class);

    /**
     * Null until the first live() call, and again after a server stop or resetClient(false). Read
     * it through live(), which recreates the defaults.
     */
    private static volatile GlyphLiveSnapshot live;
    /** Whether Iron's configuration is considered loaded; set on datapack sync. */
    private static volatile boolean ironsConfigReady;
    /**
     * Bumped on every publication of anything this class serves (the mapping
     * snapshot and the live one). The view layer compares it to know whether its
     * cache is still valid.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /** At most one config-change rebuild may be queued. */
    private static final AtomicBoolean REBUILD_QUEUED = new AtomicBoolean();
    /** The client's open recipe viewer, poked whenever an input it caches goes stale. */
    @Nullable
    private static volatile Runnable viewerRefresh;

    private GlyphBehavior() {
    }

    /** The current snapshot. Always non-null: defaults are created on first use. */
    public static GlyphLiveSnapshot live() {
        // Double-checked locking: the volatile read keeps the common path lock-free, and the
        // second read under the lock stops two threads from each installing defaults.
        GlyphLiveSnapshot snapshot = live;
        if (snapshot == null) {
            synchronized (GlyphBehavior.class) {
                snapshot = live;
                if (snapshot == null) {
                    // Defaults are PENDING when Iron is present and ABSENT otherwise. They are
                    // stored directly, without a generation bump or a viewer refresh.
                    snapshot = GlyphLiveSnapshot.defaults(ImportedGlyphCatalog.get(),
                            IronGlyphBridges.get().present()
                                    ? GlyphLiveSnapshot.Readiness.PENDING
                                    : GlyphLiveSnapshot.Readiness.ABSENT);
                    live = snapshot;
                }
            }
        }
        return snapshot;
    }

    /** Increases whenever anything this class serves is republished or reset. */
    public static int generation() {
        return GENERATION.get();
    }

    /**
     * The binding digest over the mapping snapshot and the live snapshot
     * together, rehashed only when one of them changed.
     */
    private static volatile String cachedDigest;
    private static volatile String cachedFor;

    public static String digest() {
        String mapping = GlyphMappingSnapshot.current().digest();
        String liveDigest = live().digest();
        // The key is the exact string that gets hashed, so a matching key means the cached hash
        // belongs to this pair of digests.
        String key = mapping + "|" + liveDigest;
        String cached = cachedDigest;
        if (cached != null && key.equals(cachedFor)) {
            return cached;
        }
        try {
            String computed = java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest((mapping + "|" + liveDigest).getBytes(StandardCharsets.UTF_8)));
            cachedDigest = computed;
            cachedFor = key;
            return computed;
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Called once a mapping snapshot has been published: its facts moved. */
    public static void mappingsPublished() {
        // Only the generation moves here; the live snapshot is left as it is.
        GENERATION.incrementAndGet();
        refreshViewer();
    }

    /**
     * Publishes a fresh snapshot. Returns whether anything actually changed: a
     * snapshot with the same digest as the current one is not published.
     */
    public static boolean publishLive(GlyphLiveSnapshot snapshot) {
        // This compares against the raw field, not live(), so the first snapshot after a reset is
        // always installed. An equal digest means no generation bump and no viewer refresh.
        GlyphLiveSnapshot current = live;
        if (current != null && current.digest().equals(snapshot.digest())) {
            return false;
        }
        live = snapshot;
        GENERATION.incrementAndGet();
        refreshViewer();
        return true;
    }

    /**
     * Rebuilds the live layer from Iron's registry and publishes it only if
     * something changed.
     */
    public static GlyphLiveSnapshot rebuild() {
        IronGlyphBridge bridge = IronGlyphBridges.get();
        // ironsConfigReady decides between READY and PENDING. Applying the enable bit recomputes
        // the digest, so toggling only the option still counts as a change.
        GlyphLiveSnapshot built = GlyphLiveSnapshot.build(ImportedGlyphCatalog.get(),
                new GlyphLiveSnapshot.LiveIrons() {
                    @Override
                    public boolean present() {
                        return bridge.present();
                    }

                    @Override
                    public LiveSpellFacts facts(net.minecraft.resources.ResourceLocation spell, int registeredMax) {
                        return bridge.liveFacts(spell, registeredMax);
                    }
                },
                ironsConfigReady)
                // The feature option is applied on top of the built snapshot.
                .withGlyphsEnabled(com.selradex.arsnspells.config.AnsConfig.ironGlyphsEnabled());
        // The log line appears only when something was published. The return value is live(),
        // because an unchanged build leaves the equal snapshot already installed.
        if (publishLive(built)) {
            LOGGER.debug("[Glyph] live layer {} digest {} generation {}", built.readiness(),
                    built.digest().substring(0, 12), generation());
        }
        return live();
    }

    /**
     * The live facts for this spell, falling back to the registration-time
     * values when the snapshot has none.
     */
    public static LiveSpellFacts facts(ImportedGlyphDefinition definition) {
        LiveSpellFacts facts = live().facts(definition.spell());
        // A spell missing from the snapshot counts as registered, with its catalogued values and
        // no rarities.
        return facts != null ? facts : new LiveSpellFacts(true,
                definition.enabledByDefault(), definition.minLevel(), definition.maxLevel(),
                definition.school(), definition.requiresLearning(), java.util.List.of());
    }

    /** The Iron ceiling that actually governs this spell. */
    public static int effectiveMax(ImportedGlyphDefinition definition) {
        return facts(definition).maxLevel();
    }

    /** The Iron school that actually governs this spell. */
    public static net.minecraft.resources.ResourceLocation school(ImportedGlyphDefinition definition) {
        return facts(definition).school();
    }

    /** Whether this spell must be learned. */
    public static boolean requiresLearning(ImportedGlyphDefinition definition) {
        return facts(definition).requiresLearning();
    }

    public static void setViewerRefresh(@Nullable Runnable refresh) {
        viewerRefresh = refresh;
    }

    /** Runs the viewer refresh, if any; a failure is logged and never propagated. */
    private static void refreshViewer() {
        // Read once into a local so a concurrent setViewerRefresh cannot clear it between the
        // check and the run. Only RuntimeException is caught.
        Runnable refresh = viewerRefresh;
        if (refresh == null) {
            return;
        }
        try {
            refresh.run();
        } catch (RuntimeException failure) {
            LOGGER.warn("[Glyph] recipe viewer refresh failed; the Press itself is unaffected", failure);
        }
    }

    /**
     * Builds the layer, then checks this world's identity record. A failing
     * check is logged rather than escaping the server start.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The rebuild runs first and is not guarded. Only the identity check is wrapped, so a
        // failing rebuild still escapes server start.
        rebuild();
        try {
            GlyphIdentityRecord.check(event.getServer(), ImportedGlyphCatalog.get());
        } catch (RuntimeException failure) {
            LOGGER.error("[Glyph] could not check this world's imported-glyph identity record", failure);
        }
    }

    /**
     * Runs last on datapack sync: marks Iron's configuration ready, rebuilds,
     * and sends the layer to the syncing player, or to everyone when no single
     * player is named.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // This must be set before rebuild() or the rebuild would still produce PENDING. LOWEST
        // priority runs this after higher-priority listeners of the same event.
        ironsConfigReady = true;
        rebuild();
        if (event.getPlayer() != null) {
            com.selradex.arsnspells.network.GlyphPublication.send(event.getPlayer());
        } else {
            com.selradex.arsnspells.network.GlyphPublication.send(event.getPlayerList().m_11314_());
        }
    }

    /**
     * Queues at most one rebuild on the server thread after a config change,
     * then republishes to every player. Without a running server nothing happens.
     */
    public static void onConfigChanged() {
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        // While a rebuild is queued, later changes are dropped. The queued task reads the config
        // when it runs, so it still sees the latest value.
        if (server == null || !REBUILD_QUEUED.compareAndSet(false, true)) {
            return;
        }
        server.execute(() -> {
            // The flag is cleared first, so a change that arrives during this rebuild queues
            // another one.
            REBUILD_QUEUED.set(false);
            // The bump is unconditional because rebuild() publishes nothing when the digest is
            // unchanged, yet cached views must still be invalidated.
            GENERATION.incrementAndGet();
            // Disabling the feature closes every open session at once.
            if (!com.selradex.arsnspells.config.AnsConfig.ironGlyphsEnabled()) {
                com.selradex.arsnspells.glyph.GlyphSessions.closeEverything("feature_disabled");
            }
            rebuild();
            com.selradex.arsnspells.network.GlyphPublication.send(server.m_6846_().m_11314_());
            refreshViewer();
        });
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ironsConfigReady = false;
        // The next live() call creates fresh defaults.
        live = null;
        GENERATION.incrementAndGet();
    }

    /** Installs a snapshot received from the server. */
    public static void acceptClient(GlyphLiveSnapshot snapshot) {
        // A snapshot whose digest equals the current one changes nothing.
        publishLive(snapshot);
    }

    /**
     * Both halves of a generation, installed as one unit. The viewer refresh is
     * parked for the whole commit so no intermediate state is shown, and runs
     * exactly once at the end.
     */
    public static void acceptClientGeneration(GlyphMappingSnapshot mappings, GlyphLiveSnapshot snapshot) {
        Runnable refresh = viewerRefresh;
        // With the field null, any refresh triggered by the two publishes does nothing. The
        // finally block restores it even if a publish throws, but the bump and refresh below are
        // then skipped.
        viewerRefresh = null;
        try {
            GlyphMappingSnapshot.publish(mappings);
            publishLive(snapshot);
        } finally {
            viewerRefresh = refresh;
        }
        // The bump happens even when both publishes turned out to be no-ops.
        GENERATION.incrementAndGet();
        refreshViewer();
    }

    /** Refreshes the open recipe viewer. */
    public static void viewerInputsChanged() {
        refreshViewer();
    }

    /**
     * Seeds the holder for this client's side of the connection: defaults marked
     * {@code NOT_SYNCED} while connecting, nothing otherwise.
     */
    public static void resetClient(boolean connecting) {
        // Assigned directly, bypassing publishLive's digest comparison.
        live = connecting
                ? GlyphLiveSnapshot.defaults(ImportedGlyphCatalog.get(), GlyphLiveSnapshot.Readiness.NOT_SYNCED)
                : null;
        // Every value this holder served is now invalid.
        GENERATION.incrementAndGet();
        refreshViewer();
    }

    /** For tests, which have no Iron to ask. */
    public static void ironsConfigReadyForTesting(boolean ready) {
        ironsConfigReady = ready;
        // This rebuilds with the new flag, so a test gets READY or PENDING straight away.
        rebuild();
    }

    public static boolean ironsConfigReady() {
        return ironsConfigReady;
    }
}
