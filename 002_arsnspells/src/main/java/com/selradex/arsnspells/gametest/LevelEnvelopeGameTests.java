package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.IronGlyphBridges;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the {@code ans_catalog_irons_envelope_15} package, which registers
 * imported Iron's Spellbooks glyphs at levels I-XV, and for how Iron's live maximum
 * level gates which of those levels are usable.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class LevelEnvelopeGameTests {
    /**
     * Used twice: as the id that must be present before a test runs, and as the text expected in
     * Firebolt's catalogue sources.
     */
    static final String PACKAGE = "ans_catalog_irons_envelope_15";

    private static final ResourceLocation FIREBOLT =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "firebolt");
    private static final ResourceLocation HEAL =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "heal");

    /** Firebolt's maximum before any test changed it; restored at the end of each
     *  batch that changes it. */
    private static volatile int fireboltBefore = -1;

    private LevelEnvelopeGameTests() {}

    /**
     * Iron's Spellbooks is checked first, then the package. A true result means the caller must
     * return at once without asserting anything.
     */
    private static boolean skip(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return true;
        }
        return OptionalModGate.skipIfAbsent(helper, PACKAGE);
    }

    private static Dormancy dormancy(ResourceLocation spell, int level) {
        return GlyphBehavior.current()
                .variant(new ImportedGlyphKey(spell, level))
                .dormancy();
    }

    private static ImportedIronEffect glyph(ResourceLocation spell, int level) {
        return ImportedGlyphRegistration.effect(new ImportedGlyphKey(spell, level));
    }

    /** Sets Firebolt's live maximum, remembering the first original value, and
     *  rebuilds glyph behavior. */
    private static void setFireboltMax(int max) {
        // setMaxLevel hands back the maximum it replaced.
        int previous = Glyph341IronsSupport.setMaxLevel(FIREBOLT.toString(), max);
        // Only the first replaced value is kept. The maxima test sets 1, 5, 10 and 15 in turn, so
        // its second call returns 1. Recording that would make restore() put back 1 instead of the
        // original.
        if (fireboltBefore < 0) {
            fireboltBefore = previous;
        }
        // Rebuilt after every change so later dormancy lookups through GlyphBehavior.current() see
        // the new maximum.
        GlyphBehavior.rebuild();
    }

    /** Restores Firebolt's original maximum if a test changed it, so later tests
     *  do not run against a modified maximum. */
    private static void restore() {
        // A value of -1 means nothing was changed since the last restore. Resetting it lets the
        // next batch record its own original.
        if (IronsCompat.isLoaded() && fireboltBefore >= 0) {
            Glyph341IronsSupport.setMaxLevel(FIREBOLT.toString(), fireboltBefore);
            fireboltBefore = -1;
            GlyphBehavior.rebuild();
        }
    }

    /** Each batch that changes the maximum restores it in its own epilogue. */
    @AfterBatch(batch = "ans_envelope_maxima")
    public static void afterMaxima(ServerLevel level) {
        restore();
    }

    @AfterBatch(batch = "ans_envelope_cast")
    public static void afterCast(ServerLevel level) {
        restore();
    }

    @AfterBatch(batch = "ans_envelope_beyond")
    public static void afterBeyond(ServerLevel level) {
        restore();
    }

    @AfterBatch(batch = "ans_envelope_lowered")
    public static void afterLowered(ServerLevel level) {
        restore();
    }

    // ---------------------------------------------------------------- identities

    /** Every Iron's glyph registers I-XV; Firebolt keeps its shipped projectile
     *  contract, XI-XV are reserved, and every published identity stays registered. */
    @GameTest(template = "platform", batch = "ans_envelope_identities")
    public static void envelope15_reservesXIToXVUnderTheShippedContract(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }

        for (CatalogEntry entry : ImportedGlyphCatalog.get().entries()) {
            if (!"irons_spellbooks".equals(entry.spellId().getNamespace())) {
                continue;
            }
            helper.assertTrue(entry.minLevel() == 1 && entry.registeredMax() == 15,
                    entry.spellId() + " registers I-XV");
        }

        CatalogEntry firebolt = ImportedGlyphCatalog.get().entry(FIREBOLT);
        helper.assertTrue(firebolt.executable()
                        && firebolt.required()
                        && firebolt.adapter().toString().equals("ars_n_spells:projectile"),
                "Firebolt keeps the shipped projectile contract: " + firebolt.adapter());
        helper.assertTrue(firebolt.sources().stream().anyMatch(s -> s.contains(PACKAGE)),
                "the package extends it: " + firebolt.sources());

        // Level X is the last level with catalogued data and XI is the first reserved one. XV, at
        // the top of the reserved range, must be Legendary with default tier 3.
        helper.assertTrue(!firebolt.reserved(10) && firebolt.reserved(11)
                        && "LEGENDARY".equals(firebolt.rarityFor(15))
                        && firebolt.defaultTierFor(15) == 3,
                "I-X keep their catalogued data; XI-XV are reserved: Legendary, tier III");
        // Every identity in the ledger still resolves to a key.
        helper.assertTrue(ImportedGlyphCatalog.ledger().stream()
                        .allMatch(id -> ImportedGlyphCatalog.get().keyForPart(id) != null),
                "every published identity is still registered");
        helper.succeed();
    }

    // ------------------------------------------------------- the live envelope

    /** Under maxima of 1, 5, 10 and 15 the level at the maximum is usable and the
     *  next level is dormant as above the server maximum. */
    @GameTest(template = "platform", batch = "ans_envelope_maxima")
    public static void envelope15_maximaOf1_5_10And15GateTheLiveRange(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }

        // Each pass sets a new maximum before checking, so the passes do not depend on each
        // other's state.
        for (int max : new int[]{1, 5, 10, 15}) {
            setFireboltMax(max);

            Dormancy at = dormancy(FIREBOLT, max);
            helper.assertTrue(at == Dormancy.AVAILABLE,
                    "under a maximum of " + max + " Firebolt " + max + " is usable: " + at);
            // At 15 there is no next level to check, because level 16 has no identity in the
            // envelope.
            if (max < 15) {
                Dormancy above = dormancy(FIREBOLT, max + 1);
                helper.assertTrue(above == Dormancy.LEVEL_ABOVE_SERVER_MAX,
                        "under a maximum of " + max + " Firebolt " + (max + 1)
                                + " is dormant: " + above);
            }
        }
        helper.succeed();
    }

    /** A Firebolt XV scroll starts a Press job; the glyph teaches, a spell with it
     *  round-trips through the codec, and the cast runs at level 15. */
    @GameTest(template = "platform", batch = "ans_envelope_cast", timeoutTicks = 600)
    public static void envelope15_aLevelXVScrollPressesTeachesAndCasts(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }

        // Set explicitly so that XV is AVAILABLE whatever maximum the server started with.
        setFireboltMax(15);

        // --- Press. ---
        GlyphPressBlockEntity press = GlyphPressGameTests.press(helper);
        ServerPlayer presser = GlyphPressGameTests.player(helper, "envelope_press");
        ImportedGlyphKey fifteenKey = new ImportedGlyphKey(FIREBOLT, 15);
        GlyphPressGameTests.load(press,
                IronGlyphBridges.get().scrollStack(FIREBOLT, 15), 1,
                GlyphBehavior.current().variant(fifteenKey).pressGems());
        GlyphPressGameTests.fillSource(press, 10000);
        String outcome = GlyphPressGameTests.request(
                presser, GlyphPressGameTests.open(presser, press), 0);
        // Only the job's start is checked here. Its output is checked inside succeedWhen, once the
        // job has had ticks to finish.
        helper.assertTrue(press.job() != null,
                "the Firebolt XV job starts: " + outcome);

        // --- learn and cast. ---
        ServerPlayer caster = CastReviewGameTests.caster(helper, "envelope_cast");
        Pig pig = CastReviewGameTests.sturdyPig(helper, new Vec3(3.5, 2.0, 2.5));
        float health = pig.getHealth();

        ImportedIronEffect fifteen = glyph(FIREBOLT, 15);
        IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(caster);
        ItemStack item = new ItemStack(fifteen.getGlyph());
        caster.setItemInHand(InteractionHand.MAIN_HAND, item);
        item.use(caster.level(), caster, InteractionHand.MAIN_HAND);
        helper.assertTrue(cap.knowsGlyph(fifteen), "Firebolt XV teaches like any glyph");

        Spell spell = ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, fifteen);
        Tag encoded = Spell.CODEC.codec().encodeStart(NbtOps.INSTANCE, spell)
                .result().orElseThrow();
        // Decoding must give back the same registered instance (== not equals). The glyph sits at
        // index 1, after the Touch method.
        helper.assertTrue(Spell.CODEC.codec().parse(NbtOps.INSTANCE, encoded)
                        .result().orElseThrow().unsafeList().get(1) == fifteen,
                "a recipe with Firebolt XV round-trips");

        ImportedGlyphGameTests.aim(caster, pig.getBoundingBox().getCenter());
        ImportedGlyphGameTests.cast(caster, spell);

        // Retried every tick until all three checks pass or 600 ticks elapse. Slot 3 is the
        // Press's output slot.
        helper.succeedWhen(() -> {
            // The Press's output slot holds Firebolt XV.
            helper.assertTrue(press.getItems()
                            .getStackInSlot(3)
                            .is(fifteen.getGlyph()),
                    "the Press made exactly Firebolt XV");
            // The native effect ran at level 15.
            helper.assertTrue(PaymentTimeline.entries(caster.getUUID()).stream()
                            .anyMatch(e -> e.kind() == PaymentTimeline.Kind.NATIVE_EFFECT
                                    && e.detail().contains("level=15")),
                    "the cast ran at level 15: " + PaymentTimeline.entries(caster.getUUID()));
            // The pig is a sturdy one, so a hit lowers its health rather than killing it.
            helper.assertTrue(pig.getHealth() < health, "and the level-15 Firebolt hit");
        });
    }

    // ---------------------------------------------------- maximum beyond the ledger

    /** With Iron's maximum above XV, Firebolt XV stays usable but levels above the
     *  envelope get no identity; Amplify stays within its per-glyph bound, and a
     *  per-spell maximum applies to that spell only. */
    @GameTest(template = "platform", batch = "ans_envelope_beyond")
    public static void envelope15_aMaximumBeyondXVAndAPerSpellMaximum(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }

        // Heal's own catalogued maximum.
        int healDefault = ImportedGlyphCatalog.get().entry(HEAL).maxLevel();

        // 20 is above the envelope's XV, to show a higher maximum does not add identities.
        setFireboltMax(20);

        // Levels above XV have no identity even under a higher maximum.
        helper.assertTrue(dormancy(FIREBOLT, 15) == Dormancy.AVAILABLE,
                "Firebolt XV is usable under a maximum of 20");
        // Level 16 is absent from the catalogue, not merely dormant. A larger envelope would be
        // needed for it to exist.
        helper.assertTrue(!ImportedGlyphCatalog.get().contains(
                        new ImportedGlyphKey(FIREBOLT, 16)),
                "levels above the envelope have no identity; they need a larger "
                        + "envelope and a restart");

        // Amplify's limit on Firebolt XV is the smaller of 2 and 5.
        helper.assertTrue(
                glyph(FIREBOLT, 15).getAugmentLimit(AugmentAmplify.INSTANCE.getRegistryName())
                        == Math.min(2, 5),
                "Amplify may still raise a Firebolt XV cast toward Iron's maximum of 20, "
                        + "within NeoForge's per-glyph bound");

        // A per-spell maximum applies to that spell only: Heal above its own
        // maximum stays dormant even though Firebolt's is 20.
        Dormancy healAbove = dormancy(HEAL, Math.min(15, healDefault + 1));
        // Math.min keeps the Heal key within I-XV. If Heal's default is 10, Heal XI is checked and
        // must be dormant. If the default is 15 or more, there is no level above it to check, so
        // the assertion passes.
        helper.assertTrue(healDefault >= 15
                        || healAbove == Dormancy.LEVEL_ABOVE_SERVER_MAX,
                "a per-spell maximum applies to that spell only: Heal above its own "
                        + "maximum stays dormant: " + healAbove);
        helper.succeed();
    }

    /** Lowering the maximum to 3 makes Firebolt XV dormant but still registered;
     *  casting it does no damage and charges nothing. */
    @GameTest(template = "platform", batch = "ans_envelope_lowered", timeoutTicks = 100)
    public static void envelope15_aLoweredMaximumMakesXVDormantAndRefusesUnpaid(
            GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }

        // 3 is far below 15, so XV sits above the server maximum.
        setFireboltMax(3);

        // Dormancy is distinct from absence: the key still resolves and the entry keeps
        // registeredMax 15.
        helper.assertTrue(dormancy(FIREBOLT, 15) == Dormancy.LEVEL_ABOVE_SERVER_MAX,
                "Firebolt XV is dormant under a maximum of 3");
        // The identity is still registered: dormancy, not absence.
        helper.assertTrue(
                ImportedGlyphCatalog.get().entry(FIREBOLT).registeredMax() == 15,
                "and still registered");

        ServerPlayer caster = CastReviewGameTests.caster(helper, "envelope_low");
        Pig pig = CastReviewGameTests.sturdyPig(helper, new Vec3(3.5, 2.0, 2.5));
        float health = pig.getHealth();

        ImportedGlyphGameTests.aim(caster, pig.getBoundingBox().getCenter());
        ImportedGlyphGameTests.cast(caster,
                ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, glyph(FIREBOLT, 15)));

        // Proving that something did not happen needs a fixed wait. A succeedWhen would pass at
        // once, before any cast could land. 40 ticks fits inside the 100-tick timeout.
        helper.runAfterDelay(40L, () -> {
            helper.assertTrue(pig.getHealth() == health, "no Firebolt XV ran");
            // Nothing may be charged for a refused cast: the net imported debit must be exactly
            // zero.
            CastReviewGameTests.assertNetImportedDebit(helper, caster, 0.0);
            helper.succeed();
        });
    }
}
