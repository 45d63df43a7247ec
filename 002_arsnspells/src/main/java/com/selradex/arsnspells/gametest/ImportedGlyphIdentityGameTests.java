package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellValidationError;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.bridge.NativeManaAccess;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.GlyphCompositionValidator;
import com.selradex.arsnspells.glyph.ImportedGlyphItem;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.spell.CrossCastingHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime checks that every imported variant is wired correctly: its own Ars
 * part id, its own decode target, dormancy that follows Iron's Spells 'n
 * Spellbooks' presence, single-glyph learning, and composition rules.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class ImportedGlyphIdentityGameTests {

    /**
     * Firebolt level 3 is the variant shared by most tests here.
     */
    static final ImportedGlyphKey FIREBOLT_3 = new ImportedGlyphKey(
            ResourceLocation.parse("irons_spellbooks:firebolt"), 3);

    private ImportedGlyphIdentityGameTests() {}

    /**
     * The shipped manifest assembles to 1,110 variants, all of which are in the
     * registered catalog, and every registered identity is an Ars spell part that
     * owns exactly one matching item, has no item under its part id, and decodes
     * back to its own key.
     */
    @GameTest(template = "platform", batch = "ans_glyph_identity")
    public static void everyCatalogVariantIsARegisteredArsPartAndItem(GameTestHelper helper) {
        ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();

        // The shipped manifest itself loads cleanly and registers in full.
        ImportedGlyphCatalog shipped;
        // getResourceAsStream gives null for a missing resource; the assertion below fails the
        // test before readAllBytes is reached. A null resource is not closed by
        // try-with-resources.
        try (InputStream in = ImportedGlyphCatalog.class
                .getResourceAsStream("/ans_glyph_catalog/irons_spellbooks.json")) {
            helper.assertTrue(in != null, "the shipped manifest is in the jar");
            // Only the shipped manifest is assembled here, so the 1,110 count is independent of
            // anything else the live catalog holds.
            shipped = ImportedGlyphCatalog.assemble(List.of(new ImportedGlyphCatalog.Manifest(
                    "shipped", new String(in.readAllBytes(), StandardCharsets.UTF_8), true)), Set.of());
        } catch (IOException unreadable) {
            // The read failure is rethrown unchecked so the test fails instead of the method
            // declaring IOException.
            throw new IllegalStateException(unreadable);
        }
        helper.assertTrue(shipped.variantCount() == 1110,
                "the shipped catalog must register 1,110 variants, got " + shipped.variantCount());
        // Only containment is asserted; the live catalog may hold more keys than the shipped
        // manifest.
        helper.assertTrue(shipped.keys().stream().allMatch(catalog::contains),
                "every shipped identity is registered");
        // Errors are checked on the live catalog, not on the fresh assembly.
        helper.assertTrue(catalog.errors().isEmpty(),
                "the shipped catalog must load cleanly: " + catalog.errors());

        for (ImportedGlyphKey key : catalog.keys()) {
            AbstractSpellPart part = GlyphRegistry.getSpellPart(key.partId());
            // The part must be an ImportedIronEffect whose own key equals this key; an instanceof
            // check alone would pass a part registered under another variant's id.
            if (!(part instanceof ImportedIronEffect effect) || !effect.key().equals(key)) {
                helper.fail(key.partId() + " is not registered as its imported effect: " + part);
                // Stop at the first bad identity so the failure names one key.
                return;
            }
            // An unknown id yields the registry default rather than null, which fails the
            // instanceof check below.
            Item item = BuiltInRegistries.ITEM.get(key.itemId());
            // The link is checked both ways: the item names this effect and the effect's glyphItem
            // names this same item, so a pairing wired in one direction only fails.
            if (!(item instanceof ImportedGlyphItem glyph)
                    || glyph.effect() != effect
                    || effect.glyphItem != glyph) {
                helper.fail(key.itemId() + " has no matching glyph item: " + item);
                return;
            }
            // Spell-part and item ids must never collide.
            if (BuiltInRegistries.ITEM.containsKey(key.partId())) {
                helper.fail(key.partId() + " is a spell-part id and must not also be an item id");
                return;
            }
            // An id that does not decode gives an empty Optional, which orElse(false) turns into a
            // failure.
            if (!ImportedGlyphKey.decode(key.partId()).map(key::equals).orElse(false)) {
                helper.fail(key.partId() + " does not decode back to " + key);
                return;
            }
        }

        // One registered effect per catalog variant, with no extras and no gaps.
        helper.assertTrue(ImportedGlyphRegistration.effects().size() == catalog.variantCount(),
                "registration count");
        helper.succeed();
    }

    /**
     * A slot holding an imported part round-trips through the Ars codec and
     * decodes to the same part -- never to EffectBreak, the unknown-id
     * substitute.
     */
    @GameTest(template = "platform", batch = "ans_glyph_identity")
    public static void spellCodecRoundTripKeepsTheImportedPart(GameTestHelper helper) {
        ImportedIronEffect effect = ImportedGlyphRegistration.effect(FIREBOLT_3);
        Spell spell = new Spell(MethodTouch.INSTANCE, effect);
        CompoundTag tag = CrossCastingHandler.encodeArsSpell(spell);

        Spell decoded = CrossCastingHandler.decodeArsSpell(tag);
        // Two slots: MethodTouch, then the imported effect.
        helper.assertTrue(decoded != null && decoded.size() == 2, "decoded spell size");
        // Reference equality: decoding must return the registered instance itself, not an equal
        // copy.
        helper.assertTrue(decoded.get(1) == effect,
                "the imported part must decode to itself, got " + decoded.get(1));
        helper.assertTrue(decoded.get(1) != EffectBreak.INSTANCE, "never the unknown-id fallback");
        // For FIREBOLT_3 the saved part id carries both the spell (firebolt) and the level (3).
        helper.assertTrue(tag.toString().contains("ars_n_spells:iron/irons_spellbooks/firebolt/level_3"),
                "the spell and level are the saved part id: " + tag);
        helper.succeed();
    }

    /**
     * Dormancy follows Iron's Spells 'n Spellbooks' presence: with Iron's loaded
     * the part is available and enabled for Ars; without it the part is dormant,
     * disabled for Ars, and a spell holding it fails validation.
     */
    @GameTest(template = "platform", batch = "ans_glyph_identity")
    public static void dormancyFollowsIronsPresence(GameTestHelper helper) {
        ImportedIronEffect effect = ImportedGlyphRegistration.effect(FIREBOLT_3);
        Dormancy dormancy = GlyphBehavior.variant(FIREBOLT_3).dormancy();

        // The branch follows the runtime environment, so the test has something to check whether
        // or not Iron's is loaded.
        if (IronsCompat.isLoaded()) {
            helper.assertTrue(dormancy == Dormancy.AVAILABLE,
                    "with Iron's loaded Firebolt III must be available, got " + dormancy);
            helper.assertTrue(effect.isEnabled(), "an available glyph is enabled for Ars");
        } else {
            helper.assertTrue(dormancy == Dormancy.IRONS_ABSENT,
                    "without Iron's the glyph must be dormant (Iron's absent), got " + dormancy);
            helper.assertTrue(!effect.isEnabled(), "a dormant glyph is disabled for Ars");
            List<SpellValidationError> errors = GlyphCompositionValidator.INSTANCE.validate(
                    List.of(MethodTouch.INSTANCE, effect));
            helper.assertTrue(!errors.isEmpty(), "a spell holding a dormant glyph must not validate");
        }
        helper.succeed();
    }

    /**
     * Using a held available imported glyph teaches it and takes one from the
     * stack; using it again does neither. A dormant glyph is neither learned nor
     * consumed.
     */
    @GameTest(template = "platform", batch = "ans_glyph_identity")
    public static void learningConsumesOnceAndOnlyWhenAvailable(GameTestHelper helper) {
        ImportedIronEffect effect = ImportedGlyphRegistration.effect(FIREBOLT_3);
        ServerPlayer player = player(helper, "glyph_learn");
        var cap = CapabilityRegistry.getPlayerDataCap(player);
        // Start from a clean ledger so the count below is exact.
        var before = new java.util.ArrayList<>(cap.getKnownGlyphs());
        before.removeIf(p -> p instanceof ImportedIronEffect);
        cap.setKnownGlyphs(before);

        // A count of 2 lets the second use show "not consumed again" as a count that stays at 1.
        // Starting at 1 would empty the stack after the first use.
        ItemStack stack = new ItemStack(effect.getGlyph(), 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.use(player.level(), player, InteractionHand.MAIN_HAND);

        // The expected outcome is chosen by the glyph's own availability, matching the dormancy
        // test above.
        if (!effect.behavior().available()) {
            helper.assertTrue(stack.getCount() == 2, "a dormant glyph must not be consumed");
            helper.assertTrue(!cap.knowsGlyph(effect), "a dormant glyph must not be learned");
            helper.succeed();
            return;
        }

        helper.assertTrue(cap.knowsGlyph(effect), "using an available glyph must learn it");
        helper.assertTrue(stack.getCount() == 1, "learning consumes exactly one glyph, count=" + stack.getCount());

        stack.use(player.level(), player, InteractionHand.MAIN_HAND);
        helper.assertTrue(stack.getCount() == 1, "a known glyph is not consumed again, count=" + stack.getCount());
        helper.succeed();
    }

    /**
     * Level variants of one spell add ONE glyph's worth of max mana: ten
     * Firebolt variants plus one Icicle variant add exactly two glyphs' worth.
     */
    @GameTest(template = "platform", batch = "ans_glyph_identity")
    public static void levelVariantsOfOneSpellCountOnceForTheManaBonus(GameTestHelper helper) {
        ServerPlayer player = player(helper, "glyph_bonus");
        var cap = CapabilityRegistry.getPlayerDataCap(player);

        // Compare against a baseline without imported glyphs: the bonus per
        // glyph is a fixed config value, so ten variants of Firebolt and one
        // variant of Icicle must add exactly two glyph-shares.
        java.util.List<AbstractSpellPart> base = new java.util.ArrayList<>(cap.getKnownGlyphs());
        base.removeIf(p -> p instanceof ImportedIronEffect);
        cap.setKnownGlyphs(base);
        com.hollingsworth.arsnouveau.common.capability.ManaCap mana =
                NativeManaAccess.with(player, com.selradex.arsnspells.contract.ResourceUnit.ARS_MANA,
                        () -> CapabilityRegistry.getMana(player));
        // The bonus is set from the list size before reading, so the baseline reflects exactly the
        // non-imported glyphs.
        mana.setGlyphBonus(base.size());
        int baseline = NativeManaAccess.with(player, com.selradex.arsnspells.contract.ResourceUnit.ARS_MANA,
                () -> ManaUtil.getMaxMana(player));

        java.util.List<AbstractSpellPart> withVariants = new java.util.ArrayList<>(base);
        // All ten levels share Firebolt's spell id and so count as one spell.
        for (int level = 1; level <= 10; level++) {
            withVariants.add(ImportedGlyphRegistration.effect(
                    new ImportedGlyphKey(FIREBOLT_3.ironSpellId(), level)));
        }
        withVariants.add(ImportedGlyphRegistration.effect(
                new ImportedGlyphKey(ResourceLocation.parse("irons_spellbooks:icicle"), 1)));
        cap.setKnownGlyphs(withVariants);
        // The raw entry count passed here includes all eleven variants. The assertion below
        // therefore requires max mana to count by spell, not by entry.
        mana.setGlyphBonus(withVariants.size());
        int twoSpells = NativeManaAccess.with(player, com.selradex.arsnspells.contract.ResourceUnit.ARS_MANA,
                () -> ManaUtil.getMaxMana(player));

        int perGlyph = com.hollingsworth.arsnouveau.setup.config.ServerConfig.GLYPH_MAX_BONUS.get();
        // For example, with GLYPH_MAX_BONUS at 15 the difference must be 30, not the 165 that
        // eleven separate glyphs would give.
        helper.assertTrue(twoSpells - baseline == 2 * perGlyph,
                "eleven variants of two spells must add two glyphs' worth (" + (2 * perGlyph)
                        + "), added " + (twoSpells - baseline));
        // And it is stable on re-read -- no accumulation per call.
        int again = NativeManaAccess.with(player, com.selradex.arsnspells.contract.ResourceUnit.ARS_MANA,
                () -> ManaUtil.getMaxMana(player));
        helper.assertTrue(again == twoSpells, "repeated reads must be stable");
        // Counting once for mana does not remove variants from the known list.
        helper.assertTrue(cap.getKnownGlyphs().size() == withVariants.size(),
                "every variant stays learned");

        // FakePlayerFactory returns the same player for the same profile, so the known list and
        // bonus are restored so they do not carry into later runs.
        cap.setKnownGlyphs(base);
        mana.setGlyphBonus(base.size());
        helper.succeed();
    }

    /**
     * Iron's Heal only ever heals its caster, so Touch -> Heal is refused while
     * Self -> Heal validates. Skipped when Iron's is absent.
     */
    @GameTest(template = "platform", batch = "ans_glyph_identity")
    public static void compositionRefusesAFormThatCannotReachTheTarget(GameTestHelper helper) {
        // The test ends here when the gate reports Iron's absent, because there is no Heal
        // behavior to compose.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        ImportedIronEffect heal = ImportedGlyphRegistration.effect(
                new ImportedGlyphKey(ResourceLocation.parse("irons_spellbooks:heal"), 1));
        // Refusal is any non-empty error list; acceptance requires an empty one.
        helper.assertTrue(!GlyphCompositionValidator.INSTANCE
                        .validate(List.of(MethodTouch.INSTANCE, heal)).isEmpty(),
                "Touch -> Iron Heal must be refused: Heal only ever heals its caster");
        helper.assertTrue(GlyphCompositionValidator.INSTANCE
                        .validate(List.of(MethodSelf.INSTANCE, heal)).isEmpty(),
                "Self -> Iron Heal is a valid composition");
        helper.succeed();
    }

    // ---------- Helpers ----------

    static ServerPlayer player(GameTestHelper helper, String scenario) {
        // Player names are limited to 16 characters; the UUID still uses the full scenario.
        String name = scenario.length() > 16 ? scenario.substring(0, 16) : scenario;
        // nameUUIDFromBytes is deterministic, so one scenario always maps to the same profile.
        // Scenarios sharing a 16-character prefix still get distinct UUIDs.
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
                new com.mojang.authlib.GameProfile(
                        java.util.UUID.nameUUIDFromBytes(("ans_gametest/" + scenario)
                                .getBytes(java.nio.charset.StandardCharsets.UTF_8)), name));
        // The player is placed at the centre of the block at offset (1, 2, 2) from the test
        // origin, inside the template.
        player.moveTo(helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 2.0, 2.5)));
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // An empty hand keeps an item from an earlier run from affecting the next use call.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return player;
    }
}
