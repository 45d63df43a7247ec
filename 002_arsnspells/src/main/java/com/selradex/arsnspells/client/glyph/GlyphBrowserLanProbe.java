/*
 * Runs a scripted two-process LAN check of the glyph browser from the client tick, with one
 * process acting as host and one as guest. Each role is a step machine: every tenth quiet tick it
 * runs the case for the current stage, and it moves to the next stage only when that case finishes
 * without returning early. Work that must run on the integrated server goes into the shared
 * future, and the next step waits for that future to finish. The two processes coordinate through
 * small marker files holding a catalog string. Each side fails by throwing and passes by logging a
 * marker line and stopping the client.
 */
package com.selradex.arsnspells.client.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.blaze3d.platform.NativeImage;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Client-side LAN probe run as host or guest, selected by the
 * {@code ans.browserLanProbe.role} property. The two processes synchronise
 * through files in the directory given by {@code ans.browserLanProbe.syncDir}.
 */
@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class GlyphBrowserLanProbe {
    /**
     * Save folder opened by the host; it must already contain level.dat under saves.
     */
    private static final String WORLD = "ANS Browser QA";
    /**
     * Fixed port: the host publishes on it and checks it kept it, and the guest connects to it on
     * loopback.
     */
    private static final int PORT = 25939;
    /**
     * Index of the current case in host or guest; it is advanced only by the increment after each
     * switch.
     */
    private static int stage;
    /**
     * Ticks since the last step ran, reset to zero after each step.
     */
    private static int ticks;
    /**
     * Total ticks this role has been active; past 5000 the probe throws.
     */
    private static int lifetime;
    private static GuiSpellBook book;
    private static BrowserController controller;
    /**
     * Server-thread task from the last step, starting already completed so the first step is not
     * blocked.
     */
    private static CompletableFuture<Void> work = CompletableFuture.completedFuture(null);
    /**
     * Set once the host has seeded the guest player, so stage 4 stops retrying the seeding.
     */
    private static boolean guestSeeded;

    private GlyphBrowserLanProbe() {}

    /**
     * Does nothing unless the role property is host or guest. Focus pausing is turned off so a
     * window without focus is not paused. The timeout counter rises on every call, including ones
     * that return early.
     */
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) throws Exception {
        String role = System.getProperty("ans.browserLanProbe.role", "");
        if (!role.equals("host") && !role.equals("guest")) return;
        Minecraft mc = Minecraft.getInstance();
        mc.options.pauseOnLostFocus = false;
        if (++lifetime > 5_000) {
            throw new IllegalStateException("Browser LAN " + role + " timeout at "
                    + stage + " on " + mc.screen);
        }
        // Because of short-circuiting, ticks does not grow while an overlay is shown. After a step
        // resets it, the next step runs on the tenth later tick, or later if the server task is
        // still running.
        if (mc.getOverlay() != null || ++ticks < 10 || !work.isDone()) return;
        // Rethrows any failure from the server task so it ends the client tick with an exception.
        work.join();
        ticks = 0;
        if (role.equals("host")) host(mc);
        else guest(mc);
    }

    private static void host(Minecraft mc) throws Exception {
        switch (stage) {
            // Fixes the GUI scale and window size the same way as the guest before any capture. If
            // the world fails to open, the client returns to the title screen.
            case 0 -> {
                if (!title(mc.screen)) return;
                mc.options.guiScale().set(3);
                mc.getWindow().setWindowed(1280, 720);
                mc.resizeDisplay();
                check(Files.exists(mc.gameDirectory.toPath()
                        .resolve("saves").resolve(WORLD).resolve("level.dat")),
                        "host fixture save missing");
                mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
            }
            case 1 -> {
                // Waits for the world to load and for BrowserPlatform.pending() to turn false. It
                // then seeds the host, turns authentication off and publishes on the server
                // thread.
                if (mc.player == null || mc.level == null || BrowserPlatform.pending()) return;
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                work = server(() -> {
                    seed(serverPlayer("LanHost"));
                    IntegratedServer server = mc.getSingleplayerServer();
                    server.setUsesAuthentication(false);
                    // An already published server is kept, and a false result from publishing is
                    // fatal.
                    if (!server.isPublished()
                            && !server.publishServer(GameType.SURVIVAL, false, PORT)) {
                        throw new IllegalStateException("Could not publish LAN server on " + PORT);
                    }
                    checkServer(server.getPort() == PORT,
                            "LAN port changed to " + server.getPort());
                    checkServer(!server.usesAuthentication(),
                            "LAN fixture unexpectedly requires authentication");
                });
            }
            case 2 -> {
                // Waits until the seeded book and at least 100 distinct known glyphs have reached
                // the client.
                if (!mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get())
                        || knowledge().size() < 100) return;
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                controller = ((ArsGlyphEditorHost) book).browserController();
                forceRefresh();
                check(AnsClientConfig.mode() == DisplayMode.GROUPED, "host mode is not Organized");
                // Presses the visible button whose label equals the controller's bookmark text;
                // stage 3 expects this to have opened the library.
                press(label -> label.equals(controller.bookmark().getString()));
            }
            case 3 -> {
                check(mc.screen instanceof GlyphLibraryScreen,
                        "host Organized library did not open");
                // The guest waits for this marker before it connects.
                write("host-ready", catalog());
            }
            case 4 -> {
                check(mc.screen instanceof GlyphLibraryScreen,
                        "host library closed while guest joined");
                // The guest player may not have joined yet. This branch returns without advancing,
                // so seeding is retried on each step until the guest is found.
                if (!guestSeeded) {
                    work = server(() -> {
                        ServerPlayer guest = mc.getSingleplayerServer().getPlayerList()
                                .getPlayerByName("LanGuest");
                        if (guest != null) {
                            seed(guest);
                            guestSeeded = true;
                        }
                    });
                    return;
                }
                if (!exists("guest-ready")) return;
                // Runs only after the guest has written its ready marker. It checks that both
                // players are online and that the guest is not an operator.
                work = server(() -> {
                    IntegratedServer server = mc.getSingleplayerServer();
                    ServerPlayer guest = server.getPlayerList().getPlayerByName("LanGuest");
                    checkServer(server.getPlayerList().getPlayerCount() == 2,
                            "expected two simultaneous players");
                    checkServer(guest != null && !server.getPlayerList().isOp(guest.getGameProfile()),
                            "guest was an operator");
                });
            }
            case 5 -> {
                check(mc.screen instanceof GlyphLibraryScreen,
                        "host library did not remain open at barrier");
                check(read("guest-ready").equals(catalog()),
                        "host/guest authoritative catalogs differ");
                // The host captures its library while the guest is still connected; host-captured
                // releases guest stage 3.
                capture("host-organized-simultaneous");
                write("host-captured", catalog());
            }
            case 6 -> {
                check(mc.screen instanceof GlyphLibraryScreen,
                        "host library closed during guest restart");
                // guest-done is written only by a guest run with the reconnect property set.
                if (!exists("guest-done")) return;
                check(read("guest-done").equals(catalog()), "reconnected guest catalog differs");
                capture("host-organized-after-reconnect");
                LoggerFactory.getLogger(GlyphBrowserLanProbe.class).info(
                        "ANS_BROWSER_LAN_HOST_PASS catalog={} players=2 port={} authentication=offline-fixture",
                        catalog(), PORT);
                mc.stop();
            }
            default -> {
                // Stages after the last case land here and never advance.
                return;
            }
        }
        stage++;
    }

    private static void guest(Minecraft mc) throws Exception {
        // True for the second guest run, which reconnects and checks that Hidden mode was
        // persisted.
        boolean reconnect = Boolean.getBoolean("ans.browserLanProbe.reconnect");
        switch (stage) {
            case 0 -> {
                if (!(title(mc.screen) && exists("host-ready"))) return;
                mc.options.guiScale().set(3);
                mc.getWindow().setWindowed(1280, 720);
                mc.resizeDisplay();
                ServerData data = new ServerData(
                        "ANS Browser LAN", "127.0.0.1:" + PORT, ServerData.Type.OTHER);
                ConnectScreen.startConnecting(new TitleScreen(), mc,
                        ServerAddress.parseString("127.0.0.1:" + PORT), data, false, null);
            }
            case 1 -> {
                if (mc.player == null || mc.level == null || BrowserPlatform.pending()
                        || !mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get())
                        || knowledge().size() < 100) {
                    return;
                }
                // Permission level 2 would mean operator rights, which the host refuses to grant.
                check(!mc.player.hasPermissions(2), "guest unexpectedly has operator authority");
                // A reconnecting guest must find Hidden already loaded from its config; the first
                // run sets it.
                if (reconnect) {
                    check(AnsClientConfig.mode() == DisplayMode.HIDDEN,
                            "Hidden was not reloaded from the guest client config");
                } else {
                    AnsClientConfig.setMode(DisplayMode.HIDDEN);
                }
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                controller = ((ArsGlyphEditorHost) book).browserController();
                forceRefresh();
            }
            case 2 -> {
                check(AnsClientConfig.mode() == DisplayMode.HIDDEN, "guest mode is not Hidden");
                // In Hidden mode there must be no library bookmark, and no imported effect may
                // appear in the palette.
                check(controller.bookmark() == null, "Hidden guest has a library bookmark");
                check(book.unlockedSpells.stream().noneMatch(ImportedIronEffect.class::isInstance),
                        "Hidden guest palette exposed imports");
                check(catalog().equals(read("host-ready")),
                        "guest received a different authoritative catalog");
                // Searching for a name must still leave imported effects out of the displayed
                // glyphs.
                book.searchBar.setValue("Firebolt");
                check(book.displayedGlyphs.stream()
                        .noneMatch(ImportedIronEffect.class::isInstance),
                        "Hidden guest search exposed imports");
                // The reconnect run ends here, and its guest-done marker releases host stage 6.
                if (reconnect) {
                    capture("guest-hidden-reconnected");
                    write("guest-done", catalog());
                    LoggerFactory.getLogger(GlyphBrowserLanProbe.class).info(
                            "ANS_BROWSER_LAN_GUEST_RECONNECT_PASS catalog={} mode={}",
                            catalog(), AnsClientConfig.mode().id());
                    mc.stop();
                    return;
                }
                capture("guest-hidden-simultaneous");
                // The first run's marker lets host stage 4 go on to check two players.
                write("guest-ready", catalog());
            }
            case 3 -> {
                // The editor opened in stage 1 must still be the current screen while the host
                // captures.
                check(mc.screen == book,
                        "guest Hidden editor closed before host captured its library");
                if (!exists("host-captured")) return;
                check(read("host-captured").equals(catalog()), "barrier catalog mismatch");
                LoggerFactory.getLogger(GlyphBrowserLanProbe.class).info(
                        "ANS_BROWSER_LAN_GUEST_PHASE1_PASS catalog={} mode={}",
                        catalog(), AnsClientConfig.mode().id());
                mc.stop();
            }
            default -> {
                return;
            }
        }
        stage++;
    }

    /**
     * Gives the player the projectile method plus each imported effect whose behavior reports
     * available, replacing the known glyphs. It syncs the capability to the client, then puts an
     * archmage spellbook holding a projectile-only spell in the main hand. A null player throws at
     * once.
     */
    private static void seed(ServerPlayer player) {
        if (player == null) throw new IllegalStateException("LAN player missing");
        player.setGameMode(GameType.SURVIVAL);
        ArrayList<AbstractSpellPart> known = new ArrayList<>();
        known.add(MethodProjectile.INSTANCE);
        for (ImportedIronEffect effect : ImportedGlyphRegistration.effects().values()) {
            if (effect.behavior().available()) known.add(effect);
        }
        ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(player);
        cap.setKnownGlyphs(known);
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
        ItemStack book = ItemsRegistry.ARCHMAGE_SPELLBOOK.get().getDefaultInstance();
        new SpellCaster()
                .setSpell(new Spell(MethodProjectile.INSTANCE))
                .saveToStack(book);
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // Pushes the changed main-hand item to the client, so the client can see the held book it
        // waits for.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Joins hash, variant count and generation with pipes; for example hash abc, 12 variants and
     * generation 2 give abc|12|2. Both sides compare this as exact text.
     */
    private static String catalog() {
        GlyphBehaviorSnapshot snapshot = GlyphBehavior.current();
        return snapshot.catalogHash() + "|" + snapshot.variantCount()
                + "|" + snapshot.generation();
    }

    /**
     * Collects the client player's known glyphs as registry-name strings; the set drops
     * duplicates, so the size counts distinct glyphs.
     */
    private static Set<String> knowledge() {
        return CapabilityRegistry.getPlayerDataCap(Minecraft.getInstance().player).getKnownGlyphs()
                .stream().map(AbstractSpellPart::getRegistryName)
                .map(Object::toString).collect(Collectors.toSet());
    }

    private static ServerPlayer serverPlayer(String name) {
        ServerPlayer player = Minecraft.getInstance().getSingleplayerServer().getPlayerList()
                .getPlayerByName(name);
        if (player == null) {
            throw new IllegalStateException("Integrated player " + name + " missing");
        }
        return player;
    }

    /**
     * Runs the action on the integrated server's executor. Only the host calls it, since only the
     * host has a singleplayer server.
     */
    private static CompletableFuture<Void> server(Runnable action) {
        return CompletableFuture.runAsync(action,
                Minecraft.getInstance().getSingleplayerServer());
    }

    /**
     * Ticks the controller 12 times in a row so its state is updated right after the book opens.
     */
    private static void forceRefresh() {
        for (int i = 0; i < 12; i++) controller.tick();
    }

    /**
     * The onboarding screen is matched by simple class name and treated like the title screen.
     */
    private static boolean title(Screen screen) {
        return screen instanceof TitleScreen
                || (screen != null
                && screen.getClass().getSimpleName().equals("AccessibilityOnboardingScreen"));
    }

    /**
     * Both roles need the same directory; a missing or blank property fails the step that touches
     * a marker.
     */
    private static Path sync() {
        String value = System.getProperty("ans.browserLanProbe.syncDir", "");
        if (value.isBlank()) throw new IllegalStateException("Browser LAN syncDir is required");
        return Path.of(value);
    }

    private static boolean exists(String name) {
        return Files.exists(sync().resolve(name));
    }

    private static String read(String name) throws Exception {
        // Strips surrounding whitespace so a trailing newline cannot break catalog equality.
        return Files.readString(sync().resolve(name)).strip();
    }

    /**
     * Creates the directory if needed and overwrites any earlier marker with the same name.
     */
    private static void write(String name, String value) throws Exception {
        Files.createDirectories(sync());
        Files.writeString(sync().resolve(name), value);
    }

    /**
     * Picks the first visible, active Button among the screen's direct children whose label text
     * passes the test. If none matches, it throws with the current stage.
     */
    private static void press(Predicate<String> label) {
        Screen screen = Minecraft.getInstance().screen;
        Button button = screen.children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast)
                .filter(widget -> widget.visible && widget.active
                        && label.test(widget.getMessage().getString()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Missing LAN widget at " + stage + " on " + screen));
        button.onPress();
    }

    /**
     * Saves the main render target as a PNG named after the step under glyph-browser-lan-review in
     * the game directory. try-with-resources closes the native image.
     */
    private static void capture(String name) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Path out = mc.gameDirectory.toPath().resolve("glyph-browser-lan-review");
        Files.createDirectories(out);
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(out.resolve(name + ".png"));
        }
    }

    /**
     * The message carries the role property and the current stage, which tells the two processes'
     * failures apart.
     */
    private static void check(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException("Browser LAN "
                    + System.getProperty("ans.browserLanProbe.role") + " stage " + stage
                    + ": " + message);
        }
    }

    /**
     * Used inside server tasks, so a failure comes back through work.join on the next tick.
     */
    private static void checkServer(boolean value, String message) {
        if (!value) throw new IllegalStateException("Browser LAN server: " + message);
    }
}
