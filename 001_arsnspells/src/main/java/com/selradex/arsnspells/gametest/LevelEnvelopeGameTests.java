/*
 * Game tests for the imported-glyph level envelope of Iron's Spellbooks spells. They check that
 * the catalog registers levels I-XV, then change a spell's live maximum and read back availability
 * reasons, press, teach and cast a level-15 Firebolt, and confirm that a dormant level is refused
 * without a debit. setMax records the first previous maximum of each spell in the static fields.
 * Each batch's @AfterBatch hook calls restore, which writes those maxima back and rebuilds
 * behavior, so a later batch starts from the original maxima. Each test returns at once when skip
 * reports Iron's Spellbooks or the envelope package absent.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;

import java.util.List;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The level/maximum envelope end to end: the shipped identities stay registered,
 * a catalogued XI-XV registers behind the existing gates and casts, a higher
 * maximum reaches higher levels, and above the maximum the glyph stays dormant.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class LevelEnvelopeGameTests {

    /**
     * Name of the optional envelope package: skip gates on it, and the first test expects it
     * inside Firebolt's catalog source string.
     */
    static final String PACKAGE = "ans_catalog_irons_envelope_15";

    private static final String FIREBOLT = "irons_spellbooks:firebolt";
    private static final String HEAL = "irons_spellbooks:heal";

    /**
     * -1 means "not yet recorded". setMax keeps only the first previous maximum per batch, so the
     * maxima loop 1, 5, 10, 15 still restores the original value and not 10.
     */
    private static volatile int fireboltBefore = -1;
    private static volatile int healBefore = -1;

    private LevelEnvelopeGameTests() {
    }

    /**
     * The || short-circuits, so the package is only checked when Iron's Spellbooks is present.
     * Callers return immediately on true.
     */
    private static boolean skip(GameTestHelper helper) {
        return OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")
                || OptionalModGate.skipIfAbsent(helper, PACKAGE);
    }

    /**
     * Looks the catalogued definition up by spell id and level; orElseThrow fails the test when
     * that level is not catalogued, such as level 16.
     */
    private static ImportedGlyphDefinition definition(String spell, int level) {
        return ImportedGlyphCatalog.get().byKey(new ImportedGlyphKey(new ResourceLocation(spell), level))
                .orElseThrow();
    }

    /**
     * Resolves the registered spell part for the key and casts it. It throws when the part is
     * missing, and a ClassCastException follows if the part is of another type.
     */
    private static ImportedIronEffect glyph(String spell, int level) {
        return (ImportedIronEffect) ImportedGlyphRegistrar.part(new ImportedGlyphKey(new ResourceLocation(spell), level))
                .orElseThrow();
    }

    /**
     * Availability reason of the catalogued definition; the tests compare it with AVAILABLE or
     * LEVEL_UNSUPPORTED.
     */
    private static GlyphAvailability.Reason reason(String spell, int level) {
        return GlyphAvailability.status(definition(spell, level)).reason();
    }

    private static void setMax(String spell, int max) {
        int previous = Glyph341IronsSupport.setMaxLevel(spell, max);
        if (FIREBOLT.equals(spell) && fireboltBefore < 0) {
            fireboltBefore = previous;
        }
        if (HEAL.equals(spell) && healBefore < 0) {
            healBefore = previous;
        }
        // Behavior is rebuilt after every change of maximum, before any test reads a reason or
        // casts.
        GlyphBehavior.rebuild();
    }

    /**
     * Returns early without Iron's Spellbooks. Only recorded values (above zero) are written back.
     * Both sentinels are then reset to -1 so the next batch records afresh.
     */
    private static void restore() {
        if (!IronsCompat.isLoaded()) {
            return;
        }
        if (fireboltBefore > 0) {
            Glyph341IronsSupport.setMaxLevel(FIREBOLT, fireboltBefore);
        }
        if (healBefore > 0) {
            Glyph341IronsSupport.setMaxLevel(HEAL, healBefore);
        }
        healBefore = -1;
        fireboltBefore = -1;
        GlyphBehavior.rebuild();
    }

    /**
     * Each batch name here matches the batch of one test below, and every one of those batches can
     * change Firebolt's maximum, so each gets the same restore.
     */
    @AfterBatch(m_177036_ = "ans_envelope_maxima")
    public static void afterMaxima(ServerLevel level) {
        restore();
    }

    @AfterBatch(m_177036_ = "ans_envelope_cast")
    public static void afterCast(ServerLevel level) {
        restore();
    }

    @AfterBatch(m_177036_ = "ans_envelope_beyond")
    public static void afterBeyond(ServerLevel level) {
        restore();
    }

    @AfterBatch(m_177036_ = "ans_envelope_lowered")
    public static void afterLowered(ServerLevel level) {
        restore();
    }

    // --- The shipped identities are untouched, and XI-XV are catalogued -----

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_envelope_identities")
    public static void envelope15_reservesXIToXVUnderTheShippedContract(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();

        // Every shipped spell registers I-XV.
        for (ResourceLocation spell : catalog.spells()) {
            // Only spells in the Iron's Spellbooks namespace are held to the I-XV range.
            if (!"irons_spellbooks".equals(spell.m_135827_())) {
                continue;
            }
            helper.m_246336_(catalog.minLevel(spell) == 1 && catalog.registeredMax(spell) == 15,
                    spell + " registers I-XV: " + catalog.minLevel(spell) + "-" + catalog.registeredMax(spell));
        }

        // Firebolt keeps the shipped executable projectile contract.
        List<ImportedGlyphDefinition> levels = catalog.levelsOf(new ResourceLocation(FIREBOLT));
        // The checks below read index 9 as level X and index 10 as level XI, so index i holds
        // level i+1 and index 0 is level I.
        ImportedGlyphDefinition first = levels.get(0);
        helper.m_246336_(first.executable() && first.family().adapterId().equals("ars_n_spells:projectile"),
                "Firebolt keeps the shipped projectile contract: " + first.family().adapterId()
                        + " v" + first.adapterVersion());
        // The source must start with the shipped catalog path and also name the envelope package.
        helper.m_246336_(first.source().startsWith("ars_n_spells/ars_n_spells/iron_glyph_catalog.json")
                && first.source().contains(PACKAGE),
                "the shipped catalog owns the spell and the package extends it: " + first.source());

        // I-X keep their data; XI-XV are reservations.
        helper.m_246336_(!levels.get(9).reserved() && levels.get(10).reserved()
                        && levels.get(14).reserved() && "LEGENDARY".equals(levels.get(14).defaultRarity())
                        && levels.get(14).defaultTier() == 3,
                "I-X keep their catalogued data; XI-XV are reserved: Legendary, tier III");

        // Every identity in the published ledger must still resolve to a catalogued glyph id.
        helper.m_246336_(ImportedGlyphCatalog.ledger().stream().allMatch(id -> catalog.byGlyphId(id).isPresent()),
                "every published identity is still registered");
        helper.m_177412_();
    }

    // --- Maxima of 1, 5, 10, 15: only up to the maximum is usable ----------

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_envelope_maxima")
    public static void envelope15_maximaOf1_5_10And15GateTheLiveRange(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        // Example: with a maximum of 5, Firebolt V must be AVAILABLE and Firebolt VI
        // LEVEL_UNSUPPORTED. At 15 no level above is checked, because XVI has no definition and
        // definition() would throw.
        for (int max : new int[] {1, 5, 10, 15}) {
            setMax(FIREBOLT, max);
            GlyphAvailability.Reason at = reason(FIREBOLT, max);
            helper.m_246336_(at == GlyphAvailability.Reason.AVAILABLE,
                    "under a maximum of " + max + " Firebolt " + max + " is usable: " + at);
            if (max < 15) {
                GlyphAvailability.Reason above = reason(FIREBOLT, max + 1);
                helper.m_246336_(above == GlyphAvailability.Reason.LEVEL_UNSUPPORTED,
                        "under a maximum of " + max + " Firebolt " + (max + 1) + " is dormant: " + above);
            }
        }
        helper.m_177412_();
    }

    // --- Level 15 exists: press it, teach it, cast it ----------------------

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_envelope_cast", m_177042_ = 600)
    public static void envelope15_aLevelXVScrollPressesTeachesAndCasts(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        setMax(FIREBOLT, 15);

        GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
        ServerPlayer presser = GlyphPressGameTests.player(helper, "envelope_press");
        // The press is loaded with one Firebolt XV scroll, one plate and 16 gems, and given a
        // large source supply before planning.
        GlyphPressGameTests.load(helper, press, GlyphPressGameTests.scroll(FIREBOLT, 15),
                GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(16));
        press.addSource(10_000);
        GlyphPressPlan plan = press.plan(presser);
        helper.m_246336_(plan.ok() && GlyphPressGameTests.isGlyph(plan.output(), FIREBOLT, 15),
                "a Firebolt XV scroll plans Firebolt XV: " + plan.reason() + " " + plan.output());
        // start reports its outcome as a string, and "started" means the job began.
        helper.m_246336_("started".equals(press.start(presser)), "the job starts");

        // Teach it and cast it: the level-15 behavior registers and hits a target.
        ServerPlayer caster = CastPolicyGameTests.caster(helper, "envelope_cast");
        Pig pig = helper.m_177326_(EntityType.f_20510_, new Vec3(2.5D, 2.0D, 3.5D));
        AttributeInstance maxHealth = pig.m_21051_(Attributes.f_22276_);
        // The attribute lookup can return null; the health is set afterwards so that a value of
        // 500 is not clamped to the pig's default maximum.
        if (maxHealth != null) {
            maxHealth.m_22100_(500.0D);
        }
        pig.m_21153_(500.0F);

        ImportedIronEffect fifteen = glyph(FIREBOLT, 15);
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(caster)
                .orElseThrow(IllegalStateException::new);
        ItemStack item = new ItemStack(fifteen.getGlyph());
        caster.m_21008_(InteractionHand.MAIN_HAND, item);
        // Using the glyph item in the main hand is the teaching path; the capability must then
        // know this glyph.
        item.m_41682_(helper.m_177100_(), caster, InteractionHand.MAIN_HAND);
        helper.m_246336_(cap.knowsGlyph(fifteen), "Firebolt XV teaches like any glyph");

        Spell spell = new Spell(new AbstractSpellPart[] {MethodTouch.INSTANCE, fifteen});
        // The spell is serialized and parsed back; index 1 follows the touch method and must be
        // the same glyph instance.
        helper.m_246336_(Spell.fromTag(spell.serialize()).recipe.get(1) == fifteen,
                "a recipe with Firebolt XV round-trips");

        TouchRegressionGameTests.aimAt(caster, pig.m_20191_().m_82399_());
        ImportedGlyphGameTests.cast(helper, caster, spell);
        // These assertions are retried each tick until all pass or the 600-tick timeout ends the
        // test. The press is done, output slot 3 holds Firebolt XV, an emission was logged with
        // final=15, and the pig lost health.
        helper.m_177361_(() -> {
            helper.m_246336_(!press.working()
                            && GlyphPressGameTests.isGlyph(press.getItems().getStackInSlot(3), FIREBOLT, 15),
                    "the Press made exactly Firebolt XV: " + press.describe());
            helper.m_246336_(PaymentTimeline.entries(caster.m_20148_()).stream()
                            .anyMatch(entry -> entry.kind() == PaymentTimeline.Kind.EMISSION
                                    && entry.detail().contains("final=15")),
                    "the cast ran at level 15: " + PaymentTimeline.entries(caster.m_20148_()));
            helper.m_246336_(pig.m_21223_() < 500.0F, "and the level-15 Firebolt hit");
        });
    }

    // --- A maximum beyond XV, and a per-spell maximum ----------------------

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_envelope_beyond")
    public static void envelope15_aMaximumBeyondXVAndAPerSpellMaximum(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        // A maximum above the identities we shipped is representable; the parts
        // beyond 15 have no identity, so they cannot be pressed until catalogued.
        int healDefault = definition(HEAL, 1).maxLevel();
        // With a maximum of 20 above the 15 catalogued levels, XV stays usable but level 16 has no
        // definition.
        setMax(FIREBOLT, 20);
        helper.m_246336_(reason(FIREBOLT, 15) == GlyphAvailability.Reason.AVAILABLE,
                "Firebolt XV is usable under a maximum of 20");
        helper.m_246336_(ImportedGlyphCatalog.get()
                        .byKey(new ImportedGlyphKey(new ResourceLocation(FIREBOLT), 16)).isEmpty(),
                "levels above the envelope have no identity; they need a larger envelope and a restart");
        // An augment limit of 5 on Firebolt XV lets Amplify reach 15 + 5 = 20.
        helper.m_246336_(glyph(FIREBOLT, 15).getAugmentLimit(
                        AugmentAmplify.INSTANCE.getRegistryName())
                        == 5,
                "Amplify may still raise a Firebolt XV cast to Iron's maximum of 20");

        // A per-spell maximum: Heal keeps its own while Firebolt's is raised.
        GlyphAvailability.Reason healAbove = reason(HEAL, Math.min(15, healDefault + 1));
        // Math.min keeps the checked level within the catalogued I-XV so definition() cannot
        // throw. Example: a Heal default of 10 checks Heal XI and expects LEVEL_UNSUPPORTED. A
        // default of 15 or more has no higher level, and the first clause passes.
        helper.m_246336_(healDefault >= 15
                        || healAbove == GlyphAvailability.Reason.LEVEL_UNSUPPORTED,
                "a per-spell maximum applies to that spell only: Heal above its own maximum stays dormant: "
                        + healAbove);
        helper.m_177412_();
    }

    // --- Above the maximum, a catalogued glyph stays dormant ---------------

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_envelope_lowered", m_177042_ = 100)
    public static void envelope15_aLoweredMaximumMakesXVDormantAndRefusesUnpaid(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        // Lowering Firebolt to 3 makes XV dormant while it stays registered up to 15.
        setMax(FIREBOLT, 3);
        helper.m_246336_(reason(FIREBOLT, 15) == GlyphAvailability.Reason.LEVEL_UNSUPPORTED,
                "Firebolt XV is dormant under a maximum of 3");
        // It is still registered.
        helper.m_246336_(ImportedGlyphCatalog.get().registeredMax(new ResourceLocation(FIREBOLT)) == 15,
                "and still registered");

        ServerPlayer caster = CastPolicyGameTests.caster(helper, "envelope_low");
        Pig pig = helper.m_177326_(EntityType.f_20510_, new Vec3(2.5D, 2.0D, 3.5D));
        // Health is captured before the cast so the check can require it unchanged.
        float health = pig.m_21223_();
        TouchRegressionGameTests.aimAt(caster, pig.m_20191_().m_82399_());
        ImportedGlyphGameTests.cast(helper, caster,
                new Spell(new AbstractSpellPart[] {MethodTouch.INSTANCE, glyph(FIREBOLT, 15)}));
        // After 40 ticks the pig's health must be unchanged and the caster's net imported debit
        // zero before the test succeeds.
        helper.m_177306_(40L, () -> {
            helper.m_246336_(pig.m_21223_() == health, "no Firebolt XV ran");
            // Refused without any net debit.
            CastPolicyGameTests.assertNetImportedDebit(helper, caster, 0.0D);
            helper.m_177412_();
        });
    }
}
