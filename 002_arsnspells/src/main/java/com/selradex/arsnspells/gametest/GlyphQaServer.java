/*
 * Runs a scripted end-to-end check of the glyph Press and imported Firebolt glyphs on a live
 * server. It is active only when the system property ans.glyphQa.server is true, and
 * ans.glyphQa.phase (default 1) picks the run. Login, logout, player-tick and server-tick handlers
 * share one static stage counter and advance it only when a polled condition holds, while human
 * clients do the actions. Phase 1 walks stages 0 to 10 from player ticks, then starts a timed
 * Press job once the client leaves and halts after progress is saved. Phase 4 watches two clients
 * at one Press, and any other phase checks the restarted world. Each passing check logs an
 * ANS_GLYPH_QA line, and each failed check throws IllegalStateException.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.SpellCasterRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractCaster;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.block.tile.SourceJarTile;
import com.hollingsworth.arsnouveau.common.capability.ANPlayerDataCap;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.recipe.ScrollReading;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;
import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModItemsRegistry;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Live dedicated-server judge for the glyph system's persistence and sync paths. */
@EventBusSubscriber(modid = "ars_n_spells")
public final class GlyphQaServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/GlyphQa");
    /**
     * Player spawn spot for the phase 1 and phase 4 setups. The 13 by 13 smooth-stone floor is
     * laid one block below it, at x and z from -6 to 6. After the restart, the pig is searched for
     * in a box around it.
     */
    public static final BlockPos STAND = new BlockPos(0, -60, 0);
    /**
     * Target block for the Touch -> Break scroll. Stage 1 passes as soon as this position reads as
     * air.
     */
    public static final BlockPos DIRT = new BlockPos(0, -59, 2);
    /**
     * Press and jar used by journeys one and two and by the duo phase. The jar's Source counts
     * toward sourceAround.
     */
    public static final BlockPos PRESS = new BlockPos(-2, -60, 0);
    public static final BlockPos JAR = new BlockPos(-3, -60, 1);
    /**
     * A second Press and jar for journey three, set apart from PRESS so the interrupted job has a
     * block of its own. Its chunk is x = -2 >> 4 = -1 and z = -3 >> 4 = -1, which the restart
     * phase force-loads.
     */
    public static final BlockPos RESTART_PRESS = new BlockPos(-2, -60, -3);
    public static final BlockPos RESTART_JAR = new BlockPos(-3, -60, -3);

    /**
     * Spell id behind every ImportedGlyphKey here; only levels 1, 2 and 10 are used.
     */
    private static final ResourceLocation FIREBOLT =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt");
    /**
     * Holds -1 until the tracked player joins in phase 1, which sets it to 0 and arms playerTick.
     * Phase 4 reuses it as a warm-up counter that starts from -1.
     */
    private static int age = -1;
    /**
     * Shared by every phase, with a meaning that depends on the phase. Phase 1 also uses 12 and 13
     * after JOURNEY_DONE, and a fresh server starts it at 0 for the restart checks.
     */
    private static int stage;
    /**
     * Journey-one target with default health. pigHealth is the baseline, and it is reset after
     * each accepted hit so the next stage needs a new drop.
     */
    private static Pig pig;
    private static float pigHealth;
    /**
     * Counts server ticks in the restart phase, for the 20-tick warm-up, the 20-tick log cadence
     * and the 6,000-tick timeout.
     */
    private static int restartTicks;
    /**
     * Counts only the ticks after the resumed job reached its full tick count.
     */
    private static int heldTicks;
    /**
     * Shared by restart stages 2 and 5, so stage 5's 600-tick grace counts on from whatever value
     * stage 2 left.
     */
    private static int joinedTicks;
    /** Stage sequence: 0 prepare, 1 Touch->Break scroll, 2 Touch->Harm scroll,
     *  3 press scroll I, 4 learn I, 5 cast learned I, 6 prepare journey two,
     *  7 press refusal, press scroll X and learn X, 8 compose in the spell-book editor,
     *  9 Amplify cast, 10 nested Spell-Loom scroll; 11 marks the journey done. */
    private static final int JOURNEY_DONE = 11;

    /**
     * Journey-two pig with 100 health. After the restart it is found again by a search near STAND,
     * because this field starts out null in the new process.
     */
    private static Pig target;
    /** Set once the Press has refused an exported Ars spell scroll. */
    private static boolean refusalSeen;
    /**
     * Becomes true once the tier III resource check has passed in stage 7.
     */
    private static boolean tierThreeSeen;
    /**
     * -1 means no running job has been seen yet in stage 7. The first tick with a job stores
     * plate, gem and Source counts here and in the next two fields.
     */
    private static int pressedPlates = -1;
    private static int pressedGems;
    private static int pressedSource;

    /** The two clients of the multiplayer duo phase (QaA presses, QaB tries to steal). */
    private static ServerPlayer duoA;
    private static ServerPlayer duoB;
    /**
     * Phase 4 tick counter for the 12,000-tick timeout. It starts counting before either client
     * joins.
     */
    private static int duoTicks;
    /**
     * Operation ids of every job seen on the duo Press. A second distinct id means the Press ran
     * two jobs.
     */
    private static final Set<UUID> duoJobs = new HashSet<>();
    /**
     * First player to log in while enabled, outside phase 4. The server-tick paths use it because
     * they have no player of their own.
     */
    private static ServerPlayer qaPlayer;
    /**
     * Set when the tracked player logs out in phase 1. Journey three waits for this flag.
     */
    private static boolean clientLeft;

    private GlyphQaServer() {
    }

    /**
     * Read on every call, so each handler returns at once when the property is not set to true.
     */
    private static boolean enabled() {
        return Boolean.getBoolean("ans.glyphQa.server");
    }

    /**
     * Returns 1 when the property is absent. 4 selects the two-client check, and any other value
     * selects the restart checks.
     */
    private static int phase() {
        return Integer.getInteger("ans.glyphQa.phase", 1);
    }

    @SubscribeEvent
    public static void joined(final PlayerEvent.PlayerLoggedInEvent event) {
        // In phase 4 only the names QaA and QaB are recorded, and the method returns. So qaPlayer
        // and age stay untouched, and other players are ignored.
        if (enabled() && phase() == 4 && event.getEntity() instanceof ServerPlayer player) {
            final String name = player.getGameProfile().getName();
            if (name.equals("QaA")) {
                duoA = player;
            }
            if (name.equals("QaB")) {
                duoB = player;
            }
            return;
        }
        // Only the first qualifying player is tracked. Setting age to 0 only in phase 1 is what
        // lets playerTick start.
        if (enabled() && event.getEntity() instanceof ServerPlayer player && qaPlayer == null) {
            if (phase() == 1) {
                age = 0;
            }
            qaPlayer = player;
        }
    }

    @SubscribeEvent
    public static void left(final PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the tracked player's logout counts, and only in phase 1.
        if (enabled() && phase() == 1 && event.getEntity() == qaPlayer) {
            clientLeft = true;
        }
    }

    @SubscribeEvent
    public static void playerTick(final PlayerTickEvent.Post event) {
        // Every ServerPlayer's tick passes this gate, so with several players online age rises
        // once per player per tick. The checks below use the ticking player, not qaPlayer.
        if (!enabled() || phase() != 1 || age < 0
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The pre-increment means the run throws on the 6,001st counted tick after the join.
        if (++age > 6_000) {
            throw new IllegalStateException("Glyph QA server timed out at stage " + stage);
        }
        // Ticks 0 to 59 are skipped, so the arena is built only once a minute-fraction of settling
        // time has passed after login.
        if (age < 60) {
            return;
        }
        final ServerLevel level = player.serverLevel();
        // Each case polls its condition every tick and advances only when the condition holds. A
        // stage that never passes ends in the timeout above.
        switch (stage) {
            case 0 -> {
                prepare(player, level);
                stage = 1;
            }
            case 1 -> {
                // Any way the dirt became air passes. The log line records the pig's state for
                // later stages that depend on it.
                if (level.getBlockState(DIRT).isAir()) {
                    verdict("touch_block",
                            "an exported Touch -> Break scroll broke the dirt it was aimed at");
                    LOGGER.info("ANS_GLYPH_QA pig alive={} removed={} pos={} tracked={} player={}",
                            pig.isAlive(), pig.isRemoved(), pig.position(),
                            level.getEntity(pig.getUUID()) != null, player.position());
                    stage = 2;
                }
            }
            case 2 -> {
                // A strict drop below the baseline is required. The new health then becomes the
                // baseline that stage 5 compares against.
                if (pig.getHealth() < pigHealth) {
                    verdict("touch_entity", "an exported Touch -> Harm scroll hurt the pig it "
                            + "was aimed at: " + pigHealth + " -> " + pig.getHealth());
                    pigHealth = pig.getHealth();
                    stage = 3;
                }
            }
            case 3 -> {
                final ImportedIronEffect effect =
                        ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1));
                // The job must be idle and slot 0 empty, which shows the scroll was consumed. The
                // glyph item must also be in the player's inventory. The pattern match yields
                // false if no Press stands at PRESS.
                final boolean pressed = level.getBlockEntity(PRESS) instanceof GlyphPressBlockEntity press
                        && press.job() == null && press.getItems().getStackInSlot(0).isEmpty();
                final boolean taken = player.getInventory().contains(new ItemStack(effect.getGlyph()));
                if (pressed && taken) {
                    verdict("press",
                            "the Press consumed the scroll and the player took the Glyph of Firebolt I");
                    stage = 4;
                }
            }
            case 4 -> {
                final ImportedIronEffect effect =
                        ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1));
                // Passes once the player's data capability reports the level-one Firebolt glyph as
                // known.
                if (CapabilityRegistry.getPlayerDataCap(player).knowsGlyph(effect)) {
                    verdict("learn", "using the glyph learned it");
                    final ItemStack book = new ItemStack(ItemsRegistry.NOVICE_SPELLBOOK.get());
                    SpellCasterRegistry.from(book).setSpell(new Spell(MethodTouch.INSTANCE, effect))
                            .saveToStack(book);
                    player.getInventory().setItem(3, book);
                    GlyphSessions.clearOutcomes(player.getUUID());
                    stage = 5;
                }
            }
            case 5 -> {
                // Needs both a logged EFFECT_APPLIED record for Firebolt and a visible result on
                // the pig: lower health or fire.
                final boolean applied = GlyphSessions.outcomes(player.getUUID()).stream().anyMatch(
                        o -> o.spell().equals(FIREBOLT) && o.outcome() == GlyphOutcome.EFFECT_APPLIED);
                if (applied && (pig.getHealth() < pigHealth || pig.isOnFire())) {
                    verdict("glyph_cast", "Touch -> the learned Glyph of Firebolt I from an Ars "
                            + "spell book struck the pig: " + pigHealth + " -> " + pig.getHealth());
                    stage = 6;
                }
            }
            case 6 -> {
                // Journey two: a higher-tier glyph, the spell-book editor and an Amplify cast.
                prepareJourneyTwo(player, level);
                stage = 7;
            }
            case 7 -> {
                // The cast assumes prepare left a Press at PRESS. Any other block entity makes it
                // throw.
                final GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.getBlockEntity(PRESS);
                // The level 10 variant gives the tier and the per-job gem and Source costs that
                // stage 7 checks against.
                final VariantBehavior terms =
                        GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 10));
                if (pressedPlates < 0 && press.job() != null) {
                    // The first successful budget read is the pre-job readback for the X assertions.
                    pressedPlates = press.getItems().getStackInSlot(1).getCount();
                    pressedGems = press.getItems().getStackInSlot(2).getCount();
                    pressedSource = sourceAround(level, press);
                }
                final ItemStack scroll = press.getItems().getStackInSlot(0);
                // Runs when the scroll in slot 0 reads as an exported Ars spell, which is the
                // Spell Loom carrier from prepareJourneyTwo. The plan must refuse it with exactly
                // EXPORTED_ARS_SPELL, and any other reason throws. It is checked only once.
                if (!refusalSeen && !scroll.isEmpty() && IronGlyphBridges.get().readScroll(scroll).kind()
                        == ScrollReading.Kind.EXPORTED_ARS_SPELL) {
                    final GlyphPressPlan.Reason reason = press.plan(player).reason();
                    if (reason != GlyphPressPlan.Reason.EXPORTED_ARS_SPELL) {
                        throw new IllegalStateException(
                                "An exported scroll was planned as " + reason);
                    }
                    refusalSeen = true;
                    verdict("press_refusal",
                            "the Press refuses a Spell Loom export with \""
                                    + Component.translatable(reason.translationKey()).getString()
                                    + "\"; nothing is consumed");
                }
                final ImportedIronEffect tierThree =
                        ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 10));
                // Needs a stored snapshot, an idle Press and a Glyph of Firebolt X in the
                // inventory. Each count is compared with the snapshot minus the variant's cost.
                // For example, with terms of 3 gems and 200 Source, a snapshot of 1 plate, 3 gems
                // and 10,000 Source must read 0, 0 and 9,800.
                if (!tierThreeSeen && pressedPlates >= 0 && press.job() == null
                        && player.getInventory().contains(new ItemStack(tierThree.getGlyph()))) {
                    final int plates = press.getItems().getStackInSlot(1).getCount();
                    final int gems = press.getItems().getStackInSlot(2).getCount();
                    final int source = sourceAround(level, press);
                    if (terms.tier() != 3 || plates != pressedPlates - 1
                            || gems != pressedGems - terms.pressGems()
                            || source != pressedSource - terms.pressSource()) {
                        throw new IllegalStateException("The tier III job used plates "
                                + pressedPlates + "->" + plates + ", gems " + pressedGems + "->"
                                + gems + ", Source " + pressedSource + "->" + source
                                + " for terms " + terms);
                    }
                    tierThreeSeen = true;
                    verdict("press_tier3", "a Firebolt X scroll (tier III) used exactly one plate, "
                            + terms.pressGems() + " Source Gems and " + terms.pressSource()
                            + " Source (jar and buffer " + pressedSource + " -> " + source
                            + ") and made one Glyph of Firebolt X");
                }
                // The refusal, the tier III check and the learning of X may happen in any order
                // across ticks. Stage 8 starts only when all three hold.
                if (tierThreeSeen && refusalSeen
                        && CapabilityRegistry.getPlayerDataCap(player).knowsGlyph(tierThree)) {
                    verdict("learn_tier3", "using the Glyph of Firebolt X learned it");
                    stage = 8;
                }
            }
            case 8 -> {
                // The player wrote this spell in the Ars spell book UI; the persisted
                // book is now the source of truth.
                final List<AbstractSpellPart> recipe = SpellCasterRegistry
                        .from(player.getInventory().getItem(4)).getSpell().unsafeList();
                if (recipe.equals(composed())) {
                    verdict("editor_compose", "the Ars spell book editor saved Touch -> Glyph of "
                            + "Firebolt I -> Amplify to the novice book");
                    GlyphSessions.clearOutcomes(player.getUUID());
                    // From here on the baseline comes from target, the 100-health pig, not from
                    // pig.
                    pigHealth = target.getHealth();
                    stage = 9;
                }
            }
            case 9 -> {
                // Any Firebolt EFFECT_APPLIED record since the last clear counts, together with a
                // health drop. It must report level 2, meaning Amplify raised level 1 by one, or
                // the run throws.
                final GlyphSessions.OutcomeRecord applied = applied(player);
                if (applied != null && target.getHealth() < pigHealth) {
                    if (applied.level() != 2) {
                        throw new IllegalStateException(
                                "Amplify did not raise Firebolt I to level 2: " + applied);
                    }
                    verdict("augmented_cast", "the composed Touch -> Glyph of Firebolt I -> "
                            + "Amplify ran Firebolt at effective level " + applied.level()
                            + " on the pig: " + pigHealth + " -> " + target.getHealth());
                    GlyphSessions.clearOutcomes(player.getUUID());
                    pigHealth = target.getHealth();
                    stage = 10;
                }
            }
            case 10 -> {
                // This time the record's level is only logged, not checked. Any applied Firebolt
                // outcome plus a health drop passes.
                final GlyphSessions.OutcomeRecord applied = applied(player);
                if (applied != null && target.getHealth() < pigHealth) {
                    verdict("nested_cast", "a Spell Loom export (Iron's scroll) of Touch -> "
                            + "Glyph of Firebolt I ran the imported glyph at level "
                            + applied.level() + " on the pig: " + pigHealth + " -> "
                            + target.getHealth());
                    stage = JOURNEY_DONE;
                }
            }
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void serverTick(final ServerTickEvent.Post event) {
        if (!enabled()) {
            return;
        }
        if (phase() == 1) {
            // In phase 1 the server tick has nothing to do until the player-tick journey reaches
            // stage 11.
            if (stage < JOURNEY_DONE) {
                return;
            }
            final MinecraftServer server = event.getServer();
            final ServerLevel level = server.overworld();
            // Both conditions must hold: the journey is done and the client has logged out. The
            // job is started with the qaPlayer reference left from the session.
            if (stage == JOURNEY_DONE && clientLeft) {
                // Journey three: a timed job that must survive a real server shutdown.
                startRestartJob(qaPlayer, level);
                stage = 12;
                return;
            }
            // Halt once the job has saved progress, so the next run can check that it survives.
            if (stage == 12 && level.getBlockEntity(RESTART_PRESS) instanceof GlyphPressBlockEntity press
                    && press.progress() >= 30) {
                LOGGER.info("ANS_GLYPH_QA stage=restart_saved operation={} progress={} of {}",
                        press.job().operation(), press.progress(), press.job().ticks());
                LOGGER.info("ANS_GLYPH_QA_SERVER_PHASE1_PASS");
                // Moving past 12 keeps this branch from firing again while the shutdown proceeds.
                stage = 13;
                server.halt(false);
            }
            return;
        }
        if (phase() == 4) {
            duoTick(event.getServer());
            return;
        }
        // Reaching this point means a phase other than 1 or 4, which is the check on the restarted
        // world.
        final MinecraftServer server = event.getServer();
        final ServerLevel level = server.overworld();
        if (++restartTicks > 6_000) {
            throw new IllegalStateException("Glyph QA restart phase timed out at stage " + stage);
        }
        if (restartTicks == 1) {
            // Keep the Press chunk loaded while nobody is online.
            level.setChunkForced(RESTART_PRESS.getX() >> 4, RESTART_PRESS.getZ() >> 4, true);
        }
        // Waits 19 ticks after forcing the chunk, and until the Press position is loaded, before
        // reading it.
        if (restartTicks < 20 || !level.isLoaded(RESTART_PRESS)) {
            return;
        }
        // Without a Press block entity here, control falls through to the throw at the end.
        if (level.getBlockEntity(RESTART_PRESS) instanceof GlyphPressBlockEntity press) {
            final ItemStack output = press.getItems().getStackInSlot(3);
            final int players = server.getPlayerList().getPlayerCount();
            final boolean pending = GlyphBehavior.current().ironsConfigPending();
            // Writes a watch line every 20 ticks with the job, its progress, the output slot, the
            // player count and whether Iron's config is pending.
            if (restartTicks % 20 == 0) {
                LOGGER.info("ANS_GLYPH_QA restart_watch tick={} job={} phase={} progress={} output={} lastEnd={} players={} pending={}",
                        restartTicks, press.job() != null, press.phase(), press.progress(),
                        output, press.lastEnd(), players, pending);
            }
            switch (stage) {
                case 0 -> {
                    // The job read back from disk must exist with at least the progress of 30 the
                    // previous run saved. Nobody may be online, and Iron's config must still be
                    // pending.
                    if (press.job() == null || press.progress() < 30) {
                        throw new IllegalStateException("The saved job did not survive the restart: job="
                                + press.job() + " progress=" + press.progress()
                                + " lastEnd=" + press.lastEnd());
                    }
                    if (players != 0 || !pending) {
                        throw new IllegalStateException("Expected nobody online and Iron's config pending: "
                                + "players=" + players + " pending=" + pending);
                    }
                    LOGGER.info("ANS_GLYPH_QA stage=restart_loaded operation={} progress={} of {} reserved={} pending={}",
                            press.job().operation(), press.progress(), press.job().ticks(),
                            press.reservedSource(), pending);
                    stage = 1;
                }
                case 1 -> {
                    if (press.job() == null) {
                        throw new IllegalStateException("The job ended before anyone logged in: "
                                + "lastEnd=" + press.lastEnd() + " output=" + output);
                    }
                    // The finished job must keep waiting while nobody is online and Iron's
                    // config is still pending.
                    if (press.progress() >= press.job().ticks() && ++heldTicks >= 60) {
                        if (!output.isEmpty() || players != 0 || !pending) {
                            throw new IllegalStateException("Expected a waiting job: output=" + output
                                    + " players=" + players + " pending=" + pending);
                        }
                        LOGGER.info("ANS_GLYPH_QA stage=restart_waiting progress={} of {} "
                                + "held_ticks={} reserved={} pending=true players=0",
                                press.progress(), press.job().ticks(), heldTicks,
                                press.reservedSource());
                        stage = 2;
                    }
                }
                case 2 -> {
                    // While the job exists, this stage just waits. Once a player is online and the
                    // config is no longer pending, it allows 100 more ticks before failing.
                    if (press.job() != null) {
                        if (players > 0 && !pending && ++joinedTicks > 100) {
                            throw new IllegalStateException(
                                    "A player is online but the job still waits: progress="
                                            + press.progress());
                        }
                        return;
                    }
                    // The resumed job must end with exactly one level-two Firebolt glyph in output
                    // slot 3 and an empty lastEnd.
                    final Glyph expected = ImportedGlyphRegistration.effect(
                            new ImportedGlyphKey(FIREBOLT, 2)).getGlyph();
                    if (!output.is(expected) || output.getCount() != 1 || !press.lastEnd().isEmpty()) {
                        throw new IllegalStateException("The resumed job produced " + output
                                + " lastEnd=" + press.lastEnd());
                    }
                    LOGGER.info("ANS_GLYPH_QA stage=restart_completed output={} count={} players={} pending={} reserved={}",
                            output.getItem(), output.getCount(), players, pending,
                            press.reservedSource());
                    stage = 3;
                }
                case 3 -> {
                    final ServerPlayer player = qaPlayer;
                    final ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(player);
                    final AbstractCaster<?> caster = SpellCasterRegistry.from(player.getInventory().getItem(4));
                    if (!cap.knowsGlyph(ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1)))
                            || !cap.knowsGlyph(ImportedGlyphRegistration.effect(
                            new ImportedGlyphKey(FIREBOLT, 10)))
                            || !caster.getSpell().unsafeList().equals(composed())) {
                        throw new IllegalStateException("After the restart: knows I="
                                + cap.knowsGlyph(ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1)))
                                + " X="
                                + cap.knowsGlyph(ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 10)))
                                + " book=" + caster.getSpell().unsafeList());
                    }
                    verdict("restart_knowledge", "after the restart the player still knows "
                            + "Glyph of Firebolt I and X, and the book's selected spell (slot "
                            + caster.getCurrentSlot() + ") is still Touch -> Glyph of Firebolt I "
                            + "-> Amplify");
                    // AABB(STAND) is the one-block cube, and inflating it by 8 spans x and z from
                    // -8 to 9. That covers the pig placed at x 0.5, z 3.5. The first living pig
                    // found becomes the new target.
                    target = level.getEntitiesOfClass(Pig.class, new AABB(STAND)
                                    .inflate(8), LivingEntity::isAlive).stream().findFirst()
                            .orElseThrow(() -> new IllegalStateException("The QA pig did not survive the restart"));
                    pigHealth = target.getHealth();
                    GlyphSessions.clearOutcomes(player.getUUID());
                    stage = 4;
                }
                case 4 -> {
                    // Same pass rule as journey two: any applied Firebolt record since the clear,
                    // plus a health drop on target.
                    final GlyphSessions.OutcomeRecord applied = applied(qaPlayer);
                    if (applied != null && target.getHealth() < pigHealth) {
                        verdict("restart_cast", "after the restart the saved book ran Firebolt at "
                                + "effective level " + applied.level() + " on the pig: "
                                + pigHealth + " -> " + target.getHealth());
                        LOGGER.info("ANS_GLYPH_QA_RESTART_PASS");
                        stage = 5;
                    }
                }
                case 5 -> {
                    // Halts once no players remain, or once joinedTicks passes 600.
                    if (players == 0 || ++joinedTicks > 600) {
                        // Stop once the client has left, or after a grace period.
                        stage = 4;
                        server.halt(false);
                    }
                }
                default -> {
                }
            }
            return;
        }
        // Reached only when the loaded position holds no Press block entity.
        throw new IllegalStateException("The restarted world has no Press at " + RESTART_PRESS);
    }

    /**
     * Two-client check: QaA runs the Press while QaB tries to take the locked scroll,
     * which must stay in the Press until the single job finishes.
     */
    private static void duoTick(final MinecraftServer server) {
        final ServerLevel level = server.overworld();
        // A pre-increment timeout, so the run throws on the 12,001st phase 4 tick.
        if (++duoTicks > 12_000) {
            throw new IllegalStateException("Glyph QA two-client phase timed out at stage " + stage);
        }
        final Glyph glyph =
                ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1)).getGlyph();
        switch (stage) {
            case 0 -> {
                // age starts at -1 in this phase, so after both clients are present the setup runs
                // on the 61st tick.
                if (duoA == null || duoB == null || ++age < 60) {
                    return;
                }
                // Lays the same floor as prepare. Removing and re-placing the Press and jar gives
                // a Press with no leftover job or items.
                for (int x = -6; x <= 6; x++) {
                    for (int z = -6; z <= 6; z++) {
                        level.setBlockAndUpdate(new BlockPos(x, STAND.getY() - 1, z),
                                Blocks.SMOOTH_STONE.defaultBlockState());
                    }
                }
                for (final BlockPos pos : new BlockPos[] { PRESS, JAR }) {
                    level.removeBlock(pos, false);
                }
                level.setBlockAndUpdate(PRESS, ModBlocksRegistry.GLYPH_PRESS.get().defaultBlockState());
                level.setBlockAndUpdate(JAR, BlockRegistry.SOURCE_JAR.get().defaultBlockState());
                if (level.getBlockEntity(JAR) instanceof SourceJarTile jar) {
                    jar.setSource(3_000);
                }
                final VariantBehavior terms =
                        GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 1));
                // Both clients are cleared. B gets no items at all, so any scroll B holds later
                // must have come out of the Press.
                for (final ServerPlayer player : new ServerPlayer[] { duoA, duoB }) {
                    player.setGameMode(GameType.SURVIVAL);
                    player.getInventory().clearContent();
                }
                duoA.teleportTo(level, 0.5, STAND.getY(), 0.5, 90f, 0f);
                duoB.teleportTo(level, 0.5, STAND.getY(), -1.5, 90f, 0f);
                // A gets one scroll in slot 9, one plate in slot 10 and exactly the level-one gem
                // cost in slot 11. That is the input for exactly one job.
                duoA.getInventory().setItem(9, IronGlyphBridges.get().scrollStack(FIREBOLT, 1));
                duoA.getInventory().setItem(10, new ItemStack(ModItemsRegistry.blankGlyphPlate().get()));
                duoA.getInventory().setItem(11,
                        new ItemStack(ItemsRegistry.SOURCE_GEM.get(), terms.pressGems()));
                duoA.inventoryMenu.broadcastChanges();
                LOGGER.info("ANS_GLYPH_QA stage=duo_prepared a={} b={} terms={}",
                        duoA.getGameProfile().getName(), duoB.getGameProfile().getName(), terms);
                stage = 1;
            }
            case 1 -> {
                final GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.getBlockEntity(PRESS);
                // The empty-slot-20 guard makes the marker step happen once. It runs when both
                // clients have the Press menu open and the scroll is loaded but no job has
                // started.
                if (duoA.containerMenu instanceof GlyphPressMenu && duoB.containerMenu instanceof GlyphPressMenu
                        && press.job() == null && !press.getItems().getStackInSlot(0).isEmpty()
                        && duoA.getInventory().getItem(20).isEmpty()) {
                    // Both clients have the Press open: hand A a marker item and resync A's menu.
                    duoA.getInventory().setItem(20, new ItemStack(Items.STICK));
                    duoA.containerMenu.broadcastChanges();
                    LOGGER.info("ANS_GLYPH_QA stage=duo_both_viewing");
                }
                // While the job runs, every tick checks three things. Only one operation id may
                // appear, slot 0 must still hold the scroll, and neither client may have anything
                // on the cursor or the scroll in the inventory.
                if (press.job() != null) {
                    duoJobs.add(press.job().operation());
                    if (duoJobs.size() > 1) {
                        throw new IllegalStateException("Two jobs ran for one Press: " + duoJobs);
                    }
                    if (press.getItems().getStackInSlot(0).isEmpty()) {
                        throw new IllegalStateException("The scroll left the Press while its job ran");
                    }
                    for (final ServerPlayer player : new ServerPlayer[] { duoA, duoB }) {
                        if (!player.containerMenu.getCarried().isEmpty() || player.getInventory()
                                .contains(IronGlyphBridges.get().scrollStack(FIREBOLT, 1))) {
                            throw new IllegalStateException(player.getGameProfile().getName()
                                    + " holds the locked scroll");
                        }
                    }
                    return;
                }
                // Runs once the single recorded job has ended. Scroll, plate and catalyst slots
                // must be empty, and the output must be exactly one level-one glyph.
                if (duoJobs.size() == 1) {
                    final ItemStackHandler items = press.getItems();
                    final ItemStack output = items.getStackInSlot(3);
                    if (!items.getStackInSlot(0).isEmpty() || !items.getStackInSlot(1).isEmpty()
                            || !items.getStackInSlot(2).isEmpty()
                            || !output.is(glyph) || output.getCount() != 1) {
                        throw new IllegalStateException("After the job: scroll="
                                + items.getStackInSlot(0) + " plate=" + items.getStackInSlot(1)
                                + " catalyst=" + items.getStackInSlot(2) + " output=" + output);
                    }
                    verdict("duo_job", "A's two clicks started exactly one job ("
                            + duoJobs.iterator().next() + "); its inputs never left the Press "
                            + "while B tried to take them; it used exactly the scroll, one plate "
                            + "and the catalyst and made one glyph");
                    stage = 2;
                }
            }
            case 2 -> {
                // Either client may take the glyph, but exactly one copy may exist.
                final GlyphPressBlockEntity press = (GlyphPressBlockEntity) level.getBlockEntity(PRESS);
                // Passes once the output slot is empty and the clients hold exactly one glyph
                // between them. A total of 2 keeps this stage waiting until the timeout.
                final int a = count(duoA, glyph);
                final int b = count(duoB, glyph);
                if (!press.getItems().getStackInSlot(3).isEmpty() || a + b != 1) {
                    return;
                }
                verdict("duo_output", "the single glyph went to "
                        + (b == 1 ? "QaB" : "QaA") + " (A " + a + ", B " + b
                        + "); nothing was duplicated");
                stage = 3;
            }
            case 3 -> {
                // The run ends once both clients have disconnected.
                if (server.getPlayerList().getPlayerCount() == 0) {
                    LOGGER.info("ANS_GLYPH_QA_DUO_PASS");
                    stage = 4;
                    server.halt(false);
                }
            }
            default -> {
            }
        }
    }

    private static int count(final ServerPlayer player, final Item item) {
        // Counts the cursor stack plus every slot of the player's inventory. A glyph held on the
        // cursor and nowhere else counts as 1.
        int total = player.containerMenu.getCarried().is(item)
                ? player.containerMenu.getCarried().getCount() : 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            final ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    private static void prepareJourneyTwo(final ServerPlayer player, final ServerLevel level) {
        // Level 10 is the tier III variant, and its gem cost sets the gem stack handed out below.
        final VariantBehavior terms =
                GlyphBehavior.current().variant(new ImportedGlyphKey(FIREBOLT, 10));
        if (level.getBlockEntity(JAR) instanceof SourceJarTile jar) {
            // Refills the existing jar to 10,000 Source. If it is missing, nothing is placed and
            // the setup continues.
            jar.setSource(10_000);
        }
        player.getInventory().setItem(9, IronGlyphBridges.get().scrollStack(FIREBOLT, 10));
        player.getInventory().setItem(10, new ItemStack(ModItemsRegistry.blankGlyphPlate().get()));
        player.getInventory().setItem(11, new ItemStack(ItemsRegistry.SOURCE_GEM.get(), terms.pressGems()));
        // The novice spell book takes slot 4.
        player.getInventory().setItem(4, new ItemStack(ItemsRegistry.NOVICE_SPELLBOOK.get()));
        // The creative book goes in slot 5. The novice book in slot 4 is the one stages 8 and 9
        // and the restart read.
        player.getInventory().setItem(5, new ItemStack(ItemsRegistry.CREATIVE_SPELLBOOK.get()));
        // A Spell Loom export of Touch -> Glyph of Firebolt I, for the Press refusal and the nested cast.
        player.getInventory().setItem(2, ArsSpellExportUtil.createIronsScrollCarrier(new Spell(
                MethodTouch.INSTANCE, ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1)))));
        player.inventoryMenu.broadcastChanges();
        // Unlock Amplify so the editor can compose it.
        final ANPlayerDataCap cap = CapabilityRegistry.getPlayerDataCap(player);
        cap.unlockGlyph(AugmentAmplify.INSTANCE);
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
        // The target stands where pig stood, at x 0.5, z 3.5.
        target = EntityType.PIG.create(level);
        target.moveTo(0.5, -60, 3.5, 180f, 0f);
        target.setNoAi(true);
        // A persistent, sturdier pig survives the journey-two hits and the restart.
        target.setPersistenceRequired();
        // The base value is raised before setHealth, so the 100 health is not capped at the
        // default maximum.
        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        target.setHealth(100f);
        level.addFreshEntity(target);
        // Clears outcomes so that stage 8's later clear and the casts it checks start from an
        // empty list.
        GlyphSessions.clearOutcomes(player.getUUID());
        LOGGER.info("ANS_GLYPH_QA stage=journey_two_prepared terms={} jarSource=10000", terms);
    }

    private static List<AbstractSpellPart> composed() {
        // The exact part order the book must hold: Touch, then Firebolt I, then Amplify. Both
        // stage 8 and the restart compare against it with List.equals.
        return List.of(MethodTouch.INSTANCE,
                ImportedGlyphRegistration.effect(new ImportedGlyphKey(FIREBOLT, 1)),
                AugmentAmplify.INSTANCE);
    }

    private static @Nullable GlyphSessions.OutcomeRecord applied(final ServerPlayer player) {
        // Returns the first Firebolt EFFECT_APPLIED record since the player's last clear, or null
        // when there is none.
        return GlyphSessions.outcomes(player.getUUID()).stream().filter(
                        o -> o.spell().equals(FIREBOLT) && o.outcome() == GlyphOutcome.EFFECT_APPLIED)
                .findFirst().orElse(null);
    }

    private static int sourceAround(final ServerLevel level, final GlyphPressBlockEntity press) {
        // Adds the jar's Source, the Press's free Source and its reserved Source. So moving Source
        // from the jar into the Press keeps the total. For example, 9,500 + 300 + 200 = 10,000,
        // and only consumed Source lowers it. A missing jar counts as 0.
        return (level.getBlockEntity(JAR) instanceof SourceJarTile tile ? tile.getSource() : 0)
                + press.freeSource() + press.reservedSource();
    }

    private static void verdict(final String stage, final String detail) {
        // Only passes are logged here. Failures are thrown instead.
        LOGGER.info("ANS_GLYPH_QA stage={} result=PASS detail={}", stage, detail);
    }

    private static void prepare(final ServerPlayer player, final ServerLevel level) {
        // Without the Iron's bridge the Firebolt scrolls cannot be built, so the run stops before
        // touching the world.
        if (!IronGlyphBridges.get().available()) {
            throw new IllegalStateException("Glyph QA requires Iron's");
        }
        player.setGameMode(GameType.SURVIVAL);
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                level.setBlockAndUpdate(new BlockPos(x, STAND.getY() - 1, z),
                        Blocks.SMOOTH_STONE.defaultBlockState());
            }
        }
        player.teleportTo(level, STAND.getX() + 0.5, STAND.getY(), STAND.getZ() + 0.5, 0f, 0f);
        player.getInventory().clearContent();
        // Sets the Ars mana pool to 5,000 through NativeManaAccess with the ARS_MANA unit. The
        // callback returns null because its result is unused.
        NativeManaAccess.with(player, ResourceUnit.ARS_MANA, () -> {
            final ManaCap mana = CapabilityRegistry.getMana(player);
            mana.setMaxMana(5_000);
            mana.setMana(5_000.0);
            return null;
        });
        // The Iron's mana pool also gets 5,000, for casts that draw on it.
        IronsProxyCastDriver.setMaxIronsMana(player, 5_000.0);
        IronsProxyCastDriver.setIronsMana(player, 5_000f);
        level.setBlockAndUpdate(DIRT, Blocks.DIRT.defaultBlockState());
        // Removing before placing means a Press or jar left from an earlier run is replaced, not
        // kept with its old contents. The restart spots are cleared too, so journey three places
        // its own.
        for (final BlockPos pos : new BlockPos[] { PRESS, JAR, RESTART_PRESS, RESTART_JAR }) {
            level.removeBlock(pos, false);
        }
        level.setBlockAndUpdate(PRESS, ModBlocksRegistry.GLYPH_PRESS.get().defaultBlockState());
        level.setBlockAndUpdate(JAR, BlockRegistry.SOURCE_JAR.get().defaultBlockState());
        if (level.getBlockEntity(JAR) instanceof SourceJarTile jar) {
            jar.setSource(3_000);
        }
        // The pig has default health and no AI, so it stays where the Touch scrolls are aimed.
        pig = EntityType.PIG.create(level);
        pig.moveTo(0.5, -60, 3.5, 180f, 0f);
        pig.setNoAi(true);
        level.addFreshEntity(pig);
        pigHealth = pig.getHealth();
        // Slot 0 holds the exported Touch -> Break carrier and slot 1 the Touch -> Harm one, for
        // stages 1 and 2.
        player.getInventory().setItem(0, ArsSpellExportUtil.createIronsScrollCarrier(new Spell(
                MethodTouch.INSTANCE, EffectBreak.INSTANCE)));
        player.getInventory().setItem(1, ArsSpellExportUtil.createIronsScrollCarrier(new Spell(
                MethodTouch.INSTANCE,
                EffectHarm.INSTANCE)));
        player.getInventory().setItem(9, IronGlyphBridges.get().scrollStack(FIREBOLT, 1));
        player.getInventory().setItem(10, new ItemStack(ModItemsRegistry.blankGlyphPlate().get(), 2));
        player.getInventory().setItem(11, new ItemStack(ItemsRegistry.SOURCE_GEM.get(), 4));
        // Selecting slot 0 puts the Break scroll in the player's hand.
        player.getInventory().selected = 0;
        player.inventoryMenu.broadcastChanges();
        LOGGER.info("ANS_GLYPH_QA stage=prepared player={} pig={} jarSource=3000",
                player.getGameProfile().getName(), pig.getUUID());
    }

    private static void startRestartJob(final ServerPlayer player, final ServerLevel level) {
        // Places the journey-three Press and a jar with 3,000 Source, then loads the Press slots
        // directly instead of through a menu.
        level.setBlockAndUpdate(RESTART_PRESS, ModBlocksRegistry.GLYPH_PRESS.get().defaultBlockState());
        level.setBlockAndUpdate(RESTART_JAR, BlockRegistry.SOURCE_JAR.get().defaultBlockState());
        if (level.getBlockEntity(RESTART_JAR) instanceof SourceJarTile jar) {
            jar.setSource(3_000);
        }
        final GlyphPressBlockEntity press =
                (GlyphPressBlockEntity) level.getBlockEntity(RESTART_PRESS);
        // A level-two Firebolt scroll gives a job that the shutdown can interrupt.
        press.getItems().setStackInSlot(0, IronGlyphBridges.get().scrollStack(FIREBOLT, 2));
        press.getItems().setStackInSlot(1, new ItemStack(ModItemsRegistry.blankGlyphPlate().get()));
        press.getItems().setStackInSlot(2, new ItemStack(ItemsRegistry.SOURCE_GEM.get(), 4));
        // inscribe must return OK, because any other reason would leave no job for the shutdown to
        // interrupt.
        final GlyphPressPlan.Reason reason = press.inscribe(player);
        if (reason != GlyphPressPlan.Reason.OK) {
            throw new IllegalStateException("The restart job could not start: " + reason);
        }
        LOGGER.info("ANS_GLYPH_QA stage=restart_job_started operation={}", press.job().operation());
    }
}
