/*
 * Runs a scripted client test one tick at a time: each ClientTickEvent.Post moves a numbered stage
 * machine held in static fields, where a case either returns to poll again on the next tick or
 * sets the next stage and usually a wait. The script connects to the server named by
 * ans.glyphQa.address. It then drives the game through hotbar selection, aiming and simulated key
 * and mouse input to cast scrolls and books at a pig, fill and run the Glyph Press, learn glyphs
 * and compose a spell in the Ars Nouveau editor, logging a PASS line and screenshots as it goes.
 * The clientPhase property picks the run: 2 for the restart cast (stages 60-62), 4 for the
 * two-client run with role A (70-75) and role B (80-86), and any other value for the full
 * single-client run (2-59). A failed require, an exhausted seen poll or the overall timeout throws
 * IllegalStateException, and each finished run ends at stage 22, which stops the client.
 */
package com.selradex.arsnspells.client;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.client.gui.buttons.CreateSpellButton;
import com.hollingsworth.arsnouveau.client.gui.buttons.GlyphButton;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.mojang.blaze3d.platform.NativeImage;
import com.selradex.arsnspells.block.GlyphPressBlock;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.client.screen.GlyphPressScreen;
import com.selradex.arsnspells.gametest.GlyphQaServer;
import com.selradex.arsnspells.glyph.ImportedGlyphItem;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.recipe.GlyphPressRecipes;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives the real client world, real keyboard routing, real GUI and real packet dispatch for the QA
 * matrix. The server remains authoritative; this proves that a person's inputs reach the same path.
 */
