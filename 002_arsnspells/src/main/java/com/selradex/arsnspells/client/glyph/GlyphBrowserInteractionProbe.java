/*
 * Drives a scripted, client-side walk through the glyph browser whenever the
 * ans.browserInteractionProbe system property is true. Each client tick feeds a state machine.
 * After a twelve-tick gap, and once any pending integrated-server task has finished, it runs one
 * stage: opening a fixture world, seeding spellbooks on the server, opening editor and acquisition
 * screens, pressing buttons by label, asserting results and saving screenshots. Static fields
 * carry the open book, its controller, the server future and recorded values from one stage to the
 * next. Any failed assertion, missing widget or timeout throws IllegalStateException naming the
 * stage, and the last stage stops the client.
 */
package com.selradex.arsnspells.client.glyph;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.hollingsworth.arsnouveau.setup.registry.RecipeRegistry;
import com.mojang.blaze3d.platform.NativeImage;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.GlyphBehaviorSnapshot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.GameType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Registered only on the client distribution, so the static tick handler never runs on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class GlyphBrowserInteractionProbe {
    /**
     * Save folder name; stage 0 requires saves/<WORLD>/level.dat to exist before opening it.
     */
    private static final String WORLD = "ANS Browser QA";
    /**
     * Both recipe IDs must be loaded (stage 1) and listed in flat acquisition (stage 17);
     * RECIPE_FOUR is the one the firebolt level 4 choice must select in stage 16.
     */
    private static final ResourceLocation RECIPE_TWO = ResourceLocation.parse("ans_probe:firebolt_custom_a");
    private static final ResourceLocation RECIPE_FOUR = ResourceLocation.parse("ans_probe:firebolt_custom_b");
    /**
     * Index into the switch in tick; it advances only when a case finishes without returning
     * early, so a waiting case is retried after the next gap.
     */
    private static int stage;
    /**
     * Ticks since the last stage attempt; it reaches 12 on the twelfth tick without an overlay and
     * is reset before every attempt, even one that returns early.
     */
    private static int ticks;
    /**
     * Counts every tick while the property is set, overlays included; past 4200 ticks (210 seconds
     * at 20 ticks per second) the run throws.
     */
    private static int lifetime;
    /**
     * Reassigned each time a stage opens GuiSpellBook (stages 2, 10, 11 and 19), together with
     * controller.
     */
    private static GuiSpellBook book;
    private static BrowserController controller;
    /**
     * Starts completed so the first stages are not blocked; stages that schedule server work
     * replace it and tick waits on it.
     */
    private static CompletableFuture<Void> work = CompletableFuture.completedFuture(null);
    /**
     * Authoritative behavior snapshot saved in stage 3 so it can be fed back after the client copy
     * is cleared.
     */
    private static GlyphBehaviorSnapshot accepted;
    /**
     * Favorite ID created in stage 8, checked in stage 9 and toggled back off in stage 21.
     */
    private static String favorite;

    private GlyphBrowserInteractionProbe() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) throws Exception {
        // Boolean.getBoolean is true only when the system property equals "true" ignoring case;
        // otherwise the handler does nothing and no counter moves.
        if (!Boolean.getBoolean("ans.browserInteractionProbe")) return;
        Minecraft mc = Minecraft.getInstance();
        // Keeps the game from opening the pause screen on focus loss, which would replace
        // mc.screen while the stages inspect it.
        mc.options.pauseOnLostFocus = false;
        if (++lifetime > 4200) {
            throw new IllegalStateException("Browser interaction timeout at " + stage + " on " + mc.screen);
        }
        // Short-circuit order matters: ticks is only incremented when no loading overlay is shown,
        // and work is only polled after the gap has elapsed.
        if (mc.getOverlay() != null || ++ticks < 12 || !work.isDone()) return;
        // Rethrows any exception from the server task, wrapped in CompletionException, so a failed
        // seed stops the run here.
        work.join();
        ticks = 0;
        switch (stage) {
            case 0 -> {
                // Stage 0 waits for either the title screen or the accessibility onboarding
                // screen, matched by simple class name, before changing display settings.
                if (!(mc.screen instanceof TitleScreen)
                        && !(mc.screen != null
                        && mc.screen.getClass().getSimpleName().equals("AccessibilityOnboardingScreen"))) return;
                // GUI scale 3 at a 1280x720 window fixes the layout that button positions,
                // pagination and screenshots depend on.
                mc.options.guiScale().set(3);
                mc.getWindow().setWindowed(1280, 720);
                mc.resizeDisplay();
                check(Files.exists(mc.gameDirectory.toPath().resolve("saves").resolve(WORLD).resolve("level.dat")),
                        "isolated fixture save required");
                mc.createWorldOpenFlows().openWorld(WORLD, () -> mc.setScreen(new TitleScreen()));
            }
            case 1 -> {
                // Stage 1 waits until the world is joined and BrowserPlatform reports nothing
                // pending, then requires the datapack recipes and an empty favorites file.
                if (mc.player == null || mc.level == null || BrowserPlatform.pending()) return;
                check(recipeIds().containsAll(Set.of(RECIPE_TWO, RECIPE_FOUR)),
                        "staged datapack glyph recipes did not load");
                check(new GlyphFavorites(BrowserPlatform.favoritesPath()).ids().isEmpty(),
                        "Use a fresh QA profile with empty favorites");
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                // Seeds an archmage book with a Projectile-form spell on the server thread; stage
                // 2 polls the client for the result.
                work = server(() -> seedBook(serverPlayer(), ItemsRegistry.ARCHMAGE_SPELLBOOK.get(), false));
            }
            case 2 -> {
                // Waits until both the held item and the synced knowledge (at least 100 glyph IDs)
                // have reached the client.
                if (!mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get())
                        || knowledge().size() < 100) return;
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                // The editor screen is expected to implement ArsGlyphEditorHost; the cast throws
                // if it does not.
                controller = ((ArsGlyphEditorHost) book).browserController();
                forceRefresh();
                check(book.unlockedSpells.stream().noneMatch(ImportedIronEffect.class::isInstance),
                        "grouped palette leaked imports");
            }
            case 3 -> {
                // Stage 3 clears the client behavior copy and expects the controller to go
                // pending, exposing no imported glyphs. Restoring the saved snapshot must clear
                // the pending state.
                accepted = GlyphBehavior.current();
                check(accepted.generation() > 0, "authoritative generation missing");
                GlyphBehavior.clearClient();
                forceRefresh();
                check(controller.pending(), "controller did not enter pending state");
                check(book.unlockedSpells.stream().noneMatch(ImportedIronEffect.class::isInstance),
                        "pending palette exposed imports");
                GlyphBehavior.receiveClient(accepted);
                forceRefresh();
                check(!controller.pending(), "controller did not recover accepted state");
            }
            case 4 -> {
                // Firebolt level 7 is left out by seedBook, so it must be absent from the model
                // until this server task adds it and syncs the capability.
                ImportedIronEffect added = effect("firebolt", 7);
                check(controller.model().variant(id(added)) == null,
                        "knowledge fixture already contained refresh target");
                work = server(() -> {
                    ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(serverPlayer());
                    ArrayList<AbstractSpellPart> next = new ArrayList<>(cap.getKnownGlyphs());
                    next.add(added);
                    cap.setKnownGlyphs(next);
                    CapabilityRegistry.EventHandler.syncPlayerCap(serverPlayer());
                });
            }
            case 5 -> {
                forceRefresh();
                // Polls across gaps until the synced glyph shows up in the controller model, then
                // checks that the raw client knowledge contains it too.
                if (controller.model().variant(id(effect("firebolt", 7))) == null) return;
                check(knowledge().contains(id(effect("firebolt", 7))),
                        "synced knowledge did not reach client");
                AnsClientConfig.setMode(DisplayMode.FLAT);
                forceRefresh();
                book.searchBar.setValue("");
            }
            case 6 -> {
                // Stage 6 needs FLAT mode to spread the palette over more than one page. After
                // advancing to page 1, the search text set here is checked in stage 7.
                check(book.getNumPages() > 1, "flat native palette did not paginate");
                book.onPageIncrease(book.nextButton);
                check(book.page == 1, "native next page did not advance");
                capture("native-page-two");
                book.searchBar.setValue("Firebolt");
            }
            case 7 -> {
                // Typing into search must send the view back to page 0 and show only imported
                // glyphs whose names contain Firebolt.
                check(book.page == 0, "native search did not reset page");
                check(!book.displayedGlyphs.isEmpty()
                                && book.displayedGlyphs.stream().allMatch(ImportedIronEffect.class::isInstance),
                        "native search returned a non-imported glyph");
                check(book.displayedGlyphs.stream().allMatch(part -> part.getLocaleName().contains("Firebolt")),
                        "native search returned another imported spell");
                capture("native-search");
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                forceRefresh();
                // Back in GROUPED mode, pressing the controller's bookmark button is expected to
                // open GlyphLibraryScreen, which stage 8 checks.
                press(s -> s.equals(controller.bookmark().getString()));
            }
            case 8 -> {
                check(mc.screen instanceof GlyphLibraryScreen, "grouped bookmark did not open library");
                check(controller.preferences().ids().isEmpty(), "interaction fixture favorites were not clean");
                // Pressing the empty star must add exactly one preference; its ID is read back and
                // then the favorites filter is pressed.
                press(s -> "☆".equals(s));
                favorite = controller.preferences().ids().stream().findFirst().orElseThrow();
                press(s -> s.equals(BrowserController.tr("favorites").getString()));
            }
            case 9 -> {
                // The favorites view must show a visible filled star, and preferences must hold
                // only the recorded ID.
                check(mc.screen.children().stream()
                                .filter(Button.class::isInstance).map(Button.class::cast)
                                .anyMatch(button -> button.visible
                                        && button.getMessage().getString().equals("★")),
                        "favorite row missing");
                check(controller.preferences().ids().equals(Set.of(favorite)),
                        "favorite persisted under the wrong original spell ID");
                capture("favorite");
                mc.screen.onClose();
                check(mc.screen == book, "favorite close did not return to editor");
                ImportedIronEffect cleanse = effect("cleanse", 1);
                // The held spell uses Projectile form, so Cleanse level 1 must be rejected with
                // the self_only message built from its spell name.
                Component wrongForm = controller.error(id(cleanse));
                check(wrongForm != null && wrongForm.getString().equals(Component.translatable(
                        "ars_n_spells.glyph.validation.self_only",
                        cleanse.spellName()).getString()), "wrong-form rejection was not contextual");
                // Reseeds with a novice book using Self form, so the next rejection for Cleanse
                // can only come from tier.
                work = server(() -> seedBook(serverPlayer(), ItemsRegistry.NOVICE_SPELLBOOK.get(), true));
            }
            case 10 -> {
                if (!mc.player.getMainHandItem().is(ItemsRegistry.NOVICE_SPELLBOOK.get())) return;
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                controller = ((ArsGlyphEditorHost) book).browserController();
                forceRefresh();
                // With the form matching, the novice book must reject Cleanse level 1 with the
                // requires_tier message for tier 3.
                Component tier = controller.error(id(effect("cleanse", 1)));
                check(tier != null && tier.getString().equals(
                        BrowserController.tr("requires_tier", 3).getString()),
                        "tier rejection missing");
                capture("tier-rejection");
                work = server(() -> seedBook(serverPlayer(), ItemsRegistry.ARCHMAGE_SPELLBOOK.get(), false));
            }
            case 11 -> {
                if (!mc.player.getMainHandItem().is(ItemsRegistry.ARCHMAGE_SPELLBOOK.get())) return;
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                controller = ((ArsGlyphEditorHost) book).browserController();
                forceRefresh();
                // prepareSparseWindow leaves slot 10 empty and Firebolt level 4 in slot 11, so
                // adding Firebolt level 5 must be refused with a message containing "4".
                prepareSparseWindow();
                ImportedIronEffect candidate = effect("firebolt", 5);
                Component limit = controller.error(id(candidate));
                check(limit != null && limit.getString().contains("4"),
                        "following-glyph limit rejection missing");
                capture("sparse-limit-rejection");
                // Clearing slot 11 and rebuilding removes the blocker; adding Firebolt 5 must then
                // succeed into empty slot 10, both in the backing list and in the native crafting
                // cell.
                book.spell.set(11, null);
                rebuildBook();
                book.updateWindowOffset(5);
                forceRefresh();
                check(controller.add(id(candidate)) == null, "valid bonus-window insertion was rejected");
                check(book.spell.get(10) == candidate, "backing list insertion missed sparse slot 10");
                check(book.craftingCells.stream().anyMatch(cell -> cell.slotNum == 10
                                && cell.getAbstractSpellPart() == candidate),
                        "native CraftingButton was not updated");
            }
            case 12 -> {
                while (book.spell.size() < 15) book.spell.add(EffectHarm.INSTANCE);
                for (int i = 11; i < 15; i++) book.spell.set(i, EffectHarm.INSTANCE);
                rebuildBook();
                book.updateWindowOffset(5);
                forceRefresh();
                Component full = controller.error(id(effect("firebolt", 6)));
                check(full != null && full.getString().equals(
                        BrowserController.tr("no_visible_slot").getString()),
                        "full bonus window was insertable");
                capture("bonus-window-full");
                // Opens the native acquisition screen directly at BlockPos.ZERO instead of through
                // a block.
                mc.setScreen(new GlyphUnlockMenu(BlockPos.ZERO));
            }
            case 13 -> {
                GlyphUnlockMenu acquire = (GlyphUnlockMenu) mc.screen;
                // In GROUPED mode the native recipe list must hold no imported glyph recipe; the
                // acquisition bookmark then opens the grouped section.
                check(acquire.allParts.stream().noneMatch(holder -> holder.value().getSpellPart()
                                instanceof ImportedIronEffect),
                        "grouped acquisition leaked imported recipes into the wall");
                press(s -> s.equals(BrowserController.tr("acquisition.bookmark").getString()));
            }
            case 14 -> {
                check(mc.screen instanceof GlyphAcquisitionScreen, "grouped acquisition section did not open");
                // Presses the first visible, active button whose label starts with "Firebolt · ",
                // the grouped entry for that spell.
                press(s -> s.startsWith("Firebolt · "));
            }
            // Chooses the recipe variant labelled with Firebolt level 4's locale name; stage 16
            // expects this to land on RECIPE_FOUR.
            case 15 -> press(s -> s.equals(Component.translatable(
                    "ars_n_spells.browser.acquisition.choose",
                    effect("firebolt", 4).getLocaleName()).getString()));
            case 16 -> {
                check(mc.screen instanceof GlyphUnlockMenu, "recipe choice did not return to native acquisition screen");
                GlyphUnlockMenu acquire = (GlyphUnlockMenu) mc.screen;
                // The native menu must be back on screen with the exact recipe ID selected, not
                // just any Firebolt recipe.
                check(acquire.selectedRecipe != null && acquire.selectedRecipe.id().equals(RECIPE_FOUR),
                        "grouped acquisition did not retain exact recipe ID");
                capture("acquisition-exact-recipe");
                AnsClientConfig.setMode(DisplayMode.FLAT);
                mc.setScreen(new GlyphUnlockMenu(BlockPos.ZERO));
            }
            case 17 -> {
                GlyphUnlockMenu acquire = (GlyphUnlockMenu) mc.screen;
                // Stages 17 and 18 reopen the acquisition screen after each mode change: FLAT must
                // list both fixture recipes, HIDDEN must list neither.
                check(recipeIds(acquire).containsAll(Set.of(RECIPE_TWO, RECIPE_FOUR)),
                        "flat acquisition omitted real imported recipes");
                AnsClientConfig.setMode(DisplayMode.HIDDEN);
                mc.setScreen(new GlyphUnlockMenu(BlockPos.ZERO));
            }
            case 18 -> {
                GlyphUnlockMenu acquire = (GlyphUnlockMenu) mc.screen;
                check(!recipeIds(acquire).contains(RECIPE_TWO)
                                && !recipeIds(acquire).contains(RECIPE_FOUR),
                        "hidden acquisition exposed imported recipes");
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                // Restores GROUPED and seeds a creative book whose learned knowledge holds only
                // three base parts.
                work = server(() -> seedCreativeBook(serverPlayer()));
            }
            case 19 -> {
                if (!mc.player.getMainHandItem().is(ItemsRegistry.CREATIVE_SPELLBOOK.get())) return;
                GuiSpellBook.open(InteractionHand.MAIN_HAND);
                book = (GuiSpellBook) mc.screen;
                controller = ((ArsGlyphEditorHost) book).browserController();
                forceRefresh();
                ArsGlyphEditorHost host = (ArsGlyphEditorHost) book;
                // The creative editor must offer more than 500 imported glyphs although none were
                // learned, so its list cannot come from player knowledge.
                long imported = host.browserKnowledge().stream()
                        .filter(ImportedIronEffect.class::isInstance).count();
                check(host.browserCreative() && imported > 500L,
                        "creative editor did not use registry eligibility");
                check(knowledge().stream().noneMatch(id -> id.startsWith("ars_n_spells:iron/")),
                        "creative fixture unexpectedly learned imported glyphs");
                press(s -> s.equals(controller.bookmark().getString()));
            }
            case 20 -> {
                check(mc.screen instanceof GlyphLibraryScreen, "creative library did not open");
                capture("creative-library");
                mc.screen.onClose();
                // Replaces the library with a plain screen that is not a spellbook editor; stage
                // 21 checks it was left in place.
                mc.setScreen(new UnsupportedSpellbookScreen());
            }
            case 21 -> {
                check(mc.screen instanceof UnsupportedSpellbookScreen,
                        "unsupported replacement editor was transformed or closed");
                capture("unsupported-fallback");
                LoggerFactory.getLogger(GlyphBrowserInteractionProbe.class)
                        .info("ANS_BROWSER_INTERACTION_PASS favorite={} recipes={},{} stages={}",
                                favorite, RECIPE_TWO, RECIPE_FOUR, stage + 1);
                // Toggling the recorded favorite again removes it, so the profile's favorites file
                // is empty for the next run; a non-null result means the toggle failed.
                check(controller.preferences().toggle(favorite) == null, "could not restore the fixture favorite");
                mc.stop();
            }
            default -> {
                // Returning here skips stage++, so after stage 21 every later tick does nothing.
                return;
            }
        }
        // Reached only by cases that did not return early.
        stage++;
    }

    /**
     * Builds a 12-entry spell: slot 0 Projectile, slots 1–3 Firebolt levels 1–3, slots 4–9 Harm,
     * slot 10 null and slot 11 Firebolt level 4. bonusSlots is set before rebuildBook so the
     * rebuilt editor has 15 cells; the offset of 5 then brings the sparse tail into view.
     */
    private static void prepareSparseWindow() {
        book.bonusSlots = 5;
        book.spell.clear();
        book.spell.add(MethodProjectile.INSTANCE);
        book.spell.add(effect("firebolt", 1));
        book.spell.add(effect("firebolt", 2));
        book.spell.add(effect("firebolt", 3));
        for (int i = 4; i < 10; i++) book.spell.add(EffectHarm.INSTANCE);
        book.spell.add(null);
        book.spell.add(effect("firebolt", 4));
        rebuildBook();
        book.updateWindowOffset(5);
        check(book.spellWindowOffset == 5 && book.craftingCells.size() == 15,
                "bonus window was not constructed");
    }

    /**
     * Runs on the server thread through server(). The player's knowledge becomes Projectile, Self,
     * Harm and each imported effect whose behavior is available, except Firebolt level 7. Then a
     * fresh book holding a one-form spell is put in the main hand.
     */
    private static void seedBook(ServerPlayer player, Item item, boolean selfForm) {
        player.setGameMode(GameType.SURVIVAL);
        ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(player);
        ArrayList<AbstractSpellPart> known = new ArrayList<>();
        known.add(MethodProjectile.INSTANCE);
        known.add(MethodSelf.INSTANCE);
        known.add(EffectHarm.INSTANCE);
        ImportedIronEffect omitted = effect("firebolt", 7);
        for (ImportedIronEffect effect : ImportedGlyphRegistration.effects().values()) {
            // Identity comparison works because effect() returns the registered instance, the same
            // one the registration's effects() map holds.
            if (effect != omitted && effect.behavior().available()) known.add(effect);
        }
        cap.setKnownGlyphs(known);
        // Without this sync the client capability keeps its old glyph list and stage 2's knowledge
        // size check never passes.
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
        ItemStack stack = item.getDefaultInstance();
        new SpellCaster().setSpell(new Spell(selfForm ? MethodSelf.INSTANCE : MethodProjectile.INSTANCE))
                .saveToStack(stack);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Pushes the replaced held item to the client, where later stages poll getMainHandItem to
        // know the seed has arrived.
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Unlike seedBook, leaves every imported glyph unlearned and does not change game mode, so the
     * creative editor's imported list in stage 19 must come from elsewhere.
     */
    private static void seedCreativeBook(ServerPlayer player) {
        ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(player);
        cap.setKnownGlyphs(new ArrayList<>(List.of(
                MethodProjectile.INSTANCE, MethodSelf.INSTANCE, EffectHarm.INSTANCE)));
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
        ItemStack stack = ItemsRegistry.CREATIVE_SPELLBOOK.get().getDefaultInstance();
        new SpellCaster().setSpell(new Spell(MethodProjectile.INSTANCE)).saveToStack(stack);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Resolves the registered imported effect for an irons_spellbooks spell path and level,
     * failing with a message such as "firebolt@7" when the fixture is absent.
     */
    private static ImportedIronEffect effect(String path, int level) {
        ImportedIronEffect effect = ImportedGlyphRegistration.effect(new ImportedGlyphKey(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path), level));
        if (effect == null) throw new IllegalStateException("Missing imported fixture " + path + "@" + level);
        return effect;
    }

    /**
     * Registry name string; it is the key passed to the controller's model, error, add and
     * preference calls and the form knowledge() returns.
     */
    private static String id(AbstractSpellPart part) {
        return part.getRegistryName().toString();
    }

    /**
     * Reads the client-side capability, which only changes after a server syncPlayerCap arrives.
     */
    private static Set<String> knowledge() {
        return CapabilityRegistry.getPlayerDataCap(Minecraft.getInstance().player).getKnownGlyphs().stream()
                .map(GlyphBrowserInteractionProbe::id).collect(Collectors.toSet());
    }

    /**
     * Every glyph recipe in the client recipe manager, regardless of display mode; stage 1 uses it
     * to confirm the datapack loaded.
     */
    private static Set<ResourceLocation> recipeIds() {
        return Minecraft.getInstance().level.getRecipeManager()
                .getAllRecipesFor(RecipeRegistry.GLYPH_TYPE.get()).stream()
                .map(RecipeHolder::id).collect(Collectors.toSet());
    }

    /**
     * Only the recipes the acquisition screen lists, which is what the display mode filters.
     */
    private static Set<ResourceLocation> recipeIds(GlyphUnlockMenu screen) {
        return screen.allParts.stream().map(RecipeHolder::id).collect(Collectors.toSet());
    }

    /**
     * Maps the client player to its integrated-server counterpart by UUID; this only works in
     * singleplayer, where getSingleplayerServer is set.
     */
    private static ServerPlayer serverPlayer() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
        if (player == null) throw new IllegalStateException("Integrated server player missing");
        return player;
    }

    private static CompletableFuture<Void> server(Runnable action) {
        // The integrated server acts as the executor, so the action runs on its thread; callers
        // assign the future to work so tick waits for it.
        return CompletableFuture.runAsync(action, Minecraft.getInstance().getSingleplayerServer());
    }

    private static void forceRefresh() {
        // Steps the controller twelve times at once so its state reflects changes made earlier in
        // the same stage before the checks read it.
        for (int i = 0; i < 12; i++) controller.tick();
    }

    private static void rebuildBook() {
        Minecraft mc = Minecraft.getInstance();
        // Re-running resize at the current scaled size rebuilds the editor's widgets, including
        // crafting cells, from the edited spell list and bonusSlots.
        book.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    /**
     * Finds the first visible and active Button whose rendered label passes the predicate and
     * calls onPress without any mouse event. When none matches, the exception lists every button
     * label on the screen.
     */
    private static void press(Predicate<String> label) {
        Screen screen = Minecraft.getInstance().screen;
        Button button = screen.children().stream()
                .filter(Button.class::isInstance).map(Button.class::cast)
                .filter(widget -> widget.visible && widget.active
                        && label.test(widget.getMessage().getString()))
                .findFirst().orElseThrow(() -> new IllegalStateException(
                        "Missing widget at " + stage + " on " + screen + ": " + screen.children().stream()
                                .filter(Button.class::isInstance).map(Button.class::cast)
                                .map(widget -> widget.getMessage().getString()).toList()));
        button.onPress();
    }

    private static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Browser interaction stage " + stage + ": " + message);
    }

    /**
     * Saves the current frame as <name>.png under glyph-browser-interaction-review in the game
     * directory, replacing an earlier file of that name; the image is closed after writing.
     */
    private static void capture(String name) throws Exception {
        Minecraft mc = Minecraft.getInstance();
        Path out = mc.gameDirectory.toPath().resolve("glyph-browser-interaction-review");
        Files.createDirectories(out);
        try (NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            image.writeToFile(out.resolve(name + ".png"));
        }
    }

    /**
     * A minimal screen with one inert button, used to check that the browser leaves screens other
     * than a spellbook editor unchanged.
     */
    private static final class UnsupportedSpellbookScreen extends Screen {
        private UnsupportedSpellbookScreen() {
            super(Component.literal("Unsupported spellbook fixture"));
        }

        @Override
        protected void init() {
            // A 160x20 button centred on the screen whose press handler does nothing.
            addRenderableWidget(Button.builder(Component.literal("Native replacement control"), ignored -> { })
                    .bounds(width / 2 - 80, height / 2 - 10, 160, 20).build());
        }
    }
}
