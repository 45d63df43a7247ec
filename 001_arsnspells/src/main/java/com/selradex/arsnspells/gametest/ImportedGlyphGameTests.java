/*
 * Runs server-side game tests that check each imported glyph across registration, round-trip
 * serialization and dormancy, and, when the Iron's mod is present, learning, every cast path,
 * costs, cooldowns and cast sessions. Every Iron's-dependent test first returns through
 * OptionalModGate when the mod is absent, so only the first three tests run everywhere. A test
 * builds a recipe from glyph() parts, casts it with cast() from a native Ars book in the main
 * hand, then checks health, effects, mana and GlyphSessions records, which are keyed by the
 * player's UUID. Tests that wait on flight, charge or channel either poll until their timeout or
 * step through a sequence of waits and actions. The only state shared between tests is the
 * remembered projectile lifespan, which one batch raises and its after-batch hook restores.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.ArsNouveauAPI;
import com.hollingsworth.arsnouveau.api.mana.IManaCap;
import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.ISpellValidator;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.entity.EntityProjectileSpell;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentExtendTime;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectInvisibility;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.GlyphCastSession;
import com.selradex.arsnspells.glyph.GlyphFamily;
import com.selradex.arsnspells.glyph.GlyphSessions;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlanner;
import com.selradex.arsnspells.network.CrossCastRequestPacket;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.target.TargetHint;
import com.selradex.arsnspells.util.ArsSpellIntegrity;
import com.selradex.arsnspells.util.SpellAnalysis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The imported Iron's glyphs, end to end: registration, serialization and
 * dormancy everywhere, and, where Iron's is loaded, learning, the cast paths
 * that carry the recipe's target into the native Iron's spell, costs and
 * session handling.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ImportedGlyphGameTests {

    /**
     * Iron's spell id strings that several tests reuse; glyph() turns each one into a
     * ResourceLocation and pairs it with a level to find the imported part.
     */
    private static final String FIREBOLT = "irons_spellbooks:firebolt";
    private static final String CHAIN_LIGHTNING = "irons_spellbooks:chain_lightning";
    private static final String FIREBALL = "irons_spellbooks:fireball";
    /**
     * Batch name that links the long-lifespan test to afterLifespanBatch, so the raised projectile
     * lifespan is put back only after that batch has run.
     */
    private static final String LIFESPAN_BATCH = "ans_glyph_lifespan";

    /**
     * Projectile lifespan as it stood before the lifespan batch changed it. It is null outside
     * that batch, so only the first test of a batch records the value and a repeated run cannot
     * record the already raised one. It is volatile because the test and the after-batch hook
     * write it from different callbacks.
     */
    private static volatile Integer lifespanBeforeBatch;

    // -------------------------------------------------------------------
    // Everywhere, Iron's absent or not.
    // -------------------------------------------------------------------

    @GameTest(m_177046_ = "platform")
    public static void registration_everyCatalogGlyphIsAnArsPartWithAnItem(GameTestHelper helper) {
        // Live catalog after registration. It is compared against a freshly parsed copy of the
        // shipped resource, so the check holds even if the live catalog also carries definitions
        // from other sources.
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
        ImportedGlyphCatalog shipped;
        // try-with-resources accepts a null stream and simply skips closing it, so a missing
        // resource is reported by the check below and not by a close call.
        try (InputStream in = ImportedGlyphCatalog.class
                .getResourceAsStream("/ars_n_spells/iron_glyph_catalog.json")) {
            helper.m_246336_(in != null, "the shipped catalog is in the jar");
            shipped = ImportedGlyphCatalog.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException unreadable) {
            // A stream that exists but cannot be read is a broken build, not a failed assertion,
            // so it is rethrown unchecked and surfaces as a test error.
            throw new IllegalStateException(unreadable);
        }
        // The exact count pins the shipped catalog's size, so adding or dropping entries in the
        // resource has to be matched here on purpose.
        helper.m_246336_(shipped.size() == 1110,
                "the shipped catalog registers 1,110 glyphs, got " + shipped.size());
        // Inclusion runs one way only: every shipped glyph id must resolve in the live catalog,
        // while extra live entries are not counted as failures.
        helper.m_246336_(shipped.definitions().stream().allMatch(d -> catalog.byGlyphId(d.glyphId()).isPresent()),
                "every shipped identity is registered");
        // Each live definition must be resolvable twice: through Ars's glyph registry, where it
        // must be an ImportedIronEffect, and through the Forge item registry under the same id, so
        // it can exist as an item.
        for (ImportedGlyphDefinition definition : catalog.definitions()) {
            AbstractSpellPart part = GlyphRegistry.getSpellPart(definition.glyphId());
            helper.m_246336_(part instanceof ImportedIronEffect,
                    definition.glyphId() + " must be an imported Ars part");
            helper.m_246336_(ForgeRegistries.ITEMS.containsKey(definition.glyphId()),
                    definition.glyphId() + " must have its glyph item");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void serialization_importedPartSurvivesASpellRoundTrip(GameTestHelper helper) {
        // Level 3 is used so the round trip also proves the level survives inside the glyph id and
        // not only the spell name.
        ImportedIronEffect firebolt = glyph(FIREBOLT, 3);
        Spell spell = new Spell(MethodTouch.INSTANCE, firebolt, AugmentAmplify.INSTANCE);

        // The recipe is serialized and then checked for ids that fail to resolve back to parts; an
        // imported id that decodes as missing would make a saved spell lose its glyph.
        CompoundTag tag = spell.serialize();
        helper.m_246336_(ArsSpellIntegrity.missingGlyphIds(tag).isEmpty(),
                "every imported id must decode, never as missing");
        Spell decoded = Spell.fromTag(tag);
        // Reference equality is deliberate: the decoded part must be the same registered instance,
        // not an equal copy. Index 1 is the imported glyph because the recipe is Touch, Firebolt
        // III, Amplify, three parts in that order.
        helper.m_246336_(decoded.recipe.size() == 3 && decoded.recipe.get(1) == firebolt,
                "the decoded recipe must hold the same imported part at the same level, got " + decoded.recipe);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void dormancy_followsIronsPresence(GameTestHelper helper) {
        // glyph() gives the part, and definition() gives the catalog entry that GlyphAvailability
        // judges.
        ImportedGlyphDefinition heal = glyph("irons_spellbooks:heal", 1).definition();
        GlyphAvailability.Status status = GlyphAvailability.status(heal);

        // The expected status depends on the environment, so this one test is valid whether Iron's
        // is loaded or not.
        if (IronsCompat.isLoaded()) {
            helper.m_246336_(status.available(), "Heal I must be available with Iron's loaded, got " + status.reason());
        } else {
            helper.m_246336_(status.reason() == GlyphAvailability.Reason.IRONS_ABSENT,
                    "without Iron's every imported glyph must be dormant, got " + status.reason());
            // Without Iron's the part must also report itself disabled, not only carry the
            // IRONS_ABSENT reason.
            helper.m_246336_(!glyph("irons_spellbooks:heal", 1).isEnabled(),
                    "a dormant glyph is hidden and skipped by Ars");
        }
        helper.m_177412_();
    }

    // -------------------------------------------------------------------
    // Learning the Ars glyph from the book
    // -------------------------------------------------------------------

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_learning_consumesOneGlyphOnceAndKeepsKnownOnes(GameTestHelper helper) {
        // Every Iron's-only test opens with this gate and returns at once when the mod is absent,
        // before any Iron's call is made.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_learn");
        // Survival mode matters here because the checks below rely on the glyph stack shrinking
        // when it is used.
        player.m_143403_(GameType.SURVIVAL);
        ImportedIronEffect heal = glyph("irons_spellbooks:heal", 2);
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElseThrow(IllegalStateException::new);
        helper.m_246336_(!cap.knowsGlyph(heal), "a fresh player must not know the glyph");

        // Two glyphs in the stack allow two checks: the first use must leave one, and a second use
        // on an already known glyph must still leave one.
        ItemStack stack = new ItemStack(heal.getGlyph(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // Uses the held stack through the player's game mode, the same route a right click takes,
        // so learning runs through the real item-use path.
        player.f_8941_.m_6261_(player, helper.m_177100_(), stack, InteractionHand.MAIN_HAND);

        helper.m_246336_(cap.knowsGlyph(heal), "using the glyph must teach it");
        helper.m_246336_(stack.m_41613_() == 1, "learning must consume exactly one glyph, left " + stack.m_41613_());

        player.f_8941_.m_6261_(player, helper.m_177100_(), stack, InteractionHand.MAIN_HAND);
        helper.m_246336_(stack.m_41613_() == 1, "a known glyph must not be consumed again");
        // Heal III is a separate glyph id from Heal II, so knowing one level must not count as
        // knowing another.
        helper.m_246336_(!cap.knowsGlyph(glyph("irons_spellbooks:heal", 3)), "learning Heal II must not grant Heal III");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_learning_respectsIronsOwnLearningRequirement(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_learn_eld");
        player.m_143403_(GameType.SURVIVAL);
        // Abyssal Shroud is the eldritch spell in this test: Iron's requires it to be learned
        // first, which makes it fit for checking the extra requirement.
        ImportedIronEffect shroud = glyph("irons_spellbooks:abyssal_shroud", 1);
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElseThrow(IllegalStateException::new);

        ItemStack stack = new ItemStack(shroud.getGlyph());
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        player.f_8941_.m_6261_(player, helper.m_177100_(), stack, InteractionHand.MAIN_HAND);
        // A refused learn must leave both the Ars knowledge and the item count unchanged; a single
        // check covers both.
        helper.m_246336_(!cap.knowsGlyph(shroud) && stack.m_41613_() == 1,
                "an eldritch glyph must not be learned before the spell is learned in Iron's, and must not be consumed");

        // Once the spell is learned on the Iron's side, the same stack is used again and must now
        // teach the glyph.
        IronsGlyphTestSupport.learn(player, "irons_spellbooks:abyssal_shroud");
        player.f_8941_.m_6261_(player, helper.m_177100_(), stack, InteractionHand.MAIN_HAND);
        helper.m_246336_(cap.knowsGlyph(shroud),
                "once learned in Iron's, the glyph can be learned in Ars");
        helper.m_177412_();
    }

    // -------------------------------------------------------------------
    // Cast paths
    // -------------------------------------------------------------------

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_selfHeal_healsTheCasterAndStartsIronsCooldown(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_self_heal");
        player.m_143403_(GameType.SURVIVAL);
        // Ars mana is funded so that the cost of the cast cannot be what refuses it; cooldowns are
        // cleared so an earlier test on this player cannot block Heal.
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.clearCooldowns(player);

        cast(helper, player, new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 1)));
        // The health checks rest on the caster starting at 10 health, the value every later
        // comparison also uses; healing shows as any value above it.
        helper.m_246336_(player.m_21223_() > 10.0F,
                "Self -> Iron's Heal must heal the caster, health " + player.m_21223_());
        helper.m_246336_(IronsGlyphTestSupport.onCooldown(player, "irons_spellbooks:heal"),
                "the imported Heal must start Iron's own cooldown for irons_spellbooks:heal");
        // An instant cast must open and close its session within the same call, so no session may
        // be left active afterwards.
        helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                "a finished instant cast leaves no open session");

        // A different level of the same spell observes Iron's cooldown:
        // cooldowns are per spell, not per glyph.
        float healed = player.m_21223_();
        player.m_21153_(10.0F);
        cast(helper, player, new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 2)));
        helper.m_246336_(player.m_21223_() == 10.0F,
                "a different level of the same Iron's spell shares its cooldown: Heal II must be refused while Heal is cooling down (first cast healed to " + healed + ")");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_touchSlow_slowsTheMobItWasAimedAt(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_touch_slow");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        // Aims at the centre of the pig's bounding box so Touch resolves on the pig and not on the
        // ground around it.
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);

        cast(helper, player, new Spell(MethodTouch.INSTANCE, glyph("irons_spellbooks:slow", 1)));
        // The cast has a charge: nothing may land before it completes.
        helper.m_246336_(!IronsGlyphTestSupport.slowed(pig),
                "a long cast must not land before its charge completes");
        // Drives the native cast until it finishes, so the charge completes inside the test
        // without waiting on real time.
        IronsProxyCastDriver.tickUntilCastEnds(player);
        helper.m_246336_(IronsGlyphTestSupport.slowed(pig),
                "Touch -> Iron's Slow must slow the mob Touch resolved");
        helper.m_246336_(!IronsGlyphTestSupport.slowed(player),
                "Touch -> Iron's Slow must not slow the caster");
        helper.m_177412_();
    }

    /**
     * Chain Lightning can need several ticks to reach the pig, so this test gets a 100-tick
     * timeout and polls its check until then.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_touchChainLightning_strikesTheMobItWasAimedAt(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_touch_chain");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);
        // Health is taken before the cast. Either a drop from it or the pig being removed (killed
        // outright) counts as a hit.
        float before = pig.m_21223_();

        cast(helper, player, new Spell(MethodTouch.INSTANCE, glyph(CHAIN_LIGHTNING, 1)));
        // Before anything is polled, the caster must still have exactly 10 health, which proves
        // the chain did not start at the caster.
        helper.m_246336_(player.m_21223_() == 10.0F, "the chain must not start at the caster");

        helper.m_177361_(() -> helper.m_246336_(pig.m_21223_() < before || pig.m_213877_(),
                "Touch -> Iron's Chain Lightning (an instant targeted spell) must strike the mob Touch resolved"));
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_touchFirebolt_deliversItsProjectileToTheMob(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_touch_bolt");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);
        float before = pig.m_21223_();

        cast(helper, player, new Spell(MethodTouch.INSTANCE, glyph(FIREBOLT, 1)));
        // Firebolt can hurt, kill or only ignite the pig within the polling window, so any of
        // those three counts as the projectile having arrived.
        helper.m_177361_(() -> helper.m_246336_(pig.m_21223_() < before || pig.m_213877_() || pig.m_6060_(),
                "the Firebolt must reach and hurt the mob Touch resolved"));
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_selfFirebolt_launchesAlongTheCastersAim(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_self_bolt");
        // Looking straight up makes the projectile's climb a sign that it followed the caster's
        // aim and not a target found by Touch or Projectile.
        TouchRegressionGameTests.lookAtSky(player);
        IronsGlyphTestSupport.clearCooldowns(player);

        // The box is the player's block grown by 4 in every direction. Projectiles already there
        // are counted first, so only projectiles added by this cast can pass the check.
        AABB around = new AABB(player.m_20183_()).m_82400_(4);
        int before = IronsGlyphTestSupport.magicProjectilesNear(player, around);
        cast(helper, player, new Spell(MethodSelf.INSTANCE, glyph(FIREBOLT, 1)));
        helper.m_246336_(IronsGlyphTestSupport.magicProjectilesNear(player, around) > before,
                "Self -> Firebolt must launch the native projectile");
        helper.m_246336_(IronsGlyphTestSupport.anyRisingProjectileOwnedBy(player, around),
                "a Self Firebolt flies along the caster's own aim (straight up here) and is owned by the caster");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_casterOnlyGlyph_withTouch_isRefused(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_touch_heal");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);

        Spell spell = new Spell(MethodTouch.INSTANCE, glyph("irons_spellbooks:heal", 1));
        // The editor's validator is asked first: a Touch recipe carrying a Self-only glyph must
        // produce at least one error.
        List<SpellValidationError> errors = ArsNouveauAPI.getInstance()
                .getSpellCraftingSpellValidator().validate(spell.recipe);
        helper.m_246336_(!errors.isEmpty(),
                "the editor must reject Touch -> Iron's Heal (Self only)");

        // The book cast still runs, to show that a recipe that slips past the editor does not heal
        // the caster as a fallback target.
        cast(helper, player, spell);
        helper.m_246336_(player.m_21223_() == 10.0F,
                "Touch -> Iron's Heal must not silently heal the caster");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_survival_importedLegIsChargedOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_paid_once");
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.clearCooldowns(player);

        // Ars mana before the cast; the amount spent is compared against a computed expectation
        // after it.
        double before = TouchRegressionGameTests.arsMana(player);
        int ironsCost = IronsGlyphTestSupport.manaCost("irons_spellbooks:heal", 1);
        cast(helper, player, new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 1)));

        // The total is the native form plus ONE scaled Iron's spell leg,
        // never two.
        double spent = before - TouchRegressionGameTests.arsMana(player);
        // Expected cost is the Self form cost plus one Iron's Heal cost scaled by the configured
        // cross-cast multiplier. For example, a form cost of 10, a Heal cost of 25 and a
        // multiplier of 0.5 give 10 + 12.5 = 22.5. A spend of 45, which charges the leg twice,
        // fails the check.
        double multiplier = AnsConfig.CROSS_CAST_COST_MULTIPLIER.get();
        double formCost = MethodSelf.INSTANCE.getCastingCost();
        double expected = formCost + ironsCost * multiplier;
        // A tolerance just over 1 allows for rounding to whole mana, while still catching a second
        // Iron's leg or a missing one.
        helper.m_246336_(Math.abs(spent - expected) < 1.01,
                "expected " + expected + " (Self " + formCost + " + Heal " + ironsCost + " x " + multiplier + "), spent " + spent);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_training_creditsTheRootCastOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_training");
        IronsGlyphTestSupport.clearCooldowns(player);

        Spell spell = new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 1));
        // The school is taken from the spell analysis, so Heal has to land in Iron's Holy school
        // for the affinity check below to count the right school.
        String school = SpellAnalysis.analyze(spell).schoolKey();
        helper.m_246336_("irons_spellbooks:holy".equals(school),
                "an imported Heal belongs to Iron's Holy school, got " + school);

        // Affinity is read for the same spell before and after a single cast. The difference must
        // be exactly 1, which rules out a second credit from the imported effect running inside
        // the root cast.
        int before = TouchRegressionGameTests.affinity(player, spell);
        cast(helper, player, spell);
        int gained = TouchRegressionGameTests.affinity(player, spell) - before;
        // The root cast credits its school once; the imported effect inside
        // it does not credit a second time.
        helper.m_246336_(gained == 1, "one root cast must credit its school exactly once, got " + gained);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_knowledgeBonus_levelsOfOneSpellCountOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_bonus");
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player).orElseThrow(IllegalStateException::new);
        IManaCap mana = CapabilityRegistry.getMana(player).orElseThrow(IllegalStateException::new);
        // The configured bonus per glyph; each known distinct spell is expected to raise maximum
        // mana by this amount.
        int perGlyph = ServerConfig.GLYPH_MAX_BONUS.get();

        // Align the bonus with what the player already knows before taking
        // the baseline.
        mana.setGlyphBonus(cap.getKnownGlyphs().size());
        int baseline = ManaUtil.getMaxMana(player);

        // Unlocks Firebolt levels 1 to 3, three distinct glyph ids of one Iron's spell, before the
        // bonus is recalculated from the known glyphs.
        for (int level = 1; level <= 3; level++) {
            cap.unlockGlyph(glyph(FIREBOLT, level));
        }
        mana.setGlyphBonus(cap.getKnownGlyphs().size());

        // Three levels of the SAME spell are one known spell: one bonus under
        // per_spell granularity, not three.
        int perSpell = ManaUtil.getMaxMana(player);
        // The expected difference is one bonus, not three. For example, with 15 per glyph, a
        // baseline of 100 must become 115, and 145 would mean each level was counted.
        helper.m_246336_(perSpell - baseline == perGlyph,
                "three levels of Firebolt must add one glyph's bonus (" + perGlyph + ") under per_spell, added " + (perSpell - baseline));

        // Reading the maximum again without changing anything must give the same number, so the
        // adjustment is not applied again on each read.
        helper.m_246336_(ManaUtil.getMaxMana(player) == perSpell,
                "the adjusted maximum must be stable across recalculation");

        // Heal is a different Iron's spell, so adding its first level must raise the maximum by a
        // further whole bonus.
        cap.unlockGlyph(glyph("irons_spellbooks:heal", 1));
        mana.setGlyphBonus(cap.getKnownGlyphs().size());
        helper.m_246336_(ManaUtil.getMaxMana(player) - perSpell == perGlyph,
                "a different Iron's spell counts as a glyph of its own");
        helper.m_177412_();
    }

    /**
     * Fireball is a long cast, so this test gets 200 ticks to cover the charge, the resumed recipe
     * and the session closing.
     */
    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_longFireball_holdsTheRecipeUntilItsNativeCastCompletes(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_long_ball");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);

        // Invisibility follows the imported Fireball in the recipe. The pig gaining invisibility
        // marks the moment the rest of the recipe resumes, and its target shows where it resumed.
        cast(helper, player, new Spell(MethodTouch.INSTANCE,
                glyph(FIREBALL, 1),
                EffectInvisibility.INSTANCE));

        // Fireball charges in Iron's own cast slot; the rest of the recipe
        // must wait for the charge.
        helper.m_246336_(IronsGlyphTestSupport.casting(player)
                        && FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                "Fireball is a long cast: it must be charging in Iron's own cast slot");
        // Directly after the cast, while Iron's reports Fireball as the charging spell, the
        // trailing Invisibility must not have reached the pig.
        helper.m_246336_(!pig.m_21023_(MobEffects.f_19609_),
                "the rest of the recipe must wait for the charge");

        IronsProxyCastDriver.tickUntilCastEnds(player);
        // After the charge is driven to its end, the check is polled until the trailing effect is
        // on the same pig and no session is open for the caster.
        helper.m_177361_(() -> {
            helper.m_246336_(pig.m_21023_(MobEffects.f_19609_),
                    "once the Fireball completes, the rest of the recipe resumes at the same target");
            helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                    "and its session closes");
        });
    }

    // -------------------------------------------------------------------
    // Matrix: catalog, families, augments
    // -------------------------------------------------------------------

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_catalogCoversEveryLoadedSpellAtEveryLevel(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        List<String> missing = new ArrayList<>();
        // Maps each spell that Iron's registers in this run to its maximum level; this map is the
        // live side of a comparison in both directions.
        Map<ResourceLocation, Integer> live = IronsGlyphTestSupport.playerSpells();
        for (Map.Entry<ResourceLocation, Integer> entry : live.entrySet()) {
            List<ImportedGlyphDefinition> levels = ImportedGlyphCatalog.get().levelsOf(entry.getKey());
            // Fewer catalog levels than Iron's maximum means some castable level has no glyph.
            if (levels.size() < entry.getValue()) {
                missing.add(entry.getKey() + " has " + levels.size() + " of " + entry.getValue() + " levels");
            }
            // Every level up to the level-10 envelope gets an identity; a
            // level Iron's cannot cast is dormant, never missing.
            if (levels.size() < 10) {
                missing.add(entry.getKey() + " reserves only " + levels.size()
                        + " levels, not the level-10 envelope");
            }
            // Each castable level must also resolve to a registered Ars part through the id its
            // key encodes, not only appear in the catalog.
            for (int level = 1; level <= entry.getValue(); level++) {
                if (GlyphRegistry.getSpellPart(new ImportedGlyphKey(entry.getKey(), level).glyphId()) == null) {
                    missing.add(entry.getKey() + " level " + level + " is not a registered glyph");
                }
            }
        }
        helper.m_246336_(missing.isEmpty(), "uncovered Iron's spells: " + missing);

        // And the other way: every catalogued spell is either registered by
        // the loaded build or explained as dormant without its spell.
        String build = ModList.get().getModContainerById("irons_spellbooks")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("");
        List<String> unexplained = new ArrayList<>();
        for (ResourceLocation spell : ImportedGlyphCatalog.get().spells()) {
            // Version data is read from level 1 of each spell, on the rule that all levels of one
            // spell share it.
            ImportedGlyphDefinition first = ImportedGlyphCatalog.get().levelsOf(spell).get(0);
            boolean claimedPresent = first.ironsVersions().contains(build);
            if (live.containsKey(spell)) {
                // A spell the loaded build registers must be catalogued for
                // that build when the shipped catalogue knows the build.
                boolean shipped = first.source().startsWith(
                        "ars_n_spells/ars_n_spells/iron_glyph_catalog.json");
                if (shipped
                        && ImportedGlyphCatalog.get().ironsBuilds().contains(build)
                        && !claimedPresent) {
                    unexplained.add(spell + " is registered by " + build + " but not catalogued for it");
                }
            } else if (!claimedPresent
                    && dormantWithoutItsSpell(GlyphAvailability.status(first).reason())) {
                // Not in this build: the build rule explains it.
            } else {
                unexplained.add(spell + " is catalogued for " + first.ironsVersions()
                        + " but not registered, status " + GlyphAvailability.status(first).reason());
            }
        }
        helper.m_246336_(unexplained.isEmpty(), "catalog and loaded registry disagree: " + unexplained);
        helper.m_177412_();
    }

    /**
     * Reasons that say the spell itself is absent rather than that the
     * player lacks its learning spell.
     */
    private static boolean dormantWithoutItsSpell(GlyphAvailability.Reason reason) {
        // Only these two reasons count as the spell being absent. Any other dormancy reason for an
        // unregistered spell is treated as unexplained by the caller.
        return reason == GlyphAvailability.Reason.SPELL_MISSING
                || reason == GlyphAvailability.Reason.PACKAGE_MISSING;
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_everyFamilyAtItsMinimumAndMaximumLevel(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // One spell of each adapter family.
        String[] representatives = {
                "irons_spellbooks:heal",
                "irons_spellbooks:slow",
                "irons_spellbooks:firebolt",
                "irons_spellbooks:teleport",
                "irons_spellbooks:summon_vex",
        };
        // Collects the family of level 1 of each representative; at the end it must equal every
        // GlyphFamily constant, so adding a family without a representative here fails the test.
        Set<GlyphFamily> families = EnumSet.noneOf(GlyphFamily.class);
        for (String id : representatives) {
            ResourceLocation spell = new ResourceLocation(id);
            List<ImportedGlyphDefinition> levels = ImportedGlyphCatalog.get().levelsOf(spell);
            helper.m_246336_(!levels.isEmpty(), id + " must be catalogued");
            families.add(levels.get(0).family());

            // Iron's own maximum for the spell; the catalog must hold at least that many levels,
            // and both ends of the range are pressed.
            int max = IronsGlyphTestSupport.maxLevel(id);
            helper.m_246336_(levels.size() >= max,
                    id + " must have a glyph per level 1-" + max);

            // Presses at both ends of the level range.
            for (int level : new int[]{1, max}) {
                ItemStack scroll = GlyphPressGameTests.scroll(id, level);
                GlyphPressPlan plan =
                        GlyphPressPlanner.plan(
                                scroll, GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(64),
                                ItemStack.f_41583_, null, 100000);
                helper.m_246336_(plan.ok() && GlyphPressGameTests.isGlyph(plan.output(), id, level),
                        id + " level " + level + " must press into exactly its glyph, got " + plan.reason());
            }

            // Beyond a cap Iron's does not yet register, the identity exists
            // but is dormant.
            int registered = ImportedGlyphCatalog.get().registeredMax(spell);
            // Only when the catalog registers more levels than Iron's can cast is there a reserved
            // level max + 1 to check; it must exist and report LEVEL_UNSUPPORTED.
            if (max < registered) {
                Optional<ImportedGlyphDefinition> above =
                        ImportedGlyphCatalog.get().byKey(new ImportedGlyphKey(spell, max + 1));
                helper.m_246336_(above.isPresent()
                                && GlyphAvailability.status(above.get()).reason()
                                == GlyphAvailability.Reason.LEVEL_UNSUPPORTED,
                        id + " level " + (max + 1) + " must be a dormant reserved identity, got "
                                + above.map(d -> GlyphAvailability.status(d).reason()).orElse(null));
            }
            // Past the reserved levels there is no identity, and level 0 is
            // not a glyph id.
            helper.m_246336_(ImportedGlyphCatalog.get().byKey(new ImportedGlyphKey(spell, registered + 1)).isEmpty(),
                    id + " level " + (registered + 1) + " must not exist");
            // A hand-built id of the form iron/namespace/path/level_0 must fail to decode, which
            // keeps level 0 out of the id space even though it follows the same pattern.
            helper.m_246336_(ImportedGlyphKey.decode(
                            new ResourceLocation("ars_n_spells", "iron/" + spell.m_135827_() + "/"
                                    + spell.m_135815_() + "/level_0")).isEmpty(),
                    "level 0 is not a glyph id");
        }
        helper.m_246336_(families.size() == GlyphFamily.values().length,
                "the representatives must cover every adapter family, covered " + families);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 300)
    public static void ironsLoaded_touchRayOfSiphoning_channelsIntoTheMobThenResumes(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_channel");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        // Give the mob room to survive several pulses.
        pig.m_21051_(Attributes.f_22276_).m_22100_(400.0D);
        pig.m_21153_(400.0F);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);

        // The trailing Invisibility shows when the rest of the recipe resumes.
        cast(helper, player, new Spell(MethodTouch.INSTANCE,
                glyph("irons_spellbooks:ray_of_siphoning", 1),
                EffectInvisibility.INSTANCE));

        // Ray of Siphoning must occupy Iron's own cast slot right after the cast, while the
        // trailing Invisibility is still held back.
        helper.m_246336_("irons_spellbooks:ray_of_siphoning".equals(IronsGlyphTestSupport.castingSpell(player)),
                "Ray of Siphoning channels in Iron's own cast slot");
        helper.m_246336_(!pig.m_21023_(MobEffects.f_19609_),
                "the rest of the recipe waits for the channel");

        IronsProxyCastDriver.tickUntilCastEnds(player);
        helper.m_177361_(() -> {
            // After the channel ends, the pig must be below 400 health, have the trailing effect,
            // and the caster's session must be closed; all three are polled together until the
            // timeout.
            helper.m_246336_(pig.m_21223_() < 400.0F,
                    "the channel's pulses must drain the mob Touch hit");
            helper.m_246336_(pig.m_21023_(MobEffects.f_19609_),
                    "when the channel ends the recipe resumes at the same target");
            helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                    "and the session closes");
        });
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_projectileChainLightning_strikesTheMobTheProjectileHit(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_proj_chain");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);
        float before = pig.m_21223_();

        // The Projectile form carries Chain Lightning to whatever the projectile hits; the pig
        // must be damaged or removed, while the caster stays at exactly 10 health.
        cast(helper, player, new Spell(MethodProjectile.INSTANCE, glyph(CHAIN_LIGHTNING, 1)));
        helper.m_177361_(() -> {
            helper.m_246336_(pig.m_21223_() < before || pig.m_213877_(),
                    "the chain must strike the mob the projectile hit");
            helper.m_246336_(player.m_21223_() == 10.0F, "and never the caster");
        });
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_touchLightningBolt_strikesTheBlockTouchHit(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_touch_bolt2");
        BlockPos dirt = TouchRegressionGameTests.dirtInFront(helper);
        // Bottom-centre of the dirt block, turned into world coordinates; it is both the aim point
        // and the point the bolt's distance is measured from.
        Vec3 target = helper.m_177227_(Vec3.m_82512_(dirt));
        TouchRegressionGameTests.aimAt(player, target);
        IronsGlyphTestSupport.clearCooldowns(player);

        // Lightning Bolt calls a bolt at its target: where it lands shows
        // the origin.
        cast(helper, player, new Spell(MethodTouch.INSTANCE, glyph("irons_spellbooks:lightning_bolt", 1)));

        // Searches for lightning bolts in a box 16 blocks around the target block. Every bolt
        // found must be within 2 blocks of the target, so a bolt at the caster's position fails
        // even when another one lands right.
        List<LightningBolt> bolts = helper.m_177100_()
                .m_142425_(EntityType.f_20465_,
                        new AABB(BlockPos.m_274446_(target)).m_82400_(16), bolt -> true);
        helper.m_246336_(!bolts.isEmpty(), "Touch -> Lightning Bolt must call a bolt down");
        helper.m_246336_(bolts.stream().allMatch(b -> b.m_20182_().m_82554_(target) < 2.0),
                "the bolt must strike the block Touch hit, not the caster: "
                        + bolts.stream().map(b -> b.m_20182_().toString()).toList());
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_augmentMatrix_levelAugmentsWithinRangeOnly(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ISpellValidator validator = ArsNouveauAPI.getInstance().getSpellCraftingSpellValidator();
        AugmentAmplify amplify = AugmentAmplify.INSTANCE;
        AugmentDampen dampen = AugmentDampen.INSTANCE;
        AugmentExtendTime extend = AugmentExtendTime.INSTANCE;

        // A level-augmentable glyph takes them only inside the range the
        // glyph itself offers.
        helper.m_246336_(validator.validate(new Spell(MethodSelf.INSTANCE,
                        glyph("irons_spellbooks:heal", 1), amplify).recipe).isEmpty(),
                "Amplify on Heal I is allowed");
        // Dampen on level 1 would ask for level 0, below the range, so the validator must report
        // an error.
        helper.m_246336_(!validator.validate(new Spell(MethodSelf.INSTANCE,
                        glyph("irons_spellbooks:heal", 1), dampen).recipe).isEmpty(),
                "Dampen below level 1 is refused");
        int max = IronsGlyphTestSupport.maxLevel("irons_spellbooks:heal");
        // Amplify on the maximum level would ask for max + 1, above Iron's range, so it must be
        // refused as well.
        helper.m_246336_(!validator.validate(new Spell(MethodSelf.INSTANCE,
                        glyph("irons_spellbooks:heal", max), amplify).recipe).isEmpty(),
                "Amplify above the spell's maximum is refused");

        // An augment the glyph does not advertise is refused.
        helper.m_246336_(!validator.validate(new Spell(MethodSelf.INSTANCE,
                        glyph("irons_spellbooks:heal", 1), extend).recipe).isEmpty(),
                "an augment the glyph does not advertise is refused");

        // And the augment actually changes what Iron's casts: observe the
        // level the cast reports, not the mana behind it.
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_augments");
        IronsGlyphTestSupport.clearCooldowns(player);

        int amplified = IronsGlyphTestSupport.castLevelOf(player, "irons_spellbooks:heal",
                () -> cast(helper, player, new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 1), amplify)));
        helper.m_246336_(amplified == 2, "Amplify must make Iron's cast Heal I at level 2, cast at " + amplified);
        // Cooldowns are cleared between the two casts because both use Heal, and the second would
        // otherwise be refused on the first one's cooldown.
        IronsGlyphTestSupport.clearCooldowns(player);

        int dampened = IronsGlyphTestSupport.castLevelOf(player, "irons_spellbooks:heal",
                () -> cast(helper, player, new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 3), dampen)));
        helper.m_246336_(dampened == 2, "Dampen must make Iron's cast Heal III at level 2, cast at " + dampened);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_sharedBook_unlearnedPlayerIsRefusedAndLearnsNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        String shroud = "irons_spellbooks:abyssal_shroud";
        // The effect with the same id as the spell; both players have it removed first, so having
        // it later means the cast resolved.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation(shroud));
        helper.m_246336_(effect != null, "Iron's registers the Abyssal Shroud effect");
        Spell spell = new Spell(MethodSelf.INSTANCE, glyph(shroud, 1));

        ServerPlayer owner = TouchRegressionGameTests.aimingPlayer(helper, "glyph_share_owner");
        ServerPlayer other = TouchRegressionGameTests.aimingPlayer(helper, "glyph_share_other");
        // Both players get identical setup, funding and a clean state; the only difference between
        // them is the learning step that follows.
        for (ServerPlayer player : new ServerPlayer[]{owner, other}) {
            player.m_143403_(GameType.SURVIVAL);
            TouchRegressionGameTests.fundArs(player);
            IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
            IronsGlyphTestSupport.clearCooldowns(player);
            player.m_21195_(effect);
        }

        // Only the owner learns the spell in Iron's; the other player uses the same recipe without
        // having learned it.
        IronsGlyphTestSupport.learn(owner, shroud);

        // The learner casts it. The unlearned player carrying a book with the
        // SAME spell on it does not — the cast resolves nothing, charges
        // nothing, and learns nothing.
        cast(helper, owner, spell);
        helper.m_246336_(owner.m_21023_(effect), "the player who learned it in Iron's casts it");

        // Ars mana is read before the refused cast, so an exact equality afterwards proves the
        // refusal charged nothing at all.
        double before = TouchRegressionGameTests.arsMana(other);
        cast(helper, other, spell);
        helper.m_246336_(!other.m_21023_(effect),
                "the same spell is refused for a player who has not learned it");
        helper.m_246336_(TouchRegressionGameTests.arsMana(other) == before,
                "and the refusal costs nothing");
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(other).orElseThrow(IllegalStateException::new);
        // Neither side may gain knowledge from the refused cast: not the Ars glyph and not the
        // Iron's spell.
        helper.m_246336_(!cap.knowsGlyph(glyph(shroud, 1)) && !IronsGlyphTestSupport.learned(other, shroud),
                "casting a shared spell grants neither the Ars glyph nor the Iron's spell");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_projectileTeleport_sendsTheCasterWhereTheProjectileLanded(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_proj_tp");
        BlockPos dirt = TouchRegressionGameTests.dirtInFront(helper);
        Vec3 target = helper.m_177227_(Vec3.m_82512_(dirt));
        TouchRegressionGameTests.aimAt(player, target);
        IronsGlyphTestSupport.clearCooldowns(player);

        Vec3 start = player.m_20182_();
        // One-slot array filled by the teleport watcher with the destination; an array is used
        // because the lambdas below cannot reassign a local variable.
        Vec3[] sent = new Vec3[1];
        Object watch = IronsGlyphTestSupport.watchTeleports(player, sent);
        cast(helper, player, new Spell(MethodProjectile.INSTANCE, glyph("irons_spellbooks:teleport", 1)));
        // From this instant the player looks at the sky, so where they end up
        // can only have come from the projectile landing, not from their aim.
        TouchRegressionGameTests.lookAtSky(player);

        // Waits until a teleport is seen, then stops watching and checks it. The destination must
        // be more than 0.5 blocks from the start point and under 2.5 from the target, and the dirt
        // must still be dirt.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(sent[0] != null,
                        "Iron's Teleport must run where the projectile lands"))
                .m_177562_(() -> {
                    IronsGlyphTestSupport.stopWatching(watch);
                    helper.m_246336_(sent[0].m_82554_(start) > 0.5,
                            "the destination must not be where the caster stands: " + sent[0]);
                    // Distance from the target rather than overlap with its box.
                    helper.m_246336_(sent[0].m_82554_(target) < 2.5,
                            "Iron's must send the caster to where the projectile landed, not along their look: "
                                    + sent[0] + " vs " + target);
                    helper.m_246336_(helper.m_177232_(dirt).m_60713_(Blocks.f_50493_),
                            "the block is not affected");
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_touchSummonVex_summonsAtTheTargetOwnedByTheCaster(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_touch_vex");
        BlockPos dirt = TouchRegressionGameTests.dirtInFront(helper);
        Vec3 target = helper.m_177227_(Vec3.m_82512_(dirt));
        TouchRegressionGameTests.aimAt(player, target);
        IronsGlyphTestSupport.clearCooldowns(player);

        // The vexes must be recorded by Iron's as THIS caster's summons.
        AABB around = new AABB(BlockPos.m_274446_(target)).m_82400_(4);
        cast(helper, player, new Spell(MethodTouch.INSTANCE, glyph("irons_spellbooks:summon_vex", 1)));
        // Summon Vex must be charging right after the cast, and is then driven to the end before
        // ownership is polled.
        helper.m_246336_(IronsGlyphTestSupport.casting(player),
                "Summon Vex is a long cast: it charges in Iron's own slot");
        IronsProxyCastDriver.tickUntilCastEnds(player);
        helper.m_177361_(() -> helper.m_246336_(IronsGlyphTestSupport.summonsOwnedBy(player, around) >= 1,
                "the vexes must appear by the target Touch hit, recorded by Iron's as the caster's summons"));
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_nativeCastInProgress_isNeverCancelledByAnImportedGlyph(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // A native Iron's cast in progress must never be taken over or
        // cancelled by an imported glyph resolving during it.
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_native_slot");
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
        IronsGlyphTestSupport.clearCooldowns(player);

        // Two delayed recipes first, so both resolve while the native slot
        // is busy.
        cast(helper, player, new Spell(MethodSelf.INSTANCE,
                EffectDelay.INSTANCE,
                glyph("irons_spellbooks:heal", 1)));
        cast(helper, player, new Spell(MethodTouch.INSTANCE,
                EffectDelay.INSTANCE,
                glyph("irons_spellbooks:slow", 1)));
        // The delayed Heal has not resolved yet, shown by the caster still having exactly 10
        // health.
        helper.m_246336_(player.m_21223_() == 10.0F,
                "the delayed Heal has not resolved yet");

        // The native Fireball charges and owns the slot.
        ItemStack ironsBook = IronsProxyCastDriver.nativeBook(FIREBALL);
        // Starts a native Fireball from an Iron's book through spell selection index 0. Both the
        // start and Fireball holding the slot must hold before the sequence begins.
        helper.m_246336_(IronsProxyCastDriver.initiateViaSpellSelection(player, ironsBook, 0)
                        && FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                "a native Fireball must be charging");

        // Waits for the delayed Heal to raise health. Twenty ticks later, Fireball must still be
        // the charging spell and the pig must not be slowed; then the charge is driven to its end
        // and no session may be left.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(player.m_21223_() > 10.0F,
                        "the delayed instant Heal resolves during the charge"))
                .m_177546_(20, () -> {
                    helper.m_246336_(FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                            "the native Fireball is still charging: neither glyph took over or cancelled the slot");
                    helper.m_246336_(!IronsGlyphTestSupport.slowed(pig),
                            "the charged Slow was refused while the slot was busy");

                    IronsProxyCastDriver.tickUntilCastEnds(player);
                    helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                            "both sessions close");
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_nested_importedGlyphInAnExportedScrollRunsOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // An Ars spell exported as an Iron's scroll runs its imported Heal
        // leg exactly once per scroll use.
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, "glyph_nested");
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.clearCooldowns(player);

        Spell spell = new Spell(MethodSelf.INSTANCE, glyph("irons_spellbooks:heal", 1));
        // Exports the Ars recipe as an Iron's scroll carrier with the given arguments. An empty
        // result means the export failed, which the next check reports.
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(
                spell, "Nested", "arcane", "spell/heal", "");
        helper.m_246336_(!carrier.m_41619_(), "the Ars spell must export to an Iron's scroll");

        player.m_21008_(InteractionHand.MAIN_HAND, carrier);
        // Records the cast ids Iron's reports while the scroll is used through the cross-cast
        // handler. Counting ids with the Heal prefix shows how many times Heal ran for that single
        // use.
        List<String> events = IronsProxyCastDriver.onCastEvents(player,
                () -> CrossCastingHandler.serverHandleCast(player, player.m_21205_(),
                        InteractionHand.MAIN_HAND, CrossCastRequestPacket.Action.CAST, UUID.randomUUID()));

        helper.m_246336_(player.m_21223_() > 10.0F,
                "the exported spell's imported Heal must resolve");

        // Iron's itself records how often it casts Heal: one scroll use must
        // be exactly one cast.
        long heals = events.stream().filter(id -> id.startsWith("irons_spellbooks:heal")).count();
        helper.m_246336_(heals == 1,
                "Iron's must see exactly one Heal cast for one scroll use, saw " + events);
        helper.m_246336_(IronsGlyphTestSupport.onCooldown(player, "irons_spellbooks:heal"),
                "the nested Heal starts its own cooldown");
        helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                "the nested session closes");
        helper.m_177412_();
    }

    // -------------------------------------------------------------------
    // The flight of a projectile is not the resolution of its recipe
    // -------------------------------------------------------------------

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_projectileMiss_theSpellCanBeCastAgainAtOnce(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // Caster in survival mode, funded in both pools and without cooldowns, looking up, so both
        // projectiles miss and stay in flight.
        ServerPlayer player = payingCaster(helper, "glyph_miss_recast");
        TouchRegressionGameTests.lookAtSky(player);

        double before = TouchRegressionGameTests.arsMana(player);
        // The two parts of the price: the Ars Projectile form cost, and Firebolt's Iron's cost
        // scaled by the cross-cast multiplier.
        double arsLeg = MethodProjectile.INSTANCE.getCastingCost();
        double ironsLeg = IronsGlyphTestSupport.manaCost(FIREBOLT, 1)
                * AnsConfig.CROSS_CAST_COST_MULTIPLIER.get();
        Spell spell = new Spell(MethodProjectile.INSTANCE, glyph(FIREBOLT, 1));

        // Two casts in a row while the first projectile is still flying; the second must be
        // admitted and not refused as pending.
        cast(helper, player, spell);
        cast(helper, player, spell);

        // Both casts are admitted while the first is still in flight; only
        // the newest still holds Iron's price.
        List<EntityProjectileSpell> flying = ownProjectiles(player, 16);
        // Checks run while both bolts fly. Only one session may still hold the Iron's price, so
        // the spend is two Ars legs plus one Iron's leg; for example, with 5 and 10 that is 2 × 5
        // + 10 = 20.
        try {
            helper.m_246336_(records(player, "admission", "refused message.ars_n_spells.glyph.refused.pending") == 0,
                    "the second cast must not be refused as pending: "
                            + GlyphSessions.records(player.m_20148_()));
            helper.m_246336_(flying.size() == 2,
                    "both casts must launch their projectile, found " + flying.size());
            helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 1,
                    "only the newest cast still holds Iron's price, active "
                            + GlyphSessions.activeFor(player.m_20148_()));
            double spent = before - TouchRegressionGameTests.arsMana(player);
            helper.m_246336_(Math.abs(spent - (2 * arsLeg + ironsLeg)) < 1.01,
                    "two Ars legs (" + arsLeg + ") and one held Iron's leg (" + ironsLeg
                            + ") expected, spent " + spent);
        } finally {
            // The bolts must not land on a later caster.
            discard(flying);
        }

        // Discarding the projectiles must close both sessions. Afterwards only the two Ars legs
        // stay spent, for example 10 with the figures above, because the held Iron's leg is
        // refunded.
        helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                "both sessions close with their projectiles");
        double kept = before - TouchRegressionGameTests.arsMana(player);
        helper.m_246336_(Math.abs(kept - 2 * arsLeg) < 1.01,
                "the unused Iron's hold comes back, only the Ars legs are kept: " + kept);
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_twoFlightsOfOneSpell_onlyTheFirstLandingRuns(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // Two casts of the same recipe in flight both land. The first landing
        // starts the cooldown; the second is refused at resolution on it.
        ServerPlayer player = payingCaster(helper, "glyph_two_flights");
        // A pig with 500 health, so both landings can hit it without killing it and the second
        // landing still has a target.
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        double before = TouchRegressionGameTests.arsMana(player);
        double arsLeg = MethodProjectile.INSTANCE.getCastingCost();
        double ironsLeg = IronsGlyphTestSupport.manaCost(CHAIN_LIGHTNING, 1)
                * AnsConfig.CROSS_CAST_COST_MULTIPLIER.get();

        Spell spell = new Spell(MethodProjectile.INSTANCE, glyph(CHAIN_LIGHTNING, 1));
        List<String> casts = new ArrayList<>();
        // Records each Iron's cast for this player from now on; the list later proves Chain
        // Lightning ran only once.
        Object watch = IronsGlyphTestSupport.watchCasts(player, casts);
        cast(helper, player, spell);
        cast(helper, player, spell);

        helper.m_246336_(ownProjectiles(player, 8).size() == 2,
                "both casts are admitted and fly: " + GlyphSessions.records(player.m_20148_()));

        // Waits until both sessions close, then checks the record: one landing ran its effect, the
        // other was refused on cooldown. The Iron's price was kept once, Chain Lightning is
        // cooling down, and nothing is held any more.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                        "both flights land and their sessions close"))
                .m_177562_(() -> {
                    IronsGlyphTestSupport.stopWatching(watch);
                    List<GlyphSessions.CastRecord> history = GlyphSessions.records(player.m_20148_());
                    helper.m_246336_(records(player, "execution", "effect_applied") == 1,
                            "exactly one landing runs: " + history);
                    helper.m_246336_(records(player, "execution",
                                    "refused message.ars_n_spells.glyph.refused.cooldown") == 1,
                            "the other is refused on the cooldown the first started: " + history);
                    helper.m_246336_(casts.stream().filter(CHAIN_LIGHTNING::equals).count() == 1,
                            "Iron's casts Chain Lightning once: " + casts);
                    double spent = before - TouchRegressionGameTests.arsMana(player);
                    helper.m_246336_(Math.abs(spent - (2 * arsLeg + ironsLeg)) < 1.01,
                            "two Ars legs (" + arsLeg + ") and Iron's price (" + ironsLeg
                                    + ") once expected, spent " + spent);
                    helper.m_246336_(IronsGlyphTestSupport.onCooldown(player, CHAIN_LIGHTNING),
                            "the first landing started Iron's cooldown");
                    helper.m_246336_(GlyphSessions.activeFor(player.m_20148_()) == 0,
                            "nothing is held any more");
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 100)
    public static void ironsLoaded_cooldownStartedInFlight_refusesTheLanding(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // The cooldown comes into force not at admission but before the
        // landing executes: the landing is refused and Iron's price is given
        // back.
        ServerPlayer player = payingCaster(helper, "glyph_cd_in_flight");
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        double before = TouchRegressionGameTests.arsMana(player);
        double arsLeg = MethodProjectile.INSTANCE.getCastingCost();

        List<String> casts = new ArrayList<>();
        Object watch = IronsGlyphTestSupport.watchCasts(player, casts);
        cast(helper, player, new Spell(MethodProjectile.INSTANCE, glyph(CHAIN_LIGHTNING, 1)));
        helper.m_246336_(ownProjectiles(player, 8).size() == 1, "the cast is admitted and flies");

        // Start Iron's cooldown NOW, exactly as a concurrent cast would.
        IronsGlyphTestSupport.startCooldown(player, CHAIN_LIGHTNING);

        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                        "the projectile lands and its session closes"))
                .m_177562_(() -> {
                    IronsGlyphTestSupport.stopWatching(watch);
                    List<GlyphSessions.CastRecord> history = GlyphSessions.records(player.m_20148_());
                    helper.m_246336_(records(player, "execution",
                                    "refused message.ars_n_spells.glyph.refused.cooldown") == 1,
                            "the landing is refused on the cooldown: " + history);
                    // No execution record and an empty cast list together prove nothing from
                    // Iron's reached the pig.
                    helper.m_246336_(records(player, "execution", "effect_applied") == 0
                                    && casts.isEmpty(),
                            "no Iron's effect runs at the pig: " + history + " " + casts);
                    double spent = before - TouchRegressionGameTests.arsMana(player);
                    // Only the Ars leg stays spent: the Iron's leg held at admission is returned
                    // when the landing is refused.
                    helper.m_246336_(Math.abs(spent - arsLeg) < 1.01,
                            "only the Ars leg (" + arsLeg + ") is kept, Iron's price is given back; spent " + spent);
                })
                .m_177543_();
    }

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_sameGlyphTwiceInOneCast_bothRun(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // The same glyph twice inside one cast: both occurrences run.
        ServerPlayer player = payingCaster(helper, "glyph_twice_one");
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        List<String> casts = new ArrayList<>();
        Object watch = IronsGlyphTestSupport.watchCasts(player, casts);
        // Watching stops in finally, so the watcher is not left running if the cast throws.
        try {
            // Touch with the same Chain Lightning glyph twice. Both must run and Iron's must
            // report two casts, because the cooldown started by the first occurrence does not
            // apply to the second occurrence of the same cast.
            cast(helper, player, new Spell(MethodTouch.INSTANCE,
                    glyph(CHAIN_LIGHTNING, 1), glyph(CHAIN_LIGHTNING, 1)));
        } finally {
            IronsGlyphTestSupport.stopWatching(watch);
        }

        List<GlyphSessions.CastRecord> history = GlyphSessions.records(player.m_20148_());
        helper.m_246336_(records(player, "execution", "effect_applied") == 2,
                "both occurrences run: " + history);
        helper.m_246336_(casts.stream().filter(CHAIN_LIGHTNING::equals).count() == 2,
                "Iron's casts Chain Lightning twice: " + casts);
        // The cooldown the cast itself started must not refuse its own
        // later execution.
        helper.m_246336_(records(player, "execution",
                        "refused message.ars_n_spells.glyph.refused.cooldown") == 0,
                "a cooldown the cast started itself refuses none of its own executions: " + history);
        helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                "the instant cast's session closes");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_chargingChild_stillRefusesItsSpell(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // While a charging Fireball holds the slot, a second cast of the same
        // spell is refused at admission and pays nothing.
        ServerPlayer player = payingCaster(helper, "glyph_charge_again");
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

        // The first Fireball is cast through Touch and left charging; the second attempt is made
        // while it still holds the slot.
        cast(helper, player, new Spell(MethodTouch.INSTANCE, glyph(FIREBALL, 1)));
        helper.m_246336_(IronsGlyphTestSupport.casting(player)
                        && FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                "Fireball is a long cast: it charges in Iron's own cast slot");

        // The second cast uses a generic carrier and a request aimed at the pig's entity id. A
        // false result means it did not resolve.
        ItemStack carrier = TouchRegressionGameTests.genericCarrier(
                new Spell(MethodTouch.INSTANCE, glyph(FIREBALL, 1)));
        player.m_21008_(InteractionHand.MAIN_HAND, carrier);
        helper.m_246336_(!TouchRegressionGameTests.request(player, carrier, TargetHint.entity(pig.m_19879_())),
                "the second cast does not resolve");
        List<GlyphSessions.CastRecord> history = GlyphSessions.records(player.m_20148_());
        // Exactly one pending refusal at admission, and still only the first cast's session, show
        // the refused attempt opened nothing and paid nothing.
        helper.m_246336_(records(player, "admission", "refused message.ars_n_spells.glyph.refused.pending") == 1,
                "the second cast is refused while the first one's Fireball charges: " + history);
        helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).size() == 1,
                "the refused cast opens no session");
        helper.m_246336_(FIREBALL.equals(IronsGlyphTestSupport.castingSpell(player)),
                "and the charge is untouched");

        // Cancelling the native charge must close the first cast's session as well; this is polled
        // until the timeout.
        IronsGlyphTestSupport.cancelNativeCast(player);
        helper.m_177361_(() -> helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                "the cancelled child closes its session"));
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200)
    public static void ironsLoaded_lateDelivery_afterItsSessionExpired_saysSo(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // A projectile that outlives its session is refused as expired, and
        // the unused Iron's price is given back.
        ServerPlayer player = payingCaster(helper, "glyph_late_expired");
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.lookAtSky(player);

        double before = TouchRegressionGameTests.arsMana(player);
        double arsLeg = MethodProjectile.INSTANCE.getCastingCost();

        cast(helper, player, new Spell(MethodProjectile.INSTANCE, glyph(CHAIN_LIGHTNING, 1)));
        List<EntityProjectileSpell> flying = ownProjectiles(player, 8);
        helper.m_246336_(flying.size() == 1, "the cast is admitted and flies");
        // The projectile is pinned in the air, so it cannot land before its session has been
        // expired on purpose.
        hover(helper, flying.get(0));

        // Forces this player's sessions past their lifetime. The watcher starts after this, so it
        // records only what the late landing causes.
        GlyphSessions.expireForTesting(player.m_20148_());
        List<String> casts = new ArrayList<>();
        Object watch = IronsGlyphTestSupport.watchCasts(player, casts);

        // Waits for the lifetime rule to close the session, checks that only the Ars leg stays
        // spent, and then drops the projectile onto the pig. It then waits for an expired refusal
        // and checks that nothing ran and nothing more was charged.
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                        "the lifetime bound closes the session"))
                .m_177562_(() -> {
                    double spent = before - TouchRegressionGameTests.arsMana(player);
                    helper.m_246336_(Math.abs(spent - arsLeg) < 1.01,
                            "the expired cast's Iron's hold is given back, spent " + spent);
                    landOn(flying.get(0), pig);
                })
                .m_177552_(() -> helper.m_246336_(records(player, "execution",
                                "refused message.ars_n_spells.glyph.refused.expired") == 1,
                        "the late landing is refused as expired: " + GlyphSessions.records(player.m_20148_())))
                .m_177562_(() -> {
                    IronsGlyphTestSupport.stopWatching(watch);
                    discard(flying);
                    helper.m_246336_(casts.isEmpty()
                                    && records(player, "execution", "effect_applied") == 0,
                            "nothing runs: " + casts);
                    double spent = before - TouchRegressionGameTests.arsMana(player);
                    helper.m_246336_(Math.abs(spent - arsLeg) < 1.01,
                            "and nothing more is paid, spent " + spent);
                })
                .m_177543_();
    }

    /**
     * The projectile lifespan is raised for this batch and restored by
     * {@link #afterLifespanBatch}.
     */
    @GameTest(m_177046_ = "platform", m_177043_ = LIFESPAN_BATCH, m_177042_ = 1800)
    public static void ironsLoaded_longProjectileLifespan_aLateLandingStillRuns(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;

        // The Ars projectile lifespan setting. Its original value is saved once per batch, then
        // raised to 90 so the flight can outlast a 60-second bound.
        ForgeConfigSpec.IntValue lifespan = MethodProjectile.INSTANCE.PROJECTILE_TTL;
        if (lifespanBeforeBatch == null) lifespanBeforeBatch = lifespan.get();
        TestConfig.set(lifespan, 90);

        ServerPlayer player = payingCaster(helper, "glyph_long_flight");
        Pig pig = sturdyPig(helper);
        TouchRegressionGameTests.lookAtSky(player);

        cast(helper, player, new Spell(MethodProjectile.INSTANCE, glyph(CHAIN_LIGHTNING, 1)));
        List<EntityProjectileSpell> flying = ownProjectiles(player, 8);
        helper.m_246336_(flying.size() == 1, "the cast is admitted and flies");
        hover(helper, flying.get(0));
        List<GlyphCastSession> sessions = GlyphSessions.forPlayer(player.m_20148_());
        // The open session's lifetime must equal the value GlyphSessions derives for a 90-second
        // flight, so the raised setting is shown to have set the session's lifetime.
        helper.m_246336_(sessions.size() == 1
                        && sessions.get(0).lifetimeTicks() == GlyphSessions.lifetimeFor(90L),
                "the session lives as long as a 90-second flight plus the margin: "
                        + (sessions.isEmpty() ? "none" : sessions.get(0).lifetimeTicks()));

        // Game time at launch. The first wait lasts until at least 1300 ticks have passed, 65
        // seconds at 20 ticks per second and beyond a 1200-tick, 60-second limit.
        long launched = helper.m_177100_().m_46467_();
        List<String> casts = new ArrayList<>();
        Object watch = IronsGlyphTestSupport.watchCasts(player, casts);
        helper.m_177425_()
                .m_177552_(() -> helper.m_246336_(helper.m_177100_().m_46467_() - launched >= 1300,
                        "waiting past the old 60-second bound"))
                .m_177562_(() -> {
                    // After that wait, the projectile must still exist and its session must still
                    // be open. Then it is dropped onto the pig, and its landing must run Chain
                    // Lightning once.
                    helper.m_246336_(!flying.get(0).m_213877_()
                                    && GlyphSessions.forPlayer(player.m_20148_()).size() == 1,
                            "after 65 seconds the projectile still flies and its session is open");
                    landOn(flying.get(0), pig);
                })
                .m_177552_(() -> helper.m_246336_(GlyphSessions.forPlayer(player.m_20148_()).isEmpty(),
                        "the late landing closes the session"))
                .m_177562_(() -> {
                    IronsGlyphTestSupport.stopWatching(watch);
                    discard(flying);
                    List<GlyphSessions.CastRecord> history = GlyphSessions.records(player.m_20148_());
                    helper.m_246336_(records(player, "execution", "effect_applied") == 1,
                            "the late landing runs its glyph: " + history);
                    helper.m_246336_(casts.stream().filter(CHAIN_LIGHTNING::equals).count() == 1,
                            "Iron's casts Chain Lightning: " + casts);
                })
                .m_177543_();
    }

    @AfterBatch(m_177036_ = LIFESPAN_BATCH)
    public static void afterLifespanBatch(ServerLevel level) {
        // Copied into a local before the null check and the restore, so the check and the restore
        // read the same value of the shared field.
        Integer before = lifespanBeforeBatch;
        if (before == null) return;
        // Puts back the lifespan saved before the batch, then clears the field so the next run of
        // the batch saves a fresh value.
        TestConfig.set(MethodProjectile.INSTANCE.PROJECTILE_TTL, before);
        lifespanBeforeBatch = null;
    }

    /** Holds a projectile still in the air above the test area. */
    static void hover(GameTestHelper helper, EntityProjectileSpell projectile) {
        // A point 8 blocks above the test area's local origin, turned into world coordinates.
        // Gravity is switched off and velocity cleared, so the projectile stays there until moved.
        Vec3 spot = helper.m_177227_(new Vec3(0.5, 8, 0.5));
        projectile.isNoGravity = true;
        projectile.m_20256_(Vec3.f_82478_);
        projectile.m_6034_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
    }

    /** Places a projectile above its target and sends it straight down. */
    static void landOn(EntityProjectileSpell projectile, Entity target) {
        // A point half a block above the target's hitbox top. With a downward speed of 0.8, the
        // projectile meets the target on one of its next ticks.
        Vec3 above = target.m_20191_().m_82399_().m_82520_(0, target.m_20206_() + 0.5, 0);
        projectile.m_6034_(above.f_82479_, above.f_82480_, above.f_82481_);
        projectile.m_20334_(0, -0.8, 0);
    }

    /** A survival caster funded in both pools, with no Iron's cooldown. */
    static ServerPlayer payingCaster(GameTestHelper helper, String scenario) {
        // Ars and Iron's mana are both funded, with 5000 in the Iron's pool, and cooldowns are
        // cleared, so mana and cooldowns cannot refuse a cast unless a test causes it on purpose.
        ServerPlayer player = TouchRegressionGameTests.aimingPlayer(helper, scenario);
        player.m_143403_(GameType.SURVIVAL);
        TouchRegressionGameTests.fundArs(player);
        IronsGlyphTestSupport.fundIronsPool(player, 5000.0F);
        IronsGlyphTestSupport.clearCooldowns(player);
        return player;
    }

    /** A pig with enough health to survive the tests' hits. */
    static Pig sturdyPig(GameTestHelper helper) {
        Pig pig = TouchRegressionGameTests.pigInFront(helper);
        // The attribute lookup can return null, which is guarded. Maximum health is raised before
        // health is set to 500, so the value is not capped.
        AttributeInstance maxHealth = pig.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) maxHealth.m_22100_(500.0D);
        pig.m_21153_(500.0F);
        return pig;
    }

    static List<EntityProjectileSpell> ownProjectiles(ServerPlayer player, double radius) {
        // Projectile spells in the player's level within a box of the given radius around the
        // player, kept only when their owner is this same player object.
        return player.m_9236_().m_6443_(EntityProjectileSpell.class,
                player.m_20191_().m_82400_(radius),
                projectile -> projectile.m_19749_() == player);
    }

    static void discard(List<? extends Entity> entities) {
        for (Entity entity : entities) {
            // Entities already removed are skipped, so discarding after a landing or an earlier
            // discard is harmless.
            if (!entity.m_213877_()) entity.m_146870_();
        }
    }

    static long records(ServerPlayer player, String stage, String outcome) {
        // Counts this player's session records whose stage and outcome match exactly; refusal
        // outcomes are compared as full strings, including the message key.
        return GlyphSessions.records(player.m_20148_()).stream()
                .filter(record -> stage.equals(record.stage()) && outcome.equals(record.outcome()))
                .count();
    }

    static ImportedIronEffect glyph(String spell, int level) {
        // Looks up the registered part for the spell and level, and fails with
        // IllegalStateException when there is none. The cast to ImportedIronEffect assumes each
        // key resolves to that type.
        return (ImportedIronEffect) ImportedGlyphRegistrar
                .part(new ImportedGlyphKey(new ResourceLocation(spell), level))
                .orElseThrow(() -> new IllegalStateException("no imported glyph for " + spell + " level " + level));
    }

    /** Casts a spell from a native Ars book on the player's main hand. */
    static void cast(GameTestHelper helper, ServerPlayer player, Spell spell) {
        // Builds an Ars book for the recipe and puts it in the main hand, replacing what was
        // there, then uses it the way a right click would. Anything that refuses the cast shows in
        // the caller's checks, not here.
        ItemStack book = TouchRegressionGameTests.nativeBook(spell);
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        player.f_8941_.m_6261_(player, helper.m_177100_(), book, InteractionHand.MAIN_HAND);
    }

    static Vec3 eye(ServerPlayer player) {
        // Eye position of the player, returned as is.
        return player.m_146892_();
    }
}
