/*
 * Runs a scripted end-to-end client check of the glyph browser as a staged state machine, driven
 * from the client tick and active only when the system property ans.browserSmoke is true. Each
 * tick attempts at most one stage. It waits until no overlay is showing, until fourteen ticks have
 * been counted and until the last server-side task in work has completed. A stage that returns
 * early is retried on a later attempt; one that reaches the end of the switch increments stage.
 * Static fields carry the open book, its controller and the baselines from one stage to the next.
 * Failures surface as IllegalStateException from check, button or the timeout.
 */
package com.selradex.arsnspells.client.glyph;

import com.google.gson.JsonParser;
import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractCaster;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.CreateSpellButton;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.blaze3d.platform.NativeImage;
import com.selradex.arsnspells.ArsNSpells;
import com.selradex.arsnspells.client.screen.ConfigScreenFactory;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.gametest.GlyphBrowserFixture;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphMappings;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.NarratorStatus;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.ScreenNarrationCollector;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

/**
 * Registered only on the client distribution, so tick receives ClientTickEvent.Post and never runs
 * on a dedicated server.
 */
@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class GlyphBrowserSmoke {
    /**
     * Save folder name that stage 1 requires and opens when no server address is given.
     */
    private static final String WORLD = "ANS Browser QA";
    /**
     * Draft name typed into the native name box; later stages use it to prove the draft survived
     * resize and config reload, and stage 12 uses it to detect that the save reached the item.
     */
    private static final String NAME = "Browser draft";

    /**
     * Index into the switch in tick. Stages 0 to 19 are handled; any higher value hits default,
     * which returns without advancing.
     */
    private static int stage;
    /**
     * Ticks counted since the last stage attempt; reset before every attempt, so an early return
     * waits another fourteen ticks.
     */
    private static int ticks;
    /**
     * Total ticks counted while the smoke run is enabled, never reset; it drives the global
     * timeout.
     */
    private static int lifetime;
    /**
     * controller.builds() sampled in stage 5 and compared in stage 6 to prove that redrawing an
     * idle library did not rebuild anything.
     */
    private static int idleBuilds;
    private static GuiSpellBook book;
    private static BrowserController controller;
    private static Set<String> known;
    /**
     * Starts already completed so the first tick is not blocked; join in tick rethrows any failure
     * from the server thread on the client thread.
     */
    private static CompletableFuture<Void> work = CompletableFuture.completedFuture(null);
    /**
     * True when the level-one Firebolt part is disabled; many stages then skip the steps that
     * insert, retier or cast the imported glyph.
     */
    private static boolean absent;
    /**
     * Splits stage 3 into two attempts: the first shows ReplacementSpellBook, the second opens the
     * real book.
     */
    private static boolean replacementChecked;
    /**
     * Splits stage 8 into two attempts: the first closes the library, the second inspects the
     * native book underneath.
     */
    private static boolean flatRendered;
    /**
     * First saved-cast result; casts under the other display modes must equal it.
     */
    private static GlyphBrowserFixture.CastResult referenceCast;
    /**
     * Server mappings captured before the tier override, reinstated in stage 9.
     */
    private static GlyphMappings.Result previousMappings;
    /**
     * Tier pushed for Firebolt III; chosen in stage 8 to differ from the current tier.
     */
    private static int overrideTier;
    private static boolean tierVerified;
    /**
     * Progress of exerciseConfigReload: 0 not started, 1 waiting for flat, 2 waiting for grouped
     * again, 3 done.
     */
    private static int reloadStep;
    /**
     * Generations recorded before the client config edit; both must be unchanged afterwards,
     * showing a client-only reload republished nothing.
     */
    private static int originalServerGeneration;
    private static long originalClientGeneration;
    /**
     * Original client config text, written back to the file after the flat step.
     */
    private static String groupedConfig;
    /**
     * LocalPlayer instance at stage 16; stage 17 waits until mc.player is a different instance.
     */
    private static LocalPlayer beforeRespawn;
    /**
     * Controller from a book opened before respawn or disconnect; later stages require its add to
     * return non-null for the new player or server.
     */
    private static BrowserController beforeReplacement;
    /**
     * Max mana and regen read before display changes; stage 8 requires both unchanged.
     */
    private static int originalMana;
    /**
     * Visible widget count on the library screen, reported only in the metrics log line.
     */
    private static int visibleWidgets;
    private static double regen;
    private static String identity;
    /**
     * Copy of the held book taken before editing; stage 8 requires the live item to still match
     * it, so unsaved draft edits never touch the item.
     */
    private static ItemStack beforeEdit;
    /**
     * Last-modified time of the favorites file, or null when it is missing; compared across an
     * idle stage to prove no write happened.
     */
    private static FileTime idlePreferences;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) throws Exception {
        // Boolean.getBoolean reads a system property, so without -Dans.browserSmoke=true this
        // handler does nothing.
        if (!Boolean.getBoolean("ans.browserSmoke")) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Stops the game from pausing when the window loses focus, so the run continues without a
        // user.
        mc.options.pauseOnLostFocus = false;
        // About 150 seconds at the normal 20 ticks per second. The exception names the stuck stage
        // and screen.
        if (++lifetime > 3_000) {
            throw new IllegalStateException("Browser smoke timeout at " + stage + " on " + mc.screen);
        }
        // The overlay test short-circuits first, so ticks does not count while a loading overlay
        // is up. An unfinished server task also holds the stage.
        if (mc.getOverlay() != null || ++ticks < 14 || !work.isDone()) {
            return;
        }
        // The future is already done here, so join returns at once or rethrows the server task's
        // failure.
        work.join();
        // Reset before the switch, so even a stage that returns early must wait fourteen more
        // ticks.
        ticks = 0;
        // A blank address selects the integrated-server path; otherwise the client joins a
        // dedicated server at that address.
        String address = System.getProperty("ans.browserSmoke.address", "");
        switch (stage) {
            case 0 -> {
                // Starts once the title screen or the first-launch accessibility screen is
                // showing; the latter is matched by simple class name.
                if (!(mc.screen instanceof TitleScreen) && (mc.screen == null || !mc.screen.getClass().getSimpleName().equals("AccessibilityOnboardingScreen"))) {
                    return;
                }
                // Fixes GUI scale 3 at 1280x720 before the first screenshots.
                mc.options.guiScale().set(3);
                mc.getWindow().setWindowed(1280, 720);
                mc.resizeDisplay();
                mc.setScreen(ConfigScreenFactory.createConfigScreen(new TitleScreen()));
                // Opens personal display settings from the mod config screen; stage 1 requires a
                // PersonalDisplayScreen.
                press(s -> s.equals(BrowserController.tr("personal").getString()));
            }
            case 1 -> {
                check(mc.screen instanceof PersonalDisplayScreen, "title-screen personal access");
                // Reset followed by Apply must leave the personal mode at GROUPED, proving that is
                // the default.
                press(s -> s.equals(BrowserController.tr("reset").getString()));
                press(s -> s.equals(BrowserController.tr("apply").getString()));
                check(AnsClientConfig.mode() == DisplayMode.GROUPED, "grouped personal default");
                if (address.isBlank()) {
                    // The integrated path needs a prepared save folder with a level.dat, otherwise
                    // the run fails here.
                    check(Files.exists(mc.gameDirectory.toPath().resolve("saves").resolve(WORLD).resolve("level.dat")), "isolated fixture save required");
                    mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
                } else {
                    ServerData data = new ServerData("Browser QA", address, ServerData.Type.OTHER);
                    ConnectScreen.startConnecting(new TitleScreen(), mc, ServerAddress.parseString(address), data, false, null);
                }
            }
            case 2 -> {
                // Waits for the player and level to exist and for BrowserPlatform to stop
                // reporting pending.
                if (mc.player == null || mc.level == null || BrowserPlatform.pending()) {
                    return;
                }
                // Seeding runs on the integrated server thread against the server-side player
                // found by the client player's UUID. On a dedicated server the client must instead
                // lack permission level 2.
                if (address.isBlank()) work = server(() -> GlyphBrowserFixture.seed(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
                else check(!mc.player.hasPermissions(2), "nonoperator authority");
            }
            case 3 -> {
                // Waits until the Archmage spellbook is held and at least 300 glyphs are known,
                // which the seed is expected to provide.
                if (!mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get()) || knowledge().size() < 300) return;
                absent = !GlyphBrowserFixture.bolt(1).isEnabled();
                if (!replacementChecked) {
                    // A bare subclass of the native book must get no browser controller, yet still
                    // list Firebolt III in its unlocked spells exactly when that part is enabled.
                    ReplacementSpellBook replacement = new ReplacementSpellBook();
                    mc.setScreen(replacement);
                    check(((ArsGlyphEditorHost) (Object) replacement).browserController() == null
                            && replacement.unlockedSpells.contains(GlyphBrowserFixture.bolt(3)) != absent, "replacement editor fallback");
                    replacementChecked = true;
                    return;
                }
                known = knowledge();
                // Opens the real book and keeps the screen and its controller for the rest of the
                // run.
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                controller = ((ArsGlyphEditorHost) book).browserController();
            }
            case 4 -> {
                // The external config reload is exercised only on the integrated path with
                // imported glyphs enabled; it returns false until all its steps are done, keeping
                // stage 4 pending.
                if (!absent && address.isBlank() && !exerciseConfigReload()) return;
                // In grouped mode the native palette must hold no ImportedIronEffect entries.
                check(book.unlockedSpells.stream().noneMatch(ImportedIronEffect.class::isInstance), "grouped native palette");
                book.spellNameBox.setValue(NAME);
                // The native search is set once and the stage returns, so the rest runs on the
                // next attempt with the query already applied.
                if (!"Firebolt".equals(book.searchBar.getValue())) { book.searchBar.setValue("Firebolt"); return; }
                originalMana = ManaUtil.getMaxMana(mc.player);
                regen = ManaUtil.getManaRegen(mc.player);
                identity = ImportedGlyphCatalog.get().hash();
                beforeEdit = mc.player.getMainHandItem().copy();
                GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), 12, 12);
                // A fresh draft must hold only the projectile method before the browser adds
                // anything.
                check(book.spell.equals(List.of(MethodProjectile.INSTANCE)), "native initial draft");
                // The bookmark button's label comes from the controller; stage 5 expects it to
                // open GlyphLibraryScreen.
                press(s -> s.equals(controller.bookmark().getString()));
            }
            case 5 -> {
                check(mc.screen instanceof GlyphLibraryScreen, "bookmark opens real library");
                // The library search box is cleared first, and the stage retries so the counts and
                // screenshot reflect the unfiltered list.
                EditBox search = mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
                if (!search.getValue().isEmpty()) { search.setValue(""); return; }
                visibleWidgets = (int) mc.screen.children().stream().filter(w -> w instanceof AbstractWidget widget && widget.visible).count();
                // Baselines for stage 6, which runs at least fourteen ticks of redraws later.
                idlePreferences = preferenceTime();
                capture("organized");
                idleBuilds = controller.builds();
            }
            case 6 -> {
                check(idleBuilds == controller.builds(), "idle redraw rebuilt knowledge");
                check(Objects.equals(idlePreferences, preferenceTime()), "idle redraw wrote favorites");
                // With the part disabled, only the dormant control is pressed; break still reaches
                // stage++, unlike return.
                if (absent) { press(s -> s.equals(BrowserController.tr("dormant").getString())); break; }
                EditBox query = mc.screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElseThrow();
                // Narrowing the query to Firebolt III leaves a row whose label starts with
                // "Firebolt.".
                query.setValue("Firebolt III");
                Button row = button(s -> s.startsWith("Firebolt."));
                Screen panel = mc.screen;
                // Tab from no focus then Tab again must land on two different elements; a reverse
                // Tab path computed from the second must lead back to the first.
                panel.clearFocus();
                panel.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0);
                GuiEventListener firstFocus = panel.getFocused();
                panel.keyPressed(GLFW.GLFW_KEY_TAB, 0, 0);
                check(firstFocus != null && firstFocus != panel.getFocused(), "Tab navigation");
                ComponentPath reverse = panel.nextFocusPath(new FocusNavigationEvent.TabNavigation(false));
                check(reverse != null, "reverse Tab navigation");
                panel.clearFocus();
                reverse.applyFocus(true);
                check(panel.getFocused() == firstFocus, "reverse Tab target");
                // Row narration must name both the spell and the source mod's display name.
                check(narration(row).contains("Firebolt") && narration(row).contains(BrowserPlatform.sourceName("irons_spellbooks")), "row narration omitted spell");
                panel.setFocused(row);
                // Enter on the focused row opens the level-three view that stage 7 captures.
                panel.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            }
            case 7 -> {
                if (absent) {
                    capture("dormant");
                } else {
                    capture("level-three");
                    // The Add button's label and narration both carry the localized add text for
                    // Firebolt III.
                    Button add = button(s -> s.equals(BrowserController.tr("add", "Firebolt III").getString()));
                    check(narration(add).contains(BrowserController.tr("add", "Firebolt III").getString()), "selected Add narration");
                    // Only when a narrator is active is the narrator mode set to SYSTEM and the
                    // Add narration spoken aloud.
                    if (mc.getNarrator().isActive()) { mc.options.narrator().set(NarratorStatus.SYSTEM); mc.getNarrator().sayNow(narration(add)); }
                    mc.screen.setFocused(add);
                    // Space on the focused Add button must append Firebolt III after the
                    // projectile in the book's draft, while the saved item still holds a single
                    // glyph.
                    mc.screen.keyPressed(GLFW.GLFW_KEY_SPACE, 0, 0);
                    check(book.spell.equals(List.of(MethodProjectile.INSTANCE, GlyphBrowserFixture.bolt(3))), "exact backing list insertion");
                    check(SpellCasterRegistry.from(mc.player.getMainHandItem()).getSpell().unsafeList().size() == 1, "Add saved prematurely");
                    // Escape is sent before the settings button is looked up on whatever screen is
                    // then current.
                    mc.screen.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0);
                }
                press(s -> s.equals(BrowserController.tr("settings").getString()));
                // Toggles the imported glyphs option, then switches to scale 4 at 1920x1080 before
                // Apply, so stage 8 can check the draft after a resize.
                press(s -> s.startsWith("Imported Iron's glyphs"));
                mc.options.guiScale().set(4);
                mc.getWindow().setWindowed(1920, 1080);
                mc.resizeDisplay();
                press(s -> s.equals(BrowserController.tr("apply").getString()));
            }
            case 8 -> {
                // First attempt only: settings must come back to the library, which is then closed
                // through onClose.
                if (!flatRendered) {
                    check(mc.screen instanceof GlyphLibraryScreen, "settings returned to original panel");
                    // Closing the library must return to the native book rather than replace it.
                    mc.screen.onClose();
                    flatRendered = true;
                    return;
                }
                // The same book instance must still be showing with the draft name and native
                // search intact.
                check(mc.screen == book && NAME.equals(book.spellNameBox.getValue()), "lost named draft on resize");
                check("Firebolt".equals(book.searchBar.getValue()), "lost native search");
                // In flat mode Firebolt III must be among the displayed glyphs exactly when the
                // part is enabled.
                check(book.displayedGlyphs.contains(GlyphBrowserFixture.bolt(3)) != absent, "flat candidate visibility");
                // Display changes must leave the item, max mana, regen and catalog hash exactly as
                // recorded in stage 4.
                check(ItemStack.matches(beforeEdit, mc.player.getMainHandItem()), "pre-save item changed");
                check(originalMana == ManaUtil.getMaxMana(mc.player) && regen == ManaUtil.getManaRegen(mc.player), "local display changed mana");
                check(identity.equals(ImportedGlyphCatalog.get().hash()), "local display changed identity digest");
                capture("individual-levels");
                if (!absent && address.isBlank()) {
                    var exact = controller.model().variant(GlyphBrowserFixture.bolt(3).getRegistryName().toString());
                    // Picks a tier that always differs from the current one: current 3 gives 1,
                    // any other tier such as 2 gives 3.
                    overrideTier = exact.tier() == 3 ? 1 : 3;
                    work = server(() -> {
                        previousMappings = GlyphBehavior.mappings();
                        // Mapping document for level 3 of Firebolt carrying only the new ars_tier.
                        String data = """
                            {"schema_version":2,"spell":"irons_spellbooks:firebolt","levels":{"3":{"ars_tier":%d}}}
                            """.formatted(overrideTier);
                        var source = new GlyphMappings.Source(ResourceLocation.parse("ans_probe:live_tier"), "browser fixture", 0,
                                JsonParser.parseString(data));
                        GlyphMappings.Result mappings = GlyphMappings.parse(List.of(source), ImportedGlyphCatalog.get());
                        // This check runs on the server thread, so a failure reaches the client
                        // through work.join().
                        check(mappings.valid(), "invalid test mapping " + mappings.errors());
                        // Accepting the mappings and then calling onConfigChanged publishes the
                        // override to the client model.
                        GlyphBehavior.acceptMappings(mappings);
                        GlyphBehavior.onConfigChanged();
                    });
                }
            }
            case 9 -> {
                if (!absent && address.isBlank()) {
                    if (!tierVerified) {
                        String id = GlyphBrowserFixture.bolt(3).getRegistryName().toString();
                        // Retries until the client model reports the overridden tier.
                        if (controller.model().variant(id).tier() != overrideTier) return;
                        // Flat rows built with a final argument of 1 must include the Firebolt III
                        // choice exactly when the override is tier 1; the draft entry at index 1
                        // must be unchanged.
                        boolean fitsNovice = controller.model().rows(
                                DisplayMode.FLAT, false, BrowserModel.Filters.DEFAULT, Set.of(), 1)
                                .stream().flatMap(row -> row.choices().stream()).anyMatch(choice -> choice.partId().equals(id));
                        check(fitsNovice == (overrideTier == 1) && book.spell.get(1) == GlyphBrowserFixture.bolt(3),
                                "published tier override did not update filter and retain draft");
                        LoggerFactory.getLogger(GlyphBrowserSmoke.class).info(
                            "ANS_BROWSER_TIER_UPDATED tier={} fits_novice={}", overrideTier, fitsNovice);
                        tierVerified = true;
                        // Restores the earlier mappings and disables imported glyphs, then
                        // returns; later attempts wait for the part to become disabled.
                        work = server(() -> {
                            GlyphBehavior.acceptMappings(previousMappings);
                            AnsConfig.ENABLE_IRON_GLYPHS.set(false);
                            GlyphBehavior.onConfigChanged();
                        });
                        return;
                    }
                    if (GlyphBrowserFixture.bolt(3).isEnabled()) return;
                    // After the live disable, add must return non-null and the draft must stay at
                    // two entries.
                    check(controller.add(GlyphBrowserFixture.bolt(3).getRegistryName().toString()) != null && book.spell.size() == 2, "stale Add accepted after live disable");
                }
                // Opens the library, toggles the imported glyphs option back and applies, which
                // stage 10 expects to hide the browser controls.
                press(s -> s.equals(controller.bookmark().getString()));
                press(s -> s.equals(BrowserController.tr("settings").getString()));
                press(s -> s.startsWith("Imported Iron's glyphs"));
                press(s -> s.equals(BrowserController.tr("apply").getString()));
            }
            case 10 -> {
                // A null bookmark means the controller hides its controls.
                check(mc.screen == book && controller.bookmark() == null, "hidden controls");
                // Focus must be left on a visible, active native widget after the panel hides.
                check(book.getFocused() instanceof AbstractWidget focused && focused.visible && focused.active, "hidden panel left no usable native focus");
                check(book.unlockedSpells.stream().noneMatch(ImportedIronEffect.class::isInstance), "hidden palette");
                // Changing the display must leave known glyphs and the draft name untouched.
                check(known.equals(knowledge()) && NAME.equals(book.spellNameBox.getValue()), "display edit changed knowledge/draft");
                if (!absent) {
                    check(book.spell.equals(List.of(MethodProjectile.INSTANCE, GlyphBrowserFixture.bolt(3))), "hidden draft changed");
                    if (address.isBlank()) {
                        List<Component> warning = new ArrayList<>();
                        ((CraftingButton) book.craftingCells.get(1)).getTooltip(warning);
                        String reason = BrowserPlatform.variant(GlyphBrowserFixture.bolt(3)).reason();
                        check(reason != null && warning.stream().anyMatch(line -> line.getString().contains(reason)), "dormant chip warning");
                    }
                }
                capture("hidden");
                // Re-enables imported glyphs on the server so the draft can be saved in stage 11.
                if (!absent && address.isBlank()) work = server(() -> { AnsConfig.ENABLE_IRON_GLYPHS.set(true); GlyphBehavior.onConfigChanged(); });
            }
            case 11 -> {
                // Waits until the part is enabled again before saving.
                if (!absent && !GlyphBrowserFixture.bolt(3).isEnabled()) return;
                // Saves through the native create button, as a player would.
                book.children().stream().filter(CreateSpellButton.class::isInstance).map(CreateSpellButton.class::cast).findFirst().orElseThrow().onPress();
            }
            case 12 -> {
                AbstractCaster<? extends AbstractCaster<?>> caster = SpellCasterRegistry.from(mc.player.getMainHandItem());
                // Retries until the saved name appears on the held caster.
                if (!NAME.equals(caster.getSpellName())) return;
                if (!absent) check(caster.getSpell().unsafeList().equals(List.of(MethodProjectile.INSTANCE, GlyphBrowserFixture.bolt(3))), "saved concrete IDs");
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                GuiSpellBook reopened = (GuiSpellBook) mc.screen;
                // Reopening the book must load exactly the saved glyph list, and the native base64
                // clipboard export must decode back to the same list.
                check(reopened.spell.equals(caster.getSpell().unsafeList()), "native reopen round-trip");
                reopened.onCopyOrExport(null);
                Spell exported = Spell.fromBinaryBase64(mc.keyboardHandler.getClipboard());
                check(exported.unsafeList().equals(reopened.spell), "native clipboard export changed glyph IDs");
                // The Glyph Press viewer check runs only when JEI is loaded, and requires a JEI
                // screen to open.
                if (!absent && ModList.get().isLoaded("jei")) {
                    GlyphPressRecipes.openViewer();
                    check(mc.screen != null && mc.screen.getClass().getName().startsWith("mezz.jei."),
                        "live Glyph Press viewer did not open after browser and behavior updates");
                }
                if (!absent && address.isBlank()) {
                    mc.setScreen(null);
                    // Closes the screen and equips the cast fixture on the server before the
                    // casting stages.
                    work = server(() -> GlyphBrowserFixture.equipCastFixture(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())));
                }
            }
            case 13, 14, 15 -> {
                if (!absent && address.isBlank()) {
                    // Stages 13, 14 and 15 select DisplayMode.values() at indices 0, 1 and 2,
                    // setting each mode locally before one server-side cast.
                    DisplayMode mode = DisplayMode.values()[stage - 13];
                    AnsClientConfig.setMode(mode);
                    check(AnsClientConfig.mode() == mode, "local mode before cast");
                    work = server(() -> {
                        GlyphBrowserFixture.CastResult result = GlyphBrowserFixture.castSavedBook(
                            mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                        // Each cast must spend mana, restore exactly 2 health and start the native
                        // cooldown, and must equal the first result, so the display mode cannot
                        // change casting.
                        check(result.paid() > 0 && result.healthRestored() == 2
                            && result.nativeCooldown(), "saved Heal did not pay, heal and cool down: " + result);
                        check(referenceCast == null || referenceCast.equals(result), "display mode changed cast result: " + result);
                        referenceCast = result;
                        LoggerFactory.getLogger(GlyphBrowserSmoke.class).info(
                            "ANS_BROWSER_SAVED_CAST mode={} {}", mode.id(), result);
                    });
                }
            }
            case 16 -> {
                // A non-blank upgradePeer selects the respawn and second-server path; otherwise
                // the run ends here.
                if (!System.getProperty("ans.browserSmoke.upgradePeer", "").isBlank()) {
                    AnsClientConfig.setMode(DisplayMode.GROUPED);
                    // Records the current player and editor, checks the saved favorite, then logs
                    // a marker; stage 17 waits for a different player instance.
                    beforeRespawn = mc.player;
                    beforeReplacement = openCurrentBook(mc);
                    verifyRestoredFavorite(beforeReplacement);
                    ArsNSpells.LOGGER.info("ANS_BROWSER_UPGRADE_READY_FOR_RESPAWN known={}", known.size());
                    break;
                }
                finish(mc, address);
            }
            case 17 -> {
                // Waits for a new player object holding the book, with nothing pending and the
                // same known glyphs.
                if (mc.player == null || mc.player == beforeRespawn || BrowserPlatform.pending() || !mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get()) || !known.equals(knowledge())) return;
                String part = GlyphBrowserFixture.bolt(3).getRegistryName().toString();
                // The editor opened before respawn must return non-null from add for the
                // replacement player, and a fresh editor must still show the favorite.
                check(beforeReplacement.add(part) != null, "pre-respawn editor accepted an Add for the replacement player");
                beforeReplacement = openCurrentBook(mc);
                verifyRestoredFavorite(beforeReplacement);
                ArsNSpells.LOGGER.info("ANS_BROWSER_RESPAWN_PASS known={}", known.size());
                // Disconnects both level and client, returning to the title screen.
                mc.level.disconnect();
                mc.disconnect(new TitleScreen());
            }
            case 18 -> {
                // After disconnect there must be no player and BrowserPlatform must be pending
                // again.
                check(mc.player == null && BrowserPlatform.pending(), "client retained accepted facts after disconnect");
                String peer = System.getProperty("ans.browserSmoke.upgradePeer");
                ServerData data = new ServerData("Second browser world", peer, ServerData.Type.OTHER);
                ConnectScreen.startConnecting(new TitleScreen(), mc, ServerAddress.parseString(peer), data, false, null);
            }
            case 19 -> {
                if (mc.player == null || BrowserPlatform.pending() || !mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get())) return;
                // On the second server, glyphs must be disabled and no imported knowledge present.
                // The old editor's add must return non-null. The favorite id stays in preferences
                // while the favorites view shows no rows.
                check(!GlyphBehavior.current().settings().glyphsEnabled(), "previous server's availability leaked into a fresh world");
                check(knowledge().stream().noneMatch(id -> id.startsWith("ars_n_spells:iron/")), "previous player's knowledge leaked into a fresh world");
                check(beforeReplacement.add(GlyphBrowserFixture.bolt(3).getRegistryName().toString()) != null, "old server editor accepted Add");
                BrowserController fresh = openCurrentBook(mc);
                check(fresh.preferences().ids().contains("irons_spellbooks:firebolt") && favoriteRows(fresh).isEmpty(), "fresh world favorite eligibility");
                ArsNSpells.LOGGER.info("ANS_BROWSER_SECOND_SERVER_PASS known={} imported=0 eligible_favorites=0", knowledge().size());
                finish(mc, address);
            }
            // Stages past 19 do nothing; return skips stage++.
            default -> { return; }
        }
        // Reached by stages that fall through or break; early returns skip it and the stage is
        // retried.
        stage++;
    }

    /**
     * Closes any screen, opens the native book for the main hand and ticks its controller once
     * before returning it. The cast assumes the opened screen is an ArsGlyphEditorHost with a
     * controller.
     */
    private static BrowserController openCurrentBook(Minecraft mc) {
        mc.setScreen(null);
        GuiSpellBook.open(InteractionHand.MAIN_HAND);
        BrowserController editor = ((ArsGlyphEditorHost) mc.screen).browserController();
        editor.tick();
        return editor;
    }

    /**
     * Rows from the favorites view with empty text filters and the flag off.
     */
    private static List<BrowserModel.Row> favoriteRows(BrowserController editor) {
        return editor.rows(new BrowserModel.Filters(BrowserModel.View.FAVORITES, "", "", "", false));
    }

    /**
     * Requires a level-3 choice whose part id is in the known snapshot, inside the row for
     * Firebolt's spell id.
     */
    private static void verifyRestoredFavorite(BrowserController editor) {
        check(favoriteRows(editor).stream().filter(r -> r.spell().spellId().equals("irons_spellbooks:firebolt"))
                .flatMap(r -> r.choices().stream())
                .anyMatch(choice -> choice.level() == 3 && known.contains(choice.partId())), "restored Firebolt III not present under the saved favorite");
    }

    /**
     * Logs three summary lines and stops the client. idle_rebuilds and idle_favorites_writes are
     * written as fixed zeros, relying on the stage 6 checks having passed.
     */
    private static void finish(Minecraft mc, String address) {
        LoggerFactory.getLogger(GlyphBrowserSmoke.class).info(
            "ANS_BROWSER_CLIENT_PASS absent={} known={} builds={} server={}", absent,
            known.size(), controller.builds(), address.isBlank() ? "integrated" : "dedicated");
        LoggerFactory.getLogger(GlyphBrowserSmoke.class).info(
            "ANS_BROWSER_METRICS registered={} known={} widgets={} idle_rebuilds=0 idle_favorites_writes=0 mana={} regen={} identity={}",
            ImportedGlyphRegistration.effects().size(), known.size(), visibleWidgets, originalMana, regen, identity);
        LoggerFactory.getLogger(GlyphBrowserSmoke.class).info(
            "ANS_BROWSER_INPUT activated={} narrator_available={}", absent ? "dormant" : "tab,reverse-tab,enter,space,escape", mc.getNarrator().isActive());
        mc.stop();
    }

    /**
     * Exercises an external edit of the client config while the book is open, one step per call,
     * returning true only once finished. Step 0 records generations and the grouped text and
     * writes a flat copy. Step 1 waits for FLAT mode with Firebolt III in the palette, then
     * restores the text. Step 2 waits for GROUPED with it gone.
     */
    private static boolean exerciseConfigReload() throws IOException {
        if (reloadStep == 3) return true;
        Path path = FMLPaths.CONFIGDIR.get().resolve("ars_n_spells-client.toml");
        if (reloadStep == 0) {
            originalClientGeneration = BrowserPlatform.generation();
            originalServerGeneration = GlyphBehavior.serverSnapshot().generation();
            groupedConfig = Files.readString(path);
            // Only the quoted value "grouped" is replaced; if the text does not change, the file
            // did not hold that value and the check fails.
            String flatConfig = groupedConfig.replace("\"grouped\"", "\"flat\"");
            check(!groupedConfig.equals(flatConfig), "grouped config file before reload");
            book.spellNameBox.setValue(NAME);
            Files.writeString(path, flatConfig);
            reloadStep++;
            return false;
        }
        boolean waitingForFlat = reloadStep == 1;
        DisplayMode expected = waitingForFlat ? DisplayMode.FLAT : DisplayMode.GROUPED;
        // The expected palette state flips with the mode: Firebolt III listed in flat, absent in
        // grouped.
        if (AnsClientConfig.mode() == expected
            && book.unlockedSpells.contains(GlyphBrowserFixture.bolt(3)) == waitingForFlat) {
            // During each step the open book, its name and its projectile-only draft must survive,
            // and neither generation may change.
            check(Minecraft.getInstance().screen == book && NAME.equals(book.spellNameBox.getValue())
                && book.spell.equals(List.of(MethodProjectile.INSTANCE)), "open draft during external config reload");
            check(BrowserPlatform.generation() == originalClientGeneration
                && GlyphBehavior.serverSnapshot().generation() == originalServerGeneration,
                "client reload republished server behavior");
            reloadStep++;
            if (waitingForFlat) { Files.writeString(path, groupedConfig); return false; }
            ArsNSpells.LOGGER.info("ANS_BROWSER_EXTERNAL_CONFIG_RELOAD grouped-flat-grouped generation={}",
                originalServerGeneration);
            return true;
        }
        return false;
    }

    /**
     * Plain subclass of the native book, used in stage 3 to check that such a subclass gets no
     * browser controller.
     */
    private static final class ReplacementSpellBook extends GuiSpellBook {
        ReplacementSpellBook() { super(InteractionHand.MAIN_HAND); }
    }

    /**
     * Returns null when the favorites file does not exist, which Objects.equals treats as equal to
     * another null.
     */
    private static FileTime preferenceTime() throws IOException {
        var path = BrowserPlatform.favoritesPath();
        return Files.exists(path) ? Files.getLastModifiedTime(path) : null;
    }

    /**
     * Runs the action on the integrated server's executor. Every call site requires a blank
     * address, because getSingleplayerServer has no server on the dedicated path.
     */
    private static CompletableFuture<Void> server(Runnable action) {
        return CompletableFuture.runAsync(action, Minecraft.getInstance().getSingleplayerServer());
    }

    /**
     * Client-side known glyphs from the player capability, as a set of registry-name strings.
     */
    private static Set<String> knowledge() {
        return CapabilityRegistry.getPlayerDataCap(Minecraft.getInstance().player).getKnownGlyphs()
            .stream().map(part -> part.getRegistryName().toString()).collect(Collectors.toSet());
    }

    /**
     * Collects the narration text one widget would produce, without needing the narrator enabled.
     */
    private static String narration(Button widget) {
        var collector = new ScreenNarrationCollector();
        collector.update(widget::updateNarration);
        return collector.collectNarrationText(true);
    }

    /**
     * Looks up and presses in one call, so a missing button fails immediately.
     */
    private static void press(Predicate<String> label) {
        button(label).onPress();
    }

    /**
     * Takes the first visible, active button whose label string matches; the failure message lists
     * every button label on the screen to aid diagnosis.
     */
    private static Button button(Predicate<String> label) {
        var screen = Minecraft.getInstance().screen;
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
            .filter(w -> w.visible && w.active && label.test(w.getMessage().getString())).findFirst()
            .orElseThrow(() -> new IllegalStateException("Missing widget at " + stage + " on " + screen
                + ": " + screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .map(w -> w.getMessage().getString()).toList()));
    }

    /**
     * All assertion failures carry the current stage number.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Browser stage " + stage + ": " + message);
    }

    /**
     * Writes a PNG of the main render target under glyph-browser-review in the game directory;
     * try-with-resources frees the native image afterwards.
     */
    private static void capture(String name) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Path out = mc.gameDirectory.toPath().resolve("glyph-browser-review");
        Files.createDirectories(out);
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(out.resolve(name + ".png"));
        }
    }
}
