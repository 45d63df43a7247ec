/*
 * Runs a scripted client-side check of the Ars Nouveau spell-book glyph browser, and only when the
 * system property ans.glyphBrowserSmoke is true. A single end-of-tick handler advances through
 * numbered stages: it checks the title-screen display settings, opens a prepared save, seeds the
 * player on the integrated server, and then works through the standard and infinity spell-book
 * editors and the glyph unlock menu. Work that touches the ServerPlayer is queued as a
 * CompletableFuture on the m_91092_ executor, and later stages poll it until it is done. Each
 * check throws IllegalStateException on failure, and the run stops after a summary log line. The
 * static fields carry all state between ticks, so stages must run in order.
 */
package com.selradex.arsnspells.client.glyph.forge;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.client.gui.book.GlyphUnlockMenu;
import com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook;
import com.hollingsworth.arsnouveau.client.gui.book.InfinityGuiSpellBook;
import com.hollingsworth.arsnouveau.client.gui.buttons.CraftingButton;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.mojang.blaze3d.platform.NativeImage;
import com.selradex.arsnspells.client.glyph.ArsGlyphEditorHost;
import com.selradex.arsnspells.client.glyph.BrowserPlatform;
import com.selradex.arsnspells.client.glyph.PersonalDisplayScreen;
import com.selradex.arsnspells.client.screen.ConfigScreenFactory;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.DisplayMode;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.ImportedIronEffect;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Drives the isolated glyph-browser QA save when the ans.glyphBrowserSmoke property is set. */
@Mod.EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class ForgeGlyphBrowserClientSmoke {
    /**
     * Folder name under the saves directory; stage 0 requires its level.dat to exist and
     * loadQaWorld opens it by this name.
     */
    public static final String SAVE = "ANS Glyph Browser QA";
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeGlyphBrowserClientSmoke.class);
    /**
     * Index of the next step, 0 through 22; it advances only when a stage finishes rather than
     * returning early.
     */
    private static int stage;
    /**
     * Ticks counted since the last stage change; stages 3 and up run once it reaches 24, and
     * setting it to 23 makes the same stage retry on the very next tick.
     */
    private static int wait;
    /**
     * Total handled end-phase ticks; the hard timeout is measured against it.
     */
    private static int age;
    /**
     * Most recent job queued on the server executor (seeding, knowledge change or book swap); the
     * client stages poll isDone before relying on its effects.
     */
    private static CompletableFuture<Void> serverWork;
    /**
     * Imported firebolt part with the lowest level, chosen by seed on the server executor; the
     * client only reads it after serverWork has been joined.
     */
    private static ImportedIronEffect low;
    /**
     * Size of the seeded known-glyph list, which is MethodSelf plus every registered import; later
     * stages use it as the sync target and as the baseline the reduced knowledge must fall below.
     */
    private static int originalKnowledge;
    /**
     * These three flags split stages 9 and 19 to 21 into sub-steps that span several ticks without
     * changing the stage number.
     */
    private static boolean knowledgeChangeScheduled;
    private static boolean reboundAfterSave;
    private static boolean acquisitionRouteOpened;
    /**
     * Number of screenshots written, reported in the final summary.
     */
    private static int captureCount;

    private ForgeGlyphBrowserClientSmoke() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only END-phase ticks count, so the script acts once per tick and leaves the run alone
        // entirely unless the property is set.
        if (event.phase != TickEvent.Phase.END || !Boolean.getBoolean("ans.glyphBrowserSmoke")) return;
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false; // don't pause when the window loses focus
        // 7200 ticks is about six minutes at the usual 20 ticks per second; the exception names
        // the stalled stage and the current screen.
        if (++age > 7200) throw new IllegalStateException("Glyph browser smoke timed out at stage "
                + stage + " screen=" + mc.f_91080_);
        // Nothing advances while m_91265_ returns non-null; age still counts, so a stall here
        // still reaches the timeout.
        if (mc.m_91265_() != null) return;

        // Stage 0 waits for either the title screen or the screen whose simple class name is
        // AccessibilityOnboardingScreen, and matches the latter by name only.
        if (stage == 0) {
            if (!(mc.f_91080_ instanceof TitleScreen) && (mc.f_91080_ == null
                    || !mc.f_91080_.getClass().getSimpleName().equals("AccessibilityOnboardingScreen"))) return;
            // Fails fast when the prepared save is absent, before any settings or screens are
            // touched.
            if (!Files.isRegularFile(mc.f_91069_.toPath().resolve("saves").resolve(SAVE)
                    .resolve("level.dat"))) throw new IllegalStateException("Missing isolated glyph-browser QA save " + SAVE);
            mc.f_91066_.m_231928_().m_231514_(3);
            mc.m_91268_().m_166447_(1280, 960);
            mc.m_5741_();
            // The title-screen settings check runs synchronously before the world is requested, so
            // its preference result is set by the time stage 3 reads display modes.
            titleSettings(mc);
            loadQaWorld(mc);
            stage = 1;
            LOGGER.info("ANS_GLYPH_BROWSER_PROGRESS stage=world-open-requested");
            return;
        }

        if (stage == 1) {
            // Stage 1 waits until the local player and the server exist, and then until the
            // matching ServerPlayer exists and has its Ars player capability.
            if (mc.f_91074_ == null || mc.m_91092_() == null) return;
            UUID id = mc.f_91074_.m_20148_();
            ServerPlayer serverPlayer = mc.m_91092_().m_6846_().m_11259_(id);
            if (serverPlayer == null || !CapabilityRegistry.getPlayerDataCap(serverPlayer).isPresent()) return;
            LOGGER.info("ANS_GLYPH_BROWSER_PROGRESS stage=seed player={}", id);
            // Passing the server executor makes seed run on that executor rather than on this
            // client tick thread.
            serverWork = CompletableFuture.runAsync(() -> seed(serverPlayer), mc.m_91092_());
            stage = 2;
            return;
        }
        if (stage == 2) {
            // Every 200 ticks it logs progress with the client-side glyph count, or -1 if the
            // capability is absent, so a stuck sync can be seen in the log.
            if (age % 200 == 0) LOGGER.info("ANS_GLYPH_BROWSER_PROGRESS stage=sync work_done={} held={} knowledge={}/{}",
                    serverWork.isDone(), mc.f_91074_.m_21205_().m_41720_(),
                    CapabilityRegistry.getPlayerDataCap(mc.f_91074_)
                            .map(cap -> cap.getKnownGlyphs().size()).orElse(-1),
                    originalKnowledge);
            if (!serverWork.isDone()) return;
            // join rethrows any failure from seed, such as a missing firebolt import, on this
            // thread, so the run ends instead of waiting out the timeout.
            serverWork.join();
            // The editor is opened only after the client sees the archmage book held and the
            // synced knowledge has reached originalKnowledge, which avoids opening it against
            // stale client data.
            if (mc.f_91074_.m_21205_().m_41720_() != ItemsRegistry.ARCHMAGE_SPELLBOOK.get()) return;
            if (CapabilityRegistry.getPlayerDataCap(mc.f_91074_)
                    .map(cap -> cap.getKnownGlyphs().size()).orElse(0) < originalKnowledge) return;
            // Restores the GLFW window and sets it to 1280x960 so the first captures share one
            // size before the deliberate resize in stage 3.
            GLFW.glfwRestoreWindow(mc.m_91268_().m_85439_());
            GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 1280, 960);
            mc.m_5741_();
            // Grouped mode is the baseline: stage 3 expects imported glyphs to be absent from the
            // palette in it.
            AnsClientConfig.setMode(DisplayMode.GROUPED);
            mc.m_91152_(new GuiSpellBook(InteractionHand.MAIN_HAND));
            stage = 3;
            wait = 0;
            return;
        }
        // From stage 3 on, each stage runs once every 24 ticks; a stage that returns early skips
        // the increment at the end and runs again later.
        if (++wait < 24) return;
        wait = 0;
        switch (stage) {
            case 3 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                requireHost(screen);
                // In grouped mode no ImportedIronEffect may appear in unlockedSpells, since
                // imports are expected behind the browser instead.
                assertImportedPalette(screen.unlockedSpells, false);
                screenshot(mc, "01-standard-grouped");
                // Builds a draft with a name, MethodSelf in cell 0, an empty cell 1 and low in
                // cell 2, plus the search text fire, so that stage 4 can check all four survive a
                // resize.
                screen.spell_name.m_94144_("Unsaved Browser Draft");
                ((CraftingButton) screen.craftingCells.get(0)).setAbstractSpellPart(MethodSelf.INSTANCE);
                ((CraftingButton) screen.craftingCells.get(1)).clear();
                ((CraftingButton) screen.craftingCells.get(2)).setAbstractSpellPart(low);
                screen.searchBar.m_94144_("fire");
                screenshot(mc, "02-standard-draft-gap");
                // Shrinking to 1024x720 forces a layout change; the next stage looks for lost
                // editor state.
                GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 1024, 720);
                mc.m_5741_();
            }
            case 4 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                // Every part of the stage 3 draft is compared by identity, including the null gap
                // in cell 1; any mismatch means the resize rebuilt the editor state.
                if (!"Unsaved Browser Draft".equals(screen.spell_name.m_94155_())
                        || ((CraftingButton) screen.craftingCells.get(0)).getAbstractSpellPart() != MethodSelf.INSTANCE
                        || ((CraftingButton) screen.craftingCells.get(1)).getAbstractSpellPart() != null
                        || ((CraftingButton) screen.craftingCells.get(2)).getAbstractSpellPart() != low
                        || !"fire".equals(screen.searchBar.m_94155_()))
                    throw new IllegalStateException("Standard draft/name/gap/query was lost on resize");
                screenshot(mc, "03-standard-resized-draft-retained");
                AnsClientConfig.setMode(DisplayMode.FLAT);
            }
            case 5 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                // In flat mode imports should be listed, but only when the platform is not pending
                // and low is available; otherwise the palette must still be free of them.
                assertImportedPalette(screen.unlockedSpells, !BrowserPlatform.pending() && BrowserPlatform.available(low));
                screenshot(mc, "04-standard-flat");
                AnsClientConfig.setMode(DisplayMode.HIDDEN);
            }
            case 6 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                assertImportedPalette(screen.unlockedSpells, false);
                // Hidden mode must also clear the browser bookmark, not just the palette.
                if (((ArsGlyphEditorHost) screen).browserController().bookmark() != null)
                    throw new IllegalStateException("Hidden mode retained the browser bookmark");
                screenshot(mc, "05-standard-hidden");
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                // Clears the search, which still holds fire from stage 3, back in grouped mode
                // before opening the browser, so stage 7 captures an unfiltered library.
                screen.searchBar.m_94144_("");
                ((ArsGlyphEditorHost) screen).browserController().open();
            }
            case 7 -> {
                // The library screen is recognised by simple class name only, since its class is
                // not referenced here.
                if (!mc.f_91080_.getClass().getSimpleName().equals("GlyphLibraryScreen"))
                    throw new IllegalStateException("Standard bookmark did not open the layered library: " + mc.f_91080_);
                screenshot(mc, "06-standard-library");
                mc.f_91080_.m_7379_();
            }
            case 8 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                // Resets every cell and puts only MethodSelf in cell 0, so a native insertion has
                // to land in cell 1.
                for (CraftingButton cell : screen.craftingCells) cell.clear();
                ((CraftingButton) screen.craftingCells.get(0)).setAbstractSpellPart(MethodSelf.INSTANCE);
                Component error = ((ArsGlyphEditorHost) screen).browserError(low);
                // The check branches on availability: an available import must give no error and
                // be inserted through browserInsert, while a dormant or absent one must be refused
                // with an error.
                if (BrowserPlatform.available(low)) {
                    if (error != null) throw new IllegalStateException("Available imported glyph was refused: "
                            + error.getString());
                    ((ArsGlyphEditorHost) screen).browserInsert(low);
                    if (((CraftingButton) screen.craftingCells.get(1)).getAbstractSpellPart() != low)
                        throw new IllegalStateException("Standard host did not use the native insertion path");
                    screen.spell_name.m_94144_("Browser Accepted Save");
                    // Saving under a new name gives stage 9 a book whose contents were written
                    // through the browser path.
                    screen.onCreateClick(null);
                } else if (error == null) throw new IllegalStateException("Dormant/absent imported glyph was accepted");
                screenshot(mc, "07-standard-insertion-state");
            }
            case 9 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                // First pass reopens the editor once and retries on the next tick; the later check
                // then runs against the fresh screen.
                if (!reboundAfterSave) {
                    reboundAfterSave = true;
                    mc.m_91152_(new GuiSpellBook(InteractionHand.MAIN_HAND));
                    wait = 23;
                    return;
                }
                if (!((ArsGlyphEditorHost) screen).browserOwnsBook())
                    throw new IllegalStateException("Reopened editor did not bind the current book");
                // Second pass queues the knowledge reduction on the server executor; later passes
                // wait for it to finish.
                if (!knowledgeChangeScheduled) {
                    knowledgeChangeScheduled = true;
                    UUID id = mc.f_91074_.m_20148_();
                    serverWork = CompletableFuture.runAsync(() ->
                            changeKnowledge(mc.m_91092_().m_6846_().m_11259_(id)), mc.m_91092_());
                    wait = 23;
                    return;
                }
                if (!serverWork.isDone()) {
                    wait = 23;
                    return;
                }
                serverWork.join();
                // The refresh is confirmed only once the editor's own knowledge list drops below
                // the seeded size, which shows the sync reached the host. For example, with four
                // imports it goes from 5 to 3.
                int now = ((ArsGlyphEditorHost) screen).browserKnowledge().size();
                if (now >= originalKnowledge) {
                    wait = 23;
                    return;
                }
                screenshot(mc, "08-standard-knowledge-refresh");
                UUID id = mc.f_91074_.m_20148_();
                // Swaps the held book for a novice book for the tier check; stage 10 waits on this
                // job.
                serverWork = CompletableFuture.runAsync(() ->
                        equip(mc.m_91092_().m_6846_().m_11259_(id), false), mc.m_91092_());
            }
            case 10 -> {
                // Waits until the job is done and the client sees the novice book in hand before
                // opening a new editor bound to it.
                if (!serverWork.isDone() || mc.f_91074_.m_21205_().m_41720_() != ItemsRegistry.NOVICE_SPELLBOOK.get()) {
                    wait = 23;
                    return;
                }
                mc.m_91152_(new GuiSpellBook(InteractionHand.MAIN_HAND));
            }
            case 11 -> {
                GuiSpellBook screen = require(mc, GuiSpellBook.class);
                // Looks for the first known, available import whose definition has a tier above 1;
                // if none remains after the knowledge cut, only the capture is taken.
                var restricted = ((ArsGlyphEditorHost) screen).browserKnowledge().stream()
                        .filter(ImportedIronEffect.class::isInstance).map(ImportedIronEffect.class::cast)
                        .filter(BrowserPlatform::available)
                        .filter(part -> GlyphAvailability.tier(part.definition()) > 1).findFirst().orElse(null);
                if (restricted != null && ((ArsGlyphEditorHost) screen).browserError(restricted) == null)
                    throw new IllegalStateException("Novice editor accepted a higher-tier imported glyph");
                screenshot(mc, "09-standard-tier-restriction");
                UUID id = mc.f_91074_.m_20148_();
                // Gives the archmage book back before the infinity editor stages.
                serverWork = CompletableFuture.runAsync(() ->
                        equip(mc.m_91092_().m_6846_().m_11259_(id), true), mc.m_91092_());
            }
            case 12 -> {
                if (!serverWork.isDone() || mc.f_91074_.m_21205_().m_41720_() != ItemsRegistry.ARCHMAGE_SPELLBOOK.get()) {
                    wait = 23;
                    return;
                }
                // Sets the Ars server option INFINITE_SPELLS to true, then opens
                // InfinityGuiSpellBook in grouped mode.
                ServerConfig.INFINITE_SPELLS.set(true);
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                mc.m_91152_(new InfinityGuiSpellBook(InteractionHand.MAIN_HAND));
            }
            case 13 -> {
                InfinityGuiSpellBook screen = require(mc, InfinityGuiSpellBook.class);
                screen.spell_name.m_94144_("Infinity Unsaved Draft");
                // The infinity editor keeps its draft in a backing list, so the gap is written as
                // a literal null at index 1; updateWindowOffset(0) redraws the visible window from
                // the start.
                screen.spell = new ArrayList<>(Arrays.asList(new AbstractSpellPart[]{MethodSelf.INSTANCE, null, low}));
                screen.updateWindowOffset(0);
                screenshot(mc, "10-infinity-grouped-gap");
                // Going back to 1280x960 is the resize that stage 14 checks the backing list
                // against.
                GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), 1280, 960);
                mc.m_5741_();
            }
            case 14 -> {
                InfinityGuiSpellBook screen = require(mc, InfinityGuiSpellBook.class);
                // Size, the null gap and the identity of low must all match the stage 13 list.
                if (!"Infinity Unsaved Draft".equals(screen.spell_name.m_94155_())
                        || screen.spell.size() != 3 || screen.spell.get(1) != null
                        || screen.spell.get(2) != low)
                    throw new IllegalStateException("Infinity backing draft/window was lost on resize");
                screenshot(mc, "11-infinity-resized-retained");
                AnsClientConfig.setMode(DisplayMode.FLAT);
            }
            case 15 -> {
                // Flat mode is only captured here; unlike stage 5, the palette is not checked.
                screenshot(mc, "12-infinity-flat");
                AnsClientConfig.setMode(DisplayMode.HIDDEN);
            }
            case 16 -> {
                InfinityGuiSpellBook screen = require(mc, InfinityGuiSpellBook.class);
                assertImportedPalette(screen.unlockedSpells, false);
                screenshot(mc, "13-infinity-hidden");
                AnsClientConfig.setMode(DisplayMode.GROUPED);
                ((ArsGlyphEditorHost) screen).browserController().open();
            }
            case 17 -> {
                screenshot(mc, "14-infinity-library");
                mc.f_91080_.m_7379_();
            }
            case 18 -> {
                require(mc, InfinityGuiSpellBook.class);
                // Opens the glyph unlock menu in place of the editor so the acquisition flow can
                // be checked.
                mc.m_91152_(new GlyphUnlockMenu(BlockPos.f_121853_));
            }
            case 19 -> {
                GlyphUnlockMenu screen = require(mc, GlyphUnlockMenu.class);
                // In grouped mode the unlock menu must not list any individual ImportedIronEffect
                // entries.
                if (screen.allParts.stream().anyMatch(ImportedIronEffect.class::isInstance))
                    throw new IllegalStateException("Grouped acquisition leaked individual imported levels");
                screenshot(mc, "15-acquisition-grouped");
                // The bookmark button is found by its translated label and must have its f_93624_
                // flag set.
                Button route = screen.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                        .filter(button -> button.f_93624_ && button.m_6035_().getString().equals(
                                Component.m_237115_("ars_n_spells.browser.acquisition.bookmark").getString()))
                        .findFirst().orElse(null);
                // The button should exist exactly when there are acquisition groups or any
                // available import; either mismatch fails.
                boolean routeExpected = !ForgeGlyphAcquisition.groups().isEmpty()
                        || ForgeGlyphAcquisition.hasAvailableImports();
                if ((route != null) != routeExpected)
                    throw new IllegalStateException("Grouped acquisition route presence="
                            + (route != null) + " expected=" + routeExpected);
                // Records whether the route was pressed, since stages 20 and 21 only have a screen
                // to check when it was.
                acquisitionRouteOpened = route != null;
                if (route != null) route.m_5691_();
            }
            case 20 -> {
                // break, not return, so stage still increments and the script moves on.
                if (!acquisitionRouteOpened) break;
                require(mc, ForgeGlyphAcquisitionScreen.class);
                // The capture name shows whether real groups or only the help view was shown.
                screenshot(mc, ForgeGlyphAcquisition.groups().isEmpty()
                        ? "16-acquisition-press-help" : "16-acquisition-real-groups");
                if (ForgeGlyphAcquisition.groups().isEmpty()) {
                    // Without groups only the empty bookmark path can be exercised.
                    mc.f_91080_.m_7379_();
                    break;
                }
                // Choosing a group should lead to a level list that stage 21 captures.
                pressFirstChoice(mc);
            }
            case 21 -> {
                if (!acquisitionRouteOpened) break;
                if (!ForgeGlyphAcquisition.groups().isEmpty()) {
                    require(mc, ForgeGlyphAcquisitionScreen.class);
                    screenshot(mc, "17-acquisition-real-levels");
                    // The click is handled synchronously, so the screen checked straight after it
                    // is the one the choice led to.
                    pressFirstChoice(mc);
                    GlyphUnlockMenu screen = require(mc, GlyphUnlockMenu.class);
                    // Returning to the unlock menu must leave the chosen recipe selected, and that
                    // recipe's part must be an imported glyph.
                    if (screen.selectedRecipe == null || !(screen.selectedRecipe.getSpellPart() instanceof ImportedIronEffect))
                        throw new IllegalStateException("Concrete grouped acquisition did not return the real recipe");
                }
                screenshot(mc, "18-acquisition-return");
            }
            case 22 -> {
                // One summary line records whether the irons_spellbooks mod is loaded and its
                // version (or absent), the registered import count, knowledge before and after,
                // whether acquisition used real groups, the pending state and the capture count.
                LOGGER.info("ANS_GLYPH_BROWSER_CLIENT_COMPLETE irons={} version={} registered={} "
                                + "initial_knowledge={} final_knowledge={} standard=true infinity=true "
                                + "resize_gaps=true modes=grouped,flat,hidden acquisition_real={} pending={} screenshots={}",
                        ModList.get().isLoaded("irons_spellbooks"),
                        ModList.get().getModContainerById("irons_spellbooks")
                                .map(mod -> mod.getModInfo().getVersion().toString()).orElse("absent"),
                        ImportedGlyphRegistrar.parts().size(), originalKnowledge,
                        CapabilityRegistry.getPlayerDataCap(mc.f_91074_)
                                .map(cap -> cap.getKnownGlyphs().size()).orElse(0),
                        !ForgeGlyphAcquisition.groups().isEmpty(), BrowserPlatform.pending(), captureCount);
                mc.m_91395_();
            }
            // Any stage past 22 ends up here, which stops the handler.
            default -> throw new IllegalStateException("Unknown glyph browser smoke stage " + stage);
        }
        // Reached only when a stage finishes or breaks; early returns retry the same stage.
        stage++;
    }

    /**
     * Runs on the server executor: prepares the player, seeds knowledge, and hands over the book.
     */
    private static void seed(ServerPlayer player) {
        if (player == null) throw new IllegalStateException("Glyph browser QA player did not join");
        LOGGER.info("ANS_GLYPH_BROWSER_PROGRESS stage=seed-server-start");
        player.m_143403_(GameType.SURVIVAL);
        player.m_20331_(true);
        player.m_20242_(true);
        player.m_20301_(player.m_6062_());
        player.m_6021_(0.5, 200.0, 0.5);
        // Of all imports whose spell id is irons_spellbooks:firebolt, takes the lowest level;
        // orElseThrow fails the future when none is registered.
        low = ImportedGlyphRegistrar.parts().stream()
                .filter(part -> part.definition().spell().toString().equals("irons_spellbooks:firebolt"))
                .min(Comparator.comparingInt(part -> part.definition().level())).orElseThrow();
        // Known glyphs become MethodSelf plus every registered import, so originalKnowledge is 1
        // plus the import count.
        ArrayList<AbstractSpellPart> known = new ArrayList<>();
        known.add(MethodSelf.INSTANCE);
        known.addAll(ImportedGlyphRegistrar.parts());
        CapabilityRegistry.getPlayerDataCap(player).orElseThrow(
                () -> new IllegalStateException("Missing Ars player capability")).setKnownGlyphs(known);
        originalKnowledge = known.size();
        // The sync makes the client capability match; stage 2 waits for the client count to reach
        // originalKnowledge.
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
        equip(player, true);
        LOGGER.info("ANS_GLYPH_BROWSER_PROGRESS stage=seed-server-complete knowledge={}", originalKnowledge);
    }

    /**
     * Builds an archmage or novice book with a one-glyph MethodSelf spell in slot 0 and a name
     * showing its tier.
     */
    private static void equip(ServerPlayer player, boolean archmage) {
        ItemStack book = new ItemStack((ItemLike) (archmage ? ItemsRegistry.ARCHMAGE_SPELLBOOK
                : ItemsRegistry.NOVICE_SPELLBOOK).get());
        SpellCaster caster = new SpellCaster(book);
        caster.setSpell(new Spell(new AbstractSpellPart[]{MethodSelf.INSTANCE}), 0);
        caster.setSpellName(archmage ? "QA Archmage" : "QA Novice", 0);
        // writeItem stores the caster data on the stack before it is handed to the player.
        caster.writeItem(book);
        // Sets f_35977_ to 0 and writes the book at index 0; client stages then wait for the held
        // item from m_21205_ to match this book type.
        player.m_150109_().f_35977_ = 0;
        player.m_150109_().m_6836_(0, book);
        player.f_36095_.m_38946_();
    }

    /**
     * Cuts knowledge to MethodSelf plus every second ImportedIronEffect in iteration order,
     * keeping indices 0, 2, 4 and so on. With four imports that leaves self plus two, so 5 drops
     * to 3.
     */
    private static void changeKnowledge(ServerPlayer player) {
        Collection<AbstractSpellPart> current = CapabilityRegistry.getPlayerDataCap(player).orElseThrow(
                () -> new IllegalStateException("Missing Ars player capability")).getKnownGlyphs();
        List<AbstractSpellPart> reduced = new ArrayList<>();
        reduced.add(MethodSelf.INSTANCE);
        int index = 0;
        for (AbstractSpellPart part : current) if (part instanceof ImportedIronEffect && index++ % 2 == 0) reduced.add(part);
        CapabilityRegistry.getPlayerDataCap(player).orElseThrow(
                () -> new IllegalStateException("Missing Ars player capability")).setKnownGlyphs(reduced);
        // Without this sync the client-side host would keep its old list and stage 9 would keep
        // retrying until the timeout.
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
    }

    /**
     * Checks for ImportedIronEffect in either direction: present when none is expected fails, and
     * so does absent when some are expected.
     */
    private static void assertImportedPalette(List<AbstractSpellPart> palette, boolean expected) {
        boolean present = palette.stream().anyMatch(ImportedIronEffect.class::isInstance);
        if (present != expected) throw new IllegalStateException("Imported palette presence=" + present
                + " expected=" + expected);
    }

    /**
     * Succeeds only when the screen implements ArsGlyphEditorHost; otherwise the message names the
     * actual class.
     */
    private static ArsGlyphEditorHost requireHost(Object screen) {
        if (screen instanceof ArsGlyphEditorHost host) return host;
        throw new IllegalStateException("Editor host mixin did not apply: " + screen.getClass());
    }

    /**
     * Checks and casts the current screen in one step; a null screen fails isInstance and is
     * reported as found null.
     */
    private static <T> T require(Minecraft mc, Class<T> type) {
        if (!type.isInstance(mc.f_91080_)) throw new IllegalStateException("Expected " + type.getSimpleName()
                + ", found " + mc.f_91080_);
        return type.cast(mc.f_91080_);
    }

    /**
     * Picks the first button with f_93623_ set whose label is not close, back, < or >, and clicks
     * it; throws when no such button exists.
     */
    private static void pressFirstChoice(Minecraft mc) {
        Button choice = mc.f_91080_.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.f_93623_)
                .filter(button -> !button.m_6035_().getString().equals(Component.m_237115_("gui.close").getString())
                        && !button.m_6035_().getString().equals(Component.m_237115_("gui.back").getString())
                        && !button.m_6035_().getString().equals("<") && !button.m_6035_().getString().equals(">"))
                .findFirst().orElseThrow(() -> new IllegalStateException("No acquisition choice button in " + mc.f_91080_));
        choice.m_5691_();
    }

    /**
     * Opens the config screen with a fresh TitleScreen as parent, then opens the personal display
     * screen from it.
     */
    private static void titleSettings(Minecraft mc) {
        Screen settings = ConfigScreenFactory.createConfigScreen(new TitleScreen());
        mc.m_91152_(settings);
        pressSetting(mc, "ars_n_spells.browser.personal");
        if (!(mc.f_91080_ instanceof PersonalDisplayScreen))
            throw new IllegalStateException("Personal display did not open at the title screen");
        // Records the mode, then resets and cancels: the screen must return to the same settings
        // instance and the mode must be unchanged.
        DisplayMode original = AnsClientConfig.mode();
        pressSetting(mc, "ars_n_spells.browser.reset");
        pressSetting(mc, "gui.cancel");
        if (mc.f_91080_ != settings || AnsClientConfig.mode() != original)
            throw new IllegalStateException("Cancel changed the title preference");
        // Reset followed by apply must leave the mode at GROUPED, which is the state stage 3
        // relies on.
        pressSetting(mc, "ars_n_spells.browser.personal");
        pressSetting(mc, "ars_n_spells.browser.reset");
        pressSetting(mc, "ars_n_spells.browser.apply");
        if (AnsClientConfig.mode() != DisplayMode.GROUPED)
            throw new IllegalStateException("Personal reset did not apply");
        // Goes back to a fresh title screen before the world load is requested.
        mc.m_91152_(new TitleScreen());
        LOGGER.info("ANS_GLYPH_BROWSER_TITLE_PASS");
    }

    /**
     * Finds the first button that has both flags set and whose label equals the translation of
     * key, then clicks it; throws naming the key when none matches.
     */
    private static void pressSetting(Minecraft mc, String key) {
        String label = Component.m_237115_(key).getString();
        mc.f_91080_.m_6702_().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.f_93624_ && button.f_93623_ && button.m_6035_().getString().equals(label))
                .findFirst().orElseThrow(() -> new IllegalStateException("Missing title control " + key)).m_5691_();
    }

    /**
     * Looks up m_233145_ by reflection on WorldOpenFlows with parameters Screen, String, boolean
     * and boolean, then calls it with a fresh TitleScreen, the save name and two false flags.
     */
    private static void loadQaWorld(Minecraft mc) {
        WorldOpenFlows flows = mc.m_231466_();
        try {
            Method load = ObfuscationReflectionHelper.findMethod(WorldOpenFlows.class,
                    "m_233145_", Screen.class, String.class, boolean.class, boolean.class);
            load.invoke(flows, new TitleScreen(), SAVE, false, false);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new IllegalStateException("Could not open the isolated glyph-browser QA save", failure);
        }
    }

    /**
     * Saves the frame as name.png in a folder under f_91069_, creating the folder on first use.
     */
    private static void screenshot(Minecraft mc, String name) {
        try {
            Path directory = mc.f_91069_.toPath().resolve("glyph-browser-review");
            Files.createDirectories(directory);
            // try-with-resources closes the NativeImage right after the file is written.
            try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
                image.m_85066_(directory.resolve(name + ".png"));
            }
            // Logs the window size and scale from m_91268_ along with the current screen class, or
            // none.
            LOGGER.info("ANS_GLYPH_BROWSER_CAPTURE name={} viewport={}x{} scale={} screen={}", name,
                    mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_(), mc.m_91268_().m_85449_(),
                    mc.f_91080_ == null ? "none" : mc.f_91080_.getClass().getSimpleName());
            captureCount++;
        } catch (IOException failure) {
            throw new IllegalStateException("Could not capture glyph browser smoke", failure);
        }
    }
}