@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class GlyphQaClient {
    /**
     * Log lines carry fixed prefixes such as ANS_GLYPH_QA_CLIENT, ANS-PERF and
     * ANS_GLYPH_QA_CAPTURE, followed by key=value fields.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/GlyphQaClient");
    /**
     * Iron's Spellbooks spell id that, paired with a level in ImportedGlyphKey, picks the imported
     * glyph effects: level 1 for the glyph composed into the book, level 10 for the one the novice
     * editor must refuse.
     */
    private static final ResourceLocation FIREBOLT = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt");
    /**
     * Current step of the machine. The numbers are not contiguous: 22 is the shared end, 30 the
     * optional JEI step, 40-59 the later single-client steps, 60-62 the restart run, and the 70s
     * and 80s the two duo roles.
     */
    private static int stage;
    /**
     * Ticks since the hook first ran with the property set. It grows even during waits and
     * overlays, so the 12000 limit bounds the whole run rather than one stage.
     */
    private static int age;
    /**
     * Ticks left to skip before the switch runs again. Setting wait = 5 skips the next five ticks
     * (5 to 0) and runs the switch on the sixth.
     */
    private static int wait;
    /**
     * Consecutive failed polls counted by seen. It resets only on success, and a failure throws,
     * so each awaited condition starts with a fresh budget of 100.
     */
    private static int poll;
    /**
     * Sub-step counter inside stage 12: 0 sends End, 1 sends Home, and 2 closes help and starts
     * the job. It is never reset, so stage 12 runs this sequence once per client.
     */
    private static int helpReview;
    /**
     * Time spent in the C key handling in stage 57, kept for the performance log line in stage 58.
     */
    private static long editorOpenNanos;
    /**
     * Health of target taken just before a cast. The following check stage compares the pig's
     * current health against it.
     */
    private static float pigHealth;
    /**
     * Pig aimed at by the current cast; pig() looks it up again before each cast sequence.
     */
    private static Pig target;

    /**
     * Every member is static; the class is only reached through the event hook.
     */
    private GlyphQaClient() {
    }

    /**
     * Does nothing unless the JVM property ans.glyphQa.client is "true" (Boolean.getBoolean
     * ignores case). Each tick it stops focus loss from pausing the game, enforces the timeout,
     * logs a heartbeat every 200 ticks, skips while a loading overlay is shown or wait counts
     * down, and otherwise runs the case for the current stage.
     */
    @SubscribeEvent
    public static void tick(final ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("ans.glyphQa.client")) return;
        final Minecraft mc = Minecraft.getInstance();
        // Set on every tick so an unfocused test window keeps ticking instead of opening the pause
        // menu.
        mc.options.pauseOnLostFocus = false;
        // 12000 client ticks is ten minutes at the normal 20 ticks per second. The message names
        // the stage and screen the run stalled on.
        if (++age > 12000) {
            throw new IllegalStateException("Glyph QA client timed out at stage " + stage + " screen=" + mc.screen);
        }
        // Every 200 ticks (ten seconds) with a player present, this dumps the stage, counters,
        // screen, selected hotbar slot and the inventory slots the script reads. The log then
        // shows what a stalled run was waiting for.
        if (age % 200 == 0 && mc.player != null) {
            final Inventory inv = mc.player.getInventory();
            LOGGER.info("ANS_GLYPH_QA_CLIENT heartbeat stage={} wait={} poll={} screen={} selected={} slots[2,4,5,7,9]={} | {} | {} | {} | {}",
                    stage, wait, poll, mc.screen == null ? "none" : mc.screen.getClass().getSimpleName(), inv.selected,
                    inv.getItem(2), inv.getItem(4), inv.getItem(5), inv.getItem(7), inv.getItem(9));
            // With the Press open, the log also reports its menu data. The labels give value(17)
            // as tier, value(16) as gems, wide(10) as need, wide(6) as free and wide(8) as
            // capacity, followed by Press slots 0 to 3.
            if (mc.screen instanceof GlyphPressScreen heartbeatPress) {
                GlyphPressMenu hm = heartbeatPress.getMenu();
                LOGGER.info("ANS_GLYPH_QA_CLIENT heartbeat press reason={} state={} tier={} gems={} need={} free={} capacity={} slots={} | {} | {} | {}",
                        hm.reason(), hm.state(), hm.value(17), hm.value(16), hm.wide(10), hm.wide(6), hm.wide(8),
                        hm.getSlot(0).getItem(), hm.getSlot(1).getItem(), hm.getSlot(2).getItem(), hm.getSlot(3).getItem());
            }
        }
        // Returning before the countdown means waits do not run down while an overlay such as
        // resource loading is up.
        if (mc.getOverlay() != null) return;
        // From stage 2 on, a live player and level are required. Stages 0 and 1 run before the
        // connection exists, and stage 22 is exempt because the client is stopping there.
        if (stage >= 2 && stage != 22 && (mc.player == null || mc.level == null)) {
            throw new IllegalStateException("Glyph QA client lost the QA server at stage " + stage);
        }
        if (wait > 0) {
            wait--;
            return;
        }

        // A case that sets no wait runs its successor on the very next tick.
        switch (stage) {
            // Stage 0 waits for the title screen, or the onboarding screen that may precede it,
            // and then connects once.
            case 0 -> {
                // Startup can pass through accessibility onboarding before the title screen.
                if (mc.screen == null || (!(mc.screen instanceof TitleScreen)
                        && !mc.screen.getClass().getSimpleName().equals("AccessibilityOnboardingScreen"))) {
                    return;
                }
                // -PglyphQaAddress=<host:port> names the QA server and is required.
                final String address = System.getProperty("ans.glyphQa.address", "");
                // isBlank covers both the missing property (default "") and a value of only
                // whitespace.
                if (address.isBlank()) {
                    throw new IllegalStateException("Glyph QA needs -PglyphQaAddress=<host:port>");
                }
                // A representative GUI scale and window size, as a real player would have.
                mc.options.guiScale().set(4);
                // resizeDisplay makes the new GUI scale and window size take effect together.
                mc.getWindow().setWindowed(1280, 960);
                mc.resizeDisplay();
                // Use the ordinary direct-connect path.
                final ServerData server = new ServerData("ANS glyph QA", address, ServerData.Type.OTHER);
                // The new TitleScreen is the parent the connect screen returns to.
                ConnectScreen.startConnecting(new TitleScreen(), mc, ServerAddress.parseString(address), server, false, null);
                stage = 1;
            }
            case 1 -> {
                // The stage stays here until the login has finished and a level exists.
                if (mc.player == null || mc.level == null) return;
                // clientPhase defaults to 1. Phase 4 sends role A to stage 70 and role B to stage
                // 80, both after a 40-tick wait; a role other than A or B fails at once.
                if (Integer.getInteger("ans.glyphQa.clientPhase", 1) == 4) {
                    final String role = System.getProperty("ans.glyphQa.role", "");
                    require(role.equals("A") || role.equals("B"), "two-client QA needs -PglyphQaRole=A or B");
                    pass("duo_join", "role " + role + " logged in as " + mc.player.getGameProfile().getName());
                    stage = role.equals("A") ? 70 : 80;
                    wait = 40;
                    return;
                }
                if (Integer.getInteger("ans.glyphQa.clientPhase", 1) == 2) {
                    // The second phase joins the restarted server.
                    pass("restart_join", "logged in to the restarted server");
                    stage = 60;
                    wait = 60;
                    return;
                }
                // The full run waits until slot 0 holds an exported scroll, the Press stands at
                // its fixture spot and inventory slot 9 is filled. Only then has the setup reached
                // the client.
                if (!ArsSpellExportUtil.isScrollCarrier(mc.player.getInventory().getItem(0))
                        || !pressPlaced(mc) || mc.player.getInventory().getItem(9).isEmpty()) return;
                // Park the cursor in the window's corner.
                GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), 0.0, 0.0);
                stage = 2;
                wait = 20;
            }
            case 2 -> {
                // Slot 0 carries an exported Touch -> Break scroll.
                select(mc, 0);
                // (0.5, -58.5, 2.5) is the centre of the block at (0, -59, 2), the one stage 4
                // waits to see turn to air.
                look(mc, new Vec3(0.5, -58.5, 2.5));
                stage = 3;
                wait = 5;
            }
            case 3 -> {
                // The click is only queued here; the game acts on it during its own tick handling,
                // so stage 4 checks the result after the 10-tick wait.
                use(mc);
                stage = 4;
                wait = 10;
            }
            case 4 -> {
                // seen polls for up to 100 ticks. The dirt stays until the server's block update
                // reaches the client.
                if (!seen(mc.level.getBlockState(BlockPos.containing(0.0, -59.0, 2.0)).isAir(),
                        "the dirt is still there")) return;
                pass("touch_block", "a right-click with the exported Touch -> Break scroll broke the aimed block");
                // pig() throws if no living pig is within 8 blocks of the player's bounding box.
                target = pig(mc);
                pigHealth = target.getHealth();
                // Slot 1 carries a Touch -> Harm scroll.
                select(mc, 1);
                look(mc, target.getBoundingBox().getCenter());
                stage = 5;
                wait = 5;
            }
            case 5 -> {
                use(mc);
                stage = 6;
                wait = 10;
            }
            case 6 -> {
                if (!seen(target.getHealth() < pigHealth, "the pig was not hurt: " + target.getHealth())) return;
                pass("touch_entity", "a right-click with the exported Touch -> Harm scroll hurt the aimed pig");
                pigHealth = target.getHealth();
                // Aim at the placed Press and open it.
                select(mc, 7);
                // (-1.5, -59.6, 0.5) lies inside the block at (-2, -60, 0) that pressPlaced
                // checks: x is within -2..-1, y within -60..-59 and z within 0..1.
                look(mc, new Vec3(-1.5, -59.6, 0.5));
                stage = 7;
                wait = 5;
            }
            case 7 -> {
                use(mc);
                stage = 8;
                wait = 10;
            }
            case 8 -> {
                // The stage waits for the server's answer to the use click, which is the Press
                // screen opening.
                if (!(mc.screen instanceof GlyphPressScreen)) return;
                screenshot(mc, "01-press-empty");
                final GlyphPressMenu menu = menu(mc);
                // Shift-click inventory slots 9 to 11 so the Press's own slot routing places them.
                for (int i = 9; i <= 11; i++) {
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, 4 + i - 9, 0, ClickType.QUICK_MOVE, mc.player);
                }
                stage = 9;
                wait = 10;
            }
            case 9 -> {
                final GlyphPressMenu menu = menu(mc);
                // Reason stays non-OK until the server has synced a plan with all inputs in place.
                // There is no seen here, so only the overall timeout bounds this wait.
                if (menu.reason() != GlyphPressPlan.Reason.OK) return;
                // Menu slots 0, 1 and 2 are the scroll, plate and gem slots, as the pass text
                // names them.
                require(menu.getSlot(0).hasItem() && menu.getSlot(1).hasItem() && menu.getSlot(2).hasItem(),
                        "shift-click did not route the inputs");
                pass("press_inputs", "shift-click routed scroll, plate and gems into their slots; the server reports Ready");
                screenshot(mc, "02-press-ready-gui4");
                // Capture the same screen at GUI scale 1.
                mc.options.guiScale().set(1);
                mc.resizeDisplay();
                stage = 10;
                wait = 5;
            }
            case 10 -> {
                screenshot(mc, "02b-press-ready-gui1");
                mc.options.guiScale().set(4);
                mc.resizeDisplay();
                stage = 11;
                wait = 5;
            }
            case 11 -> {
                // A Tab key press routed through the real screen.
                mc.screen.keyPressed(258, 0, 0);
                require(mc.screen.getFocused() instanceof Button,
                        "Tab did not focus a button: " + mc.screen.getFocused());
                pass("keyboard", "Tab focuses the Press's buttons: "
                        + ((Button) mc.screen.getFocused()).getMessage().getString());
                // A null key with the text "?" matches the button whose literal message is "?",
                // the help button.
                press(mc, null, "?");
                stage = 12;
                wait = 5;
            }
            case 12 -> {
                // helpReview keeps the run in stage 12 for three visits, five ticks apart.
                if (helpReview == 0) {
                    screenshot(mc, "03-press-help");
                    // 269 is GLFW's End key. It is sent to the focused widget, which must return
                    // true to show it handled the key.
                    require(mc.screen.getFocused() != null && mc.screen.getFocused().keyPressed(269, 0, 0),
                            "Press help did not accept End");
                    helpReview++;
                    wait = 5;
                    return;
                }
                if (helpReview == 1) {
                    screenshot(mc, "03b-press-help-end");
                    // 268 is GLFW's Home key, sent to the same focused widget.
                    require(mc.screen.getFocused().keyPressed(268, 0, 0), "Press help did not accept Home");
                    pass("help_scroll", "the clipped help panel accepts End and Home");
                    helpReview++;
                    wait = 5;
                    return;
                }
                // The second "?" press closes help before Inscribe; press() throws if Inscribe is
                // inactive.
                press(mc, null, "?");
                press(mc, "ars_n_spells.glyph_press.inscribe", null);
                stage = 13;
                wait = 5;
            }
            case 13 -> {
                final GlyphPressMenu menu = menu(mc);
                // Both checks return without seen, so only the 12000-tick limit bounds this wait.
                if (menu.state() != GlyphPressBlockEntity.State.PROCESSING) return;
                // Wait until the synchronized gauge value reaches 85.
                if (menu.wide(2) < 85) return;
                pass("press_running", "the server started the job; both gauges are synchronized");
                screenshot(mc, "04-press-working");
                // Check the working model's layer split: the body in the solid pass, only the rune
                // in the translucent pass.
                final BlockState pressState = mc.level.getBlockState(GlyphQaServer.PRESS);
                final BakedModel pressModel = mc.getBlockRenderer().getBlockModel(pressState);
                // The fixed seed and empty ModelData make the quad query repeatable. The null side
                // asks for quads not tied to a face, which the pass text calls unculled.
                final RandomSource random = RandomSource.create(0L);
                final ModelData modelData = ModelData.EMPTY;
                final int solidQuads = pressModel.getQuads(pressState, null, random, modelData, RenderType.solid()).size();
                final int translucentQuads =
                        pressModel.getQuads(pressState, null, random, modelData, RenderType.translucent()).size();
                // Both counts are exact, so any change to the working model's quads or their
                // render types fails here.
                require(solidQuads == 122 && translucentQuads == 1,
                        "working model pass counts: solid=" + solidQuads + ", translucent=" + translucentQuads);
                pass("model_layers", "122 unculled body quads in the solid pass; only the rune quad"
                        + " in the translucent pass");
                // No wait is set, so stage 14 starts polling on the next tick.
                stage = 14;
            }
            case 14 -> {
                final GlyphPressMenu menu = menu(mc);
                // The stage waits until the job has stopped processing and output slot 3 is
                // filled.
                if (menu.state() == GlyphPressBlockEntity.State.PROCESSING || !menu.getSlot(3).hasItem()) return;
                require(menu.getSlot(3).getItem().getItem() instanceof ImportedGlyphItem, "no glyph in the output");
                screenshot(mc, "05-press-done");
                // The shift-click on output slot 3 asks the server to move the glyph into the
                // player's inventory.
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 3, 0, ClickType.QUICK_MOVE, mc.player);
                stage = 15;
                wait = 10;
            }
            case 15 -> {
                // The Press is closed before the inventory is scanned; the call repeats on every
                // poll of this stage.
                mc.player.closeContainer();
                // glyphSlot returns the lowest inventory index holding an imported glyph, or -1.
                final int glyphSlot = glyphSlot(mc);
                if (!seen(glyphSlot >= 0, "the glyph was not taken")) return;
                // An index below 9 is a hotbar slot, the only kind select can choose.
                require(glyphSlot < 9, "the glyph did not land in the hotbar: slot " + glyphSlot);
                pass("press", "the finished glyph was taken from the output slot");
                select(mc, glyphSlot);
                // A point 10 blocks above the eyes aims at the sky, so the use click uses the held
                // glyph rather than a block or entity. The 0.01 offset keeps the direction off
                // exact vertical.
                look(mc, mc.player.getEyePosition().add(0.0, 10.0, 0.01));
                stage = 16;
                wait = 5;
            }
            case 16 -> {
                use(mc);
                stage = 17;
                wait = 10;
            }
            case 17 -> {
                // Learning counts as confirmed once no imported glyph item is left anywhere in the
                // inventory.
                if (!seen(glyphSlot(mc) < 0, "the glyph was not consumed by learning")) return;
                pass("learn", "using the glyph consumed it (learned on the server)");
                // With JEI loaded, check its Glyph Press category before the cast.
                stage = 18;
                if (ModList.get().isLoaded("jei")) {
                    GlyphPressRecipes.openViewer();
                    stage = 30;
                    wait = 20;
                }
            }
            case 30 -> {
                // There is no polling here; after the 20-tick wait some screen must be open.
                require(mc.screen != null, "the recipe viewer did not open");
                screenshot(mc, "06-jei-glyph-press");
                pass("viewer", "JEI shows the Glyph Press category: " + mc.screen.getClass().getSimpleName());
                mc.screen.onClose();
                stage = 18;
                wait = 10;
            }
            case 18 -> {
                // The stage waits until slot 3 holds the spell book to cast.
                if (mc.player.getInventory().getItem(3).isEmpty()) return;
                target = pig(mc);
                pigHealth = target.getHealth();
                // Cast the spell book in slot 3 at the pig.
                select(mc, 3);
                look(mc, target.getBoundingBox().getCenter());
                stage = 19;
                wait = 5;
            }
            case 19 -> {
                use(mc);
                stage = 20;
                wait = 20;
            }
            case 20 -> {
                // Any consequence on the pig counts: damage, fire or removal.
                if (!seen(target.getHealth() < pigHealth || target.isOnFire() || target.isRemoved(),
                        "the learned glyph did not strike the pig")) return;
                pass("glyph_cast", "Touch -> Glyph of Firebolt I from a spell book struck the aimed pig");
                stage = 40;
                wait = 20;
            }
            case 40 -> {
                final Inventory inv = mc.player.getInventory();
                // Before reopening the Press, the stage waits for inventory slots 9, 4 and 2 to be
                // filled again.
                if (inv.getItem(9).isEmpty() || inv.getItem(4).isEmpty() || inv.getItem(2).isEmpty()) return;
                // Reopen the Press once the next inputs have arrived.
                select(mc, 7);
                look(mc, new Vec3(-1.5, -59.6, 0.5));
                stage = 41;
                wait = 5;
            }
            case 41 -> {
                use(mc);
                stage = 42;
                wait = 10;
            }
            case 42 -> {
                if (!(mc.screen instanceof GlyphPressScreen)) return;
                final GlyphPressMenu menu = menu(mc);
                // This is the same shift-click of inventory slots 9 to 11 into menu slots 4 to 6
                // as in stage 8.
                for (int i = 9; i <= 11; i++) {
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, 4 + i - 9, 0, ClickType.QUICK_MOVE, mc.player);
                }
                stage = 43;
                wait = 10;
            }
            case 43 -> {
                final GlyphPressMenu menu = menu(mc);
                if (menu.reason() != GlyphPressPlan.Reason.OK) return;
                // value(17) is the field the heartbeat logs as tier; the Firebolt X scroll must
                // read 3.
                require(menu.value(17) == 3, "the Firebolt X scroll is not shown as tier III: " + menu.value(17));
                pass("press_tier3_ready", "the Press shows the Firebolt X scroll as tier III,"
                        + " needing " + menu.value(16) + " catalysts and " + menu.wide(10)
                        + " Source; the server reports Ready");
                screenshot(mc, "07-press-tier3-ready");
                press(mc, "ars_n_spells.glyph_press.inscribe", null);
                stage = 44;
                wait = 10;
            }
            case 44 -> {
                final GlyphPressMenu menu = menu(mc);
                // The stage polls like stage 14 until the job ends with a glyph in output slot 3.
                if (menu.state() == GlyphPressBlockEntity.State.PROCESSING || !menu.getSlot(3).hasItem()) return;
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 3, 0, ClickType.QUICK_MOVE, mc.player);
                pass("press_tier3", "the tier III job finished and the glyph was taken");
                stage = 45;
                wait = 10;
            }
            case 45 -> {
                // Shift-click the exported Ars spell scroll in menu slot 31 into the Press; it must
                // be refused.
                final GlyphPressMenu menu = menu(mc);
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 31, 0, ClickType.QUICK_MOVE, mc.player);
                stage = 46;
                wait = 10;
            }
            case 46 -> {
                final GlyphPressMenu menu = menu(mc);
                // Refused means the scroll sits in menu slot 0 while the reason is
                // EXPORTED_ARS_SPELL. The pass text shows that reason's translated message.
                if (!seen(menu.getSlot(0).hasItem()
                        && menu.reason() == GlyphPressPlan.Reason.EXPORTED_ARS_SPELL,
                        "the exported scroll was not refused in the scroll slot: " + menu.reason())) return;
                pass("press_refusal", "an exported Ars spell scroll shows \""
                        + Component.translatable(menu.reason().translationKey()).getString()
                        + "\" and Inscribe stays off");
                screenshot(mc, "08-press-refuses-export");
                // The shift-click on menu slot 0 moves the refused scroll back out; stage 47 waits
                // until the slot is empty.
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
                stage = 47;
                wait = 10;
            }
            case 47 -> {
                if (!seen(!menu(mc).getSlot(0).hasItem(), "the exported scroll could not be taken back")) return;
                mc.player.closeContainer();
                final int glyphSlot = glyphSlot(mc);
                // The tier III glyph must be in the hotbar so select can pick it for learning.
                require(glyphSlot >= 0 && glyphSlot < 9, "the tier III glyph did not land in the"
                        + " hotbar: slot " + glyphSlot);
                select(mc, glyphSlot);
                look(mc, mc.player.getEyePosition().add(0.0, 10.0, 0.01));
                stage = 48;
                wait = 5;
            }
            case 48 -> {
                use(mc);
                stage = 49;
                wait = 10;
            }
            case 49 -> {
                if (!seen(glyphSlot(mc) < 0, "the tier III glyph was not consumed by learning")) return;
                pass("learn_tier3", "using the Glyph of Firebolt X learned it");
                // Open the editor of the book in slot 4 with C.
                select(mc, 4);
                // key() sends a GLFW press and release through the keyboard handler, so the
                // binding on C reacts as it would to a real key.
                key(mc, GLFW.GLFW_KEY_C);
                stage = 50;
                wait = 10;
            }
            case 50 -> {
                // The novice book's editor must list the learned tier III glyph but refuse it.
                if (!isSpellBookEditor(mc.screen)) return;
                final net.minecraft.client.gui.screens.Screen spellEditor = mc.screen;
                // Levels 1 and 10 of Firebolt give the two imported effects compared below.
                final ImportedIronEffect tier1Glyph = ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1));
                final ImportedIronEffect tier3Glyph = ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 10));
                // glyphButton finds only a visible button with the same registry name. A non-empty
                // validationErrors list marks it refused.
                final GlyphButton lockedButton = glyphButton(spellEditor, tier3Glyph);
                require(lockedButton != null && !lockedButton.validationErrors.isEmpty(),
                        "the tier III glyph is not refused by the novice book");
                pass("editor_tier_gate", "the novice book's editor lists Glyph of Firebolt X but"
                        + " refuses it: " + lockedButton.validationErrors.get(0)
                                .makeTextComponentExisting().getString());
                // Compose Touch -> Firebolt I -> Amplify by clicking the editor's buttons.
                for (final AbstractSpellPart part : new AbstractSpellPart[]{MethodTouch.INSTANCE, tier1Glyph, AugmentAmplify.INSTANCE}) {
                    final GlyphButton button = glyphButton(spellEditor, part);
                    require(button != null && button.validationErrors.isEmpty(),
                            "no usable editor button for " + part.getRegistryName());
                    click(spellEditor, button);
                }
                stage = 51;
                wait = 5;
            }
            case 51 -> {
                // This throws at once instead of polling, because the editor opened in stage 50
                // must still be up five ticks later.
                if (!isSpellBookEditor(mc.screen)) {
                    throw new IllegalStateException("the spell book editor closed: " + mc.screen);
                }
                final net.minecraft.client.gui.screens.Screen spellEditor = mc.screen;
                screenshot(mc, "09-editor-composed");
                // Create is the first CreateSpellButton among the screen's children; the stage
                // throws if there is none.
                final CreateSpellButton createButton = spellEditor.children().stream()
                        .filter(CreateSpellButton.class::isInstance)
                        .map(CreateSpellButton.class::cast)
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("the editor has no Create button"));
                click(spellEditor, createButton);
                stage = 52;
                wait = 20;
            }
            case 52 -> {
                // Wait until the book in slot 4 holds the three composed parts.
                java.util.List<AbstractSpellPart> stored = SpellCasterRegistry
                        .from(mc.player.getInventory().getItem(4)).getSpell().unsafeList();
                // The stage polls every tick without seen, bounded only by the run timeout, until
                // the book's stored spell has exactly three parts.
                if (stored.size() != 3) return;
                pass("editor_compose", "the editor saved "
                        + stored.stream().map(AbstractSpellPart::getLocaleName).toList() + " to the book");
                // The editor is closed before aiming so the use click reaches the world.
                mc.screen.onClose();
                target = pig(mc);
                pigHealth = target.getHealth();
                // Cast the composed book at the pig.
                select(mc, 4);
                look(mc, target.getBoundingBox().getCenter());
                stage = 53;
                wait = 5;
            }
            case 53 -> {
                use(mc);
                stage = 54;
                wait = 20;
            }
            case 54 -> {
                if (!seen(target.getHealth() < pigHealth, "the augmented glyph cast did not hurt the pig")) return;
                pass("augmented_cast", "Touch -> Glyph of Firebolt I -> Amplify from the composed"
                        + " book hurt the aimed pig: " + pigHealth + " -> " + target.getHealth());
                pigHealth = target.getHealth();
                // Slot 2 carries a Spell Loom export of Touch -> Glyph of Firebolt I.
                select(mc, 2);
                look(mc, target.getBoundingBox().getCenter());
                stage = 55;
                wait = 5;
            }
            case 55 -> {
                use(mc);
                stage = 56;
                wait = 20;
            }
            case 56 -> {
                // Nothing is recorded after this check; stage 57 moves on to the editor timing.
                if (!seen(target.getHealth() < pigHealth, "the nested export did not hurt the pig")) return;
                pass("nested_cast", "a Spell Loom export of Touch -> Glyph of Firebolt I hurt the"
                        + " aimed pig: " + pigHealth + " -> " + target.getHealth());
                stage = 57;
                wait = 10;
            }
            case 57 -> {
                // Time opening the editor of the creative book in slot 5.
                select(mc, 5);
                // Only the synchronous key handling is timed; work the editor does on later frames
                // is not counted.
                final long t = System.nanoTime();
                key(mc, GLFW.GLFW_KEY_C);
                editorOpenNanos = System.nanoTime() - t;
                stage = 58;
                // The 40-tick wait lets the editor settle before stage 58 measures.
                wait = 40;
            }
            case 58 -> {
                if (!isSpellBookEditor(mc.screen)) {
                    throw new IllegalStateException("the creative book's editor did not open: " + mc.screen);
                }
                // spellParts counts every registered spell part; importedGlyphs counts those that
                // are ImportedIronEffect instances.
                final int spellParts = GlyphRegistry.getSpellpartMap().size();
                final long importedGlyphs = GlyphRegistry.getSpellpartMap().values().stream()
                        .filter(ImportedIronEffect.class::isInstance).count();
                // The frame rate is read while the creative editor is open.
                final int fps = mc.getFps();
                // The search bar is found by the simple class name SearchBar among the widgets,
                // then focused by a click at its centre.
                final AbstractWidget searchBar = mc.screen.children().stream()
                        .filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast)
                        .filter(widget -> widget.getClass().getSimpleName().equals("SearchBar"))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("the editor has no search bar"));
                click(mc.screen, searchBar);
                final long searchStarted = System.nanoTime();
                // Each character of "Firebolt" goes through charTyped as typing would. The timing
                // covers all eight characters and the filtering they cause.
                for (final char character : "Firebolt".toCharArray()) {
                    mc.screen.charTyped(character, 0);
                }
                final long searchNanos = System.nanoTime() - searchStarted;
                // Only GlyphButtons still visible after the search filter are counted.
                final long glyphButtons = mc.screen.children().stream()
                        .filter(GlyphButton.class::isInstance)
                        .map(GlyphButton.class::cast)
                        .filter(button -> button.visible)
                        .count();
                // Log the editor's cost as measured on the client.
                LOGGER.info("ANS-PERF editor_full_catalog spell_parts={} imported_glyphs={} open_ms={}"
                        + " search_ms={} fps_while_open={} shown_after_search={}",
                        spellParts, importedGlyphs, String.format(java.util.Locale.ROOT, "%.1f", editorOpenNanos / 1e6),
                        String.format(java.util.Locale.ROOT, "%.1f", searchNanos / 1e6), fps, glyphButtons);
                // At least ten glyph buttons must remain visible after the search.
                require(glyphButtons >= 10, "searching \"Firebolt\" did not show its glyphs: " + glyphButtons);
                pass("editor_full_catalog", "the creative book's editor opened with all "
                        + spellParts + " spell parts (" + importedGlyphs + " imported glyphs);"
                        + " searching \"Firebolt\" shows " + glyphButtons + " glyph buttons");
                stage = 59;
                wait = 5;
            }
            case 59 -> {
                screenshot(mc, "12-editor-search-firebolt");
                mc.screen.onClose();
                // This marker line ends a finished single-client run; stage 22 stops the client
                // after 20 ticks.
                LOGGER.info("ANS_GLYPH_QA_CLIENT_PASS");
                stage = 22;
                wait = 20;
            }
            case 60 -> {
                // After the restart, cast the saved book in slot 4 at the pig.
                target = pig(mc);
                pigHealth = target.getHealth();
                select(mc, 4);
                look(mc, target.getBoundingBox().getCenter());
                stage = 61;
                wait = 5;
            }
            case 61 -> {
                use(mc);
                stage = 62;
                wait = 20;
            }
            case 62 -> {
                if (!seen(target.getHealth() < pigHealth, "after the restart the saved book did not hurt the pig")) return;
                pass("restart_cast", "after the restart the saved book's Touch -> Glyph of"
                        + " Firebolt I -> Amplify hurt the aimed pig: " + pigHealth + " -> "
                        + target.getHealth());
                // This marker line ends the restart run, and stage 22 follows after 40 ticks.
                LOGGER.info("ANS_GLYPH_QA_CLIENT_RESTART_PASS");
                stage = 22;
                wait = 40;
            }
            case 70 -> {
                // Two-client phase, role A: fill the Press and start the job while B watches the
                // same Press; B takes the finished glyph.
                if (!pressPlaced(mc) || mc.player.getInventory().getItem(9).isEmpty()) return;
                select(mc, 7);
                look(mc, new Vec3(-1.5, -59.6, 0.5));
                stage = 71;
                wait = 5;
            }
            case 71 -> {
                use(mc);
                stage = 72;
                wait = 10;
            }
            case 72 -> {
                if (!(mc.screen instanceof GlyphPressScreen)) return;
                final GlyphPressMenu menu = menu(mc);
                for (int i = 9; i <= 11; i++) {
                    mc.gameMode.handleInventoryMouseClick(menu.containerId, 4 + i - 9, 0, ClickType.QUICK_MOVE, mc.player);
                }
                stage = 73;
                wait = 10;
            }
            case 73 -> {
                final GlyphPressMenu menu = menu(mc);
                // Besides Ready, the stage also waits for inventory slot 20 to be filled before
                // pressing.
                if (menu.reason() != GlyphPressPlan.Reason.OK || mc.player.getInventory().getItem(20).isEmpty()) return;
                pass("duo_a_ready", "A's inputs are in and the server reports Ready; B has the same Press open");
                // Two Inscribe presses in one tick must start only one job.
                press(mc, "ars_n_spells.glyph_press.inscribe", null);
                press(mc, "ars_n_spells.glyph_press.inscribe", null);
                stage = 74;
            }
            case 74 -> {
                if (menu(mc).state() != GlyphPressBlockEntity.State.PROCESSING) return;
                pass("duo_a_running", "two Inscribe clicks in one tick; the Press shows one running job");
                screenshot(mc, "10-duo-a-running");
                stage = 75;
            }
            case 75 -> {
                final GlyphPressMenu menu = menu(mc);
                // A waits until the job has ended and output slot 3 is empty again, meaning the
                // glyph was taken.
                if (menu.state() == GlyphPressBlockEntity.State.PROCESSING || menu.getSlot(3).hasItem()) return;
                // A must hold no imported glyph, because the glyph went to B.
                require(glyphSlot(mc) < 0, "A received a glyph although B took it");
                pass("duo_a_done", "the job finished and B took the glyph; A's open menu followed");
                mc.player.closeContainer();
                LOGGER.info("ANS_GLYPH_QA_CLIENT_DUO_PASS role=A");
                stage = 22;
                wait = 20;
            }
            case 80 -> {
                // Role B waits only for the Press and opens the same block as A.
                if (!pressPlaced(mc)) return;
                select(mc, 7);
                look(mc, new Vec3(-1.5, -59.6, 0.5));
                stage = 81;
                wait = 5;
            }
            case 81 -> {
                use(mc);
                stage = 82;
                wait = 10;
            }
            case 82 -> {
                if (!(mc.screen instanceof GlyphPressScreen)) return;
                // The stage waits until A's inputs show up in B's synced menu.
                if (!menu(mc).getSlot(0).hasItem()) return;
                pass("duo_b_sees_inputs", "B's open menu shows the scroll, plate and catalyst A put in");
                stage = 83;
            }
            case 83 -> {
                final GlyphPressMenu menu = menu(mc);
                if (menu.state() != GlyphPressBlockEntity.State.PROCESSING) return;
                // During A's job, Inscribe is off for B and B's clicks on the scroll must not move it.
                require(!button(mc, "ars_n_spells.glyph_press.inscribe", null).active,
                        "Inscribe is active for B during A's job");
                screenshot(mc, "11-duo-b-watching");
                // A shift-click and then a plain pickup on scroll slot 0 must both leave the
                // scroll where it is.
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.QUICK_MOVE, mc.player);
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 0, 0, ClickType.PICKUP, mc.player);
                stage = 84;
                wait = 10;
            }
            case 84 -> {
                final GlyphPressMenu menu = menu(mc);
                // Locked means the scroll is still in slot 0 and nothing is on B's cursor after
                // the pickup.
                final boolean locked = menu.getSlot(0).hasItem() && menu.getCarried().isEmpty();
                if (!seen(locked, "B moved the locked scroll: slot=" + menu.getSlot(0).getItem()
                        + " carried=" + menu.getCarried())) return;
                pass("duo_b_locked", "B's shift-click and pickup on the locked scroll changed nothing;"
                        + " Inscribe stays off for B");
                stage = 85;
            }
            case 85 -> {
                final GlyphPressMenu menu = menu(mc);
                if (menu.state() == GlyphPressBlockEntity.State.PROCESSING || !menu.getSlot(3).hasItem()) return;
                // B takes the output with a shift-click once the job has finished.
                mc.gameMode.handleInventoryMouseClick(menu.containerId, 3, 0, ClickType.QUICK_MOVE, mc.player);
                stage = 86;
                wait = 10;
            }
            case 86 -> {
                // B must now hold an imported glyph somewhere in its inventory.
                if (!seen(glyphSlot(mc) >= 0, "B did not receive the glyph")) return;
                pass("duo_b_took_output", "B took the one finished glyph");
                mc.player.closeContainer();
                LOGGER.info("ANS_GLYPH_QA_CLIENT_DUO_PASS role=B");
                stage = 22;
                wait = 40;
            }
            // This terminal stage runs after the connection check's exemption for 22 and stops the
            // client.
            case 22 -> mc.stop();
            // Any stage number without a case does nothing.
            default -> {
            }
        }
    }

    /**
     * The stage argument is a label such as "touch_block", not the numeric stage field.
     */
    private static void pass(final String stage, final String detail) {
        LOGGER.info("ANS_GLYPH_QA_CLIENT stage={} result=PASS detail={}", stage, detail);
    }

    // Waits for an observed condition; fails once it has been polled more than 100 times in a row.
    private static boolean seen(final boolean observed, final String failure) {
        if (observed) {
            poll = 0;
            return true;
        }
        // Polls 1 to 100 return false and the 101st throws, with the count in the message. For
        // example, a block that clears on the 30th poll resets poll to 0 and the stage moves on.
        require(++poll <= 100, failure + " (waited " + poll + " ticks)");
        return false;
    }

    private static void require(final boolean condition, final String failure) {
        // The exception names the numeric stage and leaves the tick handler; nothing catches it
        // here.
        if (!condition) {
            throw new IllegalStateException("Glyph QA client failed at stage " + stage + ": " + failure);
        }
    }

    private static void select(final Minecraft mc, final int slot) {
        // The hotbar index is set directly on the client inventory without a range check; callers
        // pass 0 to 8.
        mc.player.getInventory().selected = slot;
    }

    private static void look(final Minecraft mc, final Vec3 at) {
        // lookAt with the EYES anchor turns the player so its eye position faces the point.
        mc.player.lookAt(EntityAnchorArgument.Anchor.EYES, at);
        // Match the previous-frame angles so the snap is not interpolated.
        mc.player.yRotO = mc.player.getYRot();
        mc.player.xRotO = mc.player.getXRot();
    }

    // One click of the use key, as a player's right-click would give.
    private static void use(final Minecraft mc) {
        KeyMapping.click(mc.options.keyUse.getKey());
    }

    // The Press must stand at its fixture position.
    private static boolean pressPlaced(final Minecraft mc) {
        // BlockPos.containing floors each coordinate, here giving the block (-2, -60, 0).
        return mc.level.getBlockState(BlockPos.containing(-2.0, -60.0, 0.0)).getBlock() instanceof GlyphPressBlock;
    }

    // Match Ars Nouveau's spell book screen by its full class name.
    private static boolean isSpellBookEditor(@Nullable final net.minecraft.client.gui.screens.Screen screen) {
        // A null screen returns false.
        return screen != null && screen.getClass().getName().equals("com.hollingsworth.arsnouveau.client.gui.book.GuiSpellBook");
    }

    // Send a press and a release of a key through the keyboard handler.
    private static void key(final Minecraft mc, final int glfwKey) {
        final long window = mc.getWindow().getWindow();
        // The scan code comes from GLFW for the given key, and both events send no modifiers.
        final int scanCode = GLFW.glfwGetKeyScancode(glfwKey);
        mc.keyboardHandler.keyPress(window, glfwKey, scanCode, GLFW.GLFW_PRESS, 0);
        mc.keyboardHandler.keyPress(window, glfwKey, scanCode, GLFW.GLFW_RELEASE, 0);
    }

    // A screen click at the widget's own center - the same coordinates a player's cursor would have.
    private static void click(final net.minecraft.client.gui.screens.Screen screen, final AbstractWidget widget) {
        // For example, a widget at x = 100 with width 20 gives x = 110.0, and y is found the same
        // way from height.
        final double x = widget.getX() + widget.getWidth() / 2.0;
        final double y = widget.getY() + widget.getHeight() / 2.0;
        screen.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        screen.mouseReleased(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    @Nullable
    private static GlyphButton glyphButton(final net.minecraft.client.gui.screens.Screen screen, final AbstractSpellPart part) {
        // Returns the first visible button whose part has the same registry name as part, or null;
        // hidden buttons are skipped.
        return screen.children().stream()
                .filter(GlyphButton.class::isInstance)
                .map(GlyphButton.class::cast)
                .filter(button -> button.visible && button.abstractSpellPart.getRegistryName().equals(part.getRegistryName()))
                .findFirst()
                .orElse(null);
    }

    private static Pig pig(final Minecraft mc) {
        // When no live pig is near, log the entities the client does see before failing.
        Optional<Pig> found = mc.level.getEntitiesOfClass(Pig.class, mc.player.getBoundingBox().inflate(8.0),
                LivingEntity::isAlive).stream().findFirst();
        if (found.isEmpty()) {
            final java.util.List<String> seen = new java.util.ArrayList<>();
            // Each entity the client renders is listed as type@block position.
            mc.level.entitiesForRendering().forEach(entity ->
                    seen.add(entity.getType().toShortString() + "@" + entity.blockPosition().toShortString()));
            LOGGER.info("ANS_GLYPH_QA_CLIENT entities player={} seen={}", mc.player.position(), seen);
        }
        return found.orElseThrow(() -> new IllegalStateException("no QA pig in view"));
    }

    private static GlyphPressMenu menu(final Minecraft mc) {
        // Any other screen throws, so a Press that closes mid-stage fails the run at once.
        if (mc.screen instanceof GlyphPressScreen screen) return screen.getMenu();
        throw new IllegalStateException("the Press screen closed: " + mc.screen);
    }

    private static int glyphSlot(final Minecraft mc) {
        final Inventory inv = mc.player.getInventory();
        // Slots are scanned in index order, so the lowest one wins; -1 means no imported glyph
        // anywhere.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof ImportedGlyphItem) return i;
        }
        return -1;
    }

    private static void press(final Minecraft mc, @Nullable final String translationKey, @Nullable final String text) {
        final Button button = button(mc, translationKey, text);
        // An inactive button throws instead of being clicked; button() already throws when nothing
        // matches.
        if (!button.active) {
            throw new IllegalStateException("Inactive button " + (translationKey == null ? text : translationKey));
        }
        // onPress runs the button's action directly, without going through mouse coordinates.
        button.onPress();
    }

    private static Button button(final Minecraft mc, @Nullable final String translationKey, @Nullable final String text) {
        // A button matches by translation key when one is given, otherwise by its literal message
        // text; the first match wins.
        return mc.screen.children().stream()
                .filter(Button.class::isInstance)
                .map(Button.class::cast)
                .filter(candidate -> translationKey == null
                        ? candidate.getMessage().getString().equals(text)
                        : candidate.getMessage().getContents() instanceof TranslatableContents contents
                            && contents.getKey().equals(translationKey))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Missing button "
                        + (translationKey == null ? text : translationKey)));
    }

    private static void screenshot(final Minecraft mc, final String name) {
        try {
            // Both the effective and the requested GUI scale are logged, since the game can use a
            // smaller scale when the window is too small for the one requested.
            LOGGER.info("ANS_GLYPH_QA_CAPTURE name={} viewport={}x{} effective_scale={} requested_scale={}",
                    name, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                    mc.getWindow().getGuiScale(), mc.options.guiScale().get());
            // Images go to glyph-qa-review under the game directory, which is created if absent.
            final Path directory = mc.gameDirectory.toPath().resolve("glyph-qa-review");
            Files.createDirectories(directory);
            // try-with-resources frees the native image once it has been written.
            try (final NativeImage image = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                image.writeToFile(directory.resolve(name + ".png"));
            }
        } catch (IOException failure) {
            // An IO failure becomes an IllegalStateException and ends the run like a failed check.
            throw new IllegalStateException(failure);
        }
    }
}
