/*
 * Game tests for Wind's Spellbooks spells imported as Ars Nouveau glyphs. Every test first calls
 * skip: it returns at once when OptionalModGate reports the mod absent, and fails when the mod is
 * present but its catalog is not. Casting tests build a spell with a self or touch method, cast it
 * through ImportedGlyphGameTests, then poll with succeedWhen until an effect, entity or health
 * loss appears. Dormant spells are checked the other way: their Dormancy is asserted first, then
 * after a fixed delay nothing happened and the net imported debit is 0.0. The small helpers all
 * build ids in the MODID namespace.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Wind's Spellbooks against real Iron's Spells. The addon's five glyphs execute; the
 * two world spells are catalogued dormant, so those tests prove refusal and that
 * nothing was paid.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class WindSpellbooksGameTests {
    /**
     * Namespace for every id built here, the mod id passed to the gate, and the value each catalog
     * entry's catalog() must equal.
     */
    static final String MODID = "wind_spellbooks";

    private static final String BATCH = "ans_wind_spellbooks";

    private WindSpellbooksGameTests() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }

    /**
     * A true result means the caller must return without running its body. wind_blade serves as
     * the probe: a loaded mod with no catalog entry is a setup error, so the test is failed here
     * and true is returned as well, keeping the body from running against a missing catalog.
     */
    private static boolean skip(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, MODID)) {
            return true;
        }
        if (ImportedGlyphCatalog.get().entry(id("wind_blade")) == null) {
            helper.fail("Wind's Spellbooks is loaded but its glyph catalog is not: install catalogs/"
                    + MODID + " (-PwithCatalogPackages=" + MODID + "), or the ans_catalog_" + MODID + " jar");
            return true;
        }
        return false;
    }

    /**
     * Resolves the registered effect for one spell at one level; glyph("wind_blade", 3) uses the
     * same key that the press test builds by hand.
     */
    private static ImportedIronEffect glyph(String spell, int level) {
        return ImportedGlyphRegistration.effect(new ImportedGlyphKey(id(spell), level));
    }

    private static Pig pig(GameTestHelper helper, Vec3 at) {
        return CastReviewGameTests.sturdyPig(helper, at);
    }

    /**
     * Counts entities inside box whose entity type key is wind_spellbooks:<type>, with no entity
     * excluded; types from other namespaces never match.
     */
    private static int entities(GameTestHelper helper, String type, AABB box) {
        ResourceLocation wanted = id(type);
        return helper.getLevel().getEntities((Entity) null, box,
                e -> wanted.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))).size();
    }

    /**
     * Throws with the missing path named rather than handing back an empty holder, so a renamed
     * effect is reported directly.
     */
    private static net.minecraft.core.Holder<MobEffect> effect(String path) {
        return BuiltInRegistries.MOB_EFFECT
                .getHolder(ResourceKey.create(Registries.MOB_EFFECT, id(path)))
                .orElseThrow(() -> new IllegalStateException("Wind's Spellbooks registers no effect " + path));
    }

    /**
     * True only if the timeline for this player's UUID holds a COMMIT entry whose label starts
     * with "glyph:"; entries of other kinds or labels do not count as payment.
     */
    private static boolean paid(ServerPlayer player) {
        return com.selradex.arsnspells.casting.PaymentTimeline.entries(player.getUUID()).stream()
                .anyMatch(e -> e.kind() == com.selradex.arsnspells.casting.PaymentTimeline.Kind.COMMIT
                        && e.label().startsWith("glyph:"));
    }

    // ---------------- coverage ----------------

    @GameTest(template = "platform", batch = BATCH)
    public static void windLoaded_everyWindSpellIsCataloguedWithItsVerdict(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        // True marks the five spells expected to execute, false the two expected dormant; every
        // entry must also span levels 1 to 10, sit in the wind_spellbooks:wind school and come
        // from the MODID package.
        Map<String, Boolean> expected = Map.of(
                "aeropic", true, "tailwind", true, "almighty_push", true,
                "wind_jump", true, "wind_blade", true,
                "tornado", false, "iron_slash", false);
        for (Map.Entry<String, Boolean> spell : expected.entrySet()) {
            com.selradex.arsnspells.glyph.catalog.CatalogEntry entry =
                    ImportedGlyphCatalog.get().entry(id(spell.getKey()));
            // The null check shares this assertion, and assertTrue throws on failure, so the lines
            // after it never dereference a null entry.
            helper.assertTrue(entry != null && entry.minLevel() == 1 && entry.registeredMax() == 10,
                    spell.getKey() + " registers levels I-X");
            helper.assertTrue(entry.executable() == spell.getValue(),
                    spell.getKey() + " executable " + spell.getValue());
            helper.assertTrue(entry.school().equals(id("wind")),
                    spell.getKey() + " is catalogued in the wind school");
            helper.assertTrue(MODID.equals(entry.catalog()),
                    spell.getKey() + " comes from the " + MODID + " package: " + entry.catalog());
        }
        // This reads the school from the live behavior rather than the catalog, so both sources
        // must agree on wind_spellbooks:wind.
        helper.assertTrue(GlyphBehavior.current().spell(id("tornado")).school().equals(id("wind")),
                "the live school comes from Iron's registry: the addon's own wind school");
        helper.succeed();
    }

    // ---------------- effects through the real pipeline ----------------

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 100)
    public static void windLoaded_aeropicAndTailwindBuffTheCaster(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        // Each caster has its own name and so its own player. Both casts happen before the wait,
        // and succeedWhen keeps retrying until both effects are present or the 100 ticks run out.
        ServerPlayer aeropic = CastReviewGameTests.caster(helper, "wind_aeropic");
        ImportedGlyphGameTests.cast(aeropic,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, glyph("aeropic", 1)));

        ServerPlayer tailwind = CastReviewGameTests.caster(helper, "wind_tailwind");
        ImportedGlyphGameTests.cast(tailwind,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, glyph("tailwind", 1)));

        helper.succeedWhen(() -> {
            helper.assertTrue(aeropic.hasEffect(effect("aeropic")), "Aeropic gives the caster its effect");
            helper.assertTrue(tailwind.hasEffect(effect("tailwind")), "Tailwind gives the caster its effect");
        });
    }

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 100)
    public static void windLoaded_windBladeHitsTheTouchedTarget(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        ServerPlayer player = CastReviewGameTests.caster(helper, "wind_blade");
        // The pig's health is recorded before the cast, and the player aims at its bounding-box
        // centre so the touch method lands on it; any later drop below that value passes.
        Pig pig = pig(helper, new Vec3(3.5, 2.0, 2.5));
        float health = pig.getHealth();

        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, glyph("wind_blade", 1)));

        helper.succeedWhen(() -> helper.assertTrue(pig.getHealth() < health,
                "the Wind Blade, delivered to the touched pig, wounds it"));
    }

    // ---------------- the dormant spells refuse, unpaid ----------------

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 100)
    public static void windLoaded_tornadoIsDormantOnThisIronsBuild(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        com.selradex.arsnspells.glyph.behavior.Dormancy dormancy = GlyphBehavior.current()
                .variant(new ImportedGlyphKey(id("tornado"), 1)).dormancy();
        helper.assertTrue(dormancy == com.selradex.arsnspells.glyph.behavior.Dormancy.UNSUPPORTED,
                "Tornado is catalogued dormant: " + dormancy);

        ServerPlayer player = CastReviewGameTests.caster(helper, "wind_tornado");
        Pig pig = pig(helper, new Vec3(3.5, 2.0, 2.5));
        ImportedGlyphGameTests.aim(player, pig.getBoundingBox().getCenter());
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, glyph("tornado", 1)));

        // The search box is the pig's bounding box grown by 3 blocks on each side, taken right
        // after the cast.
        AABB atPig = pig.getBoundingBox().inflate(3.0);
        // A fixed 60-tick delay is used because the test proves absence; succeedWhen would pass on
        // its first poll before any entity could form.
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(entities(helper, "tornado", atPig) == 0, "no Tornado entity was built");
            CastReviewGameTests.assertNetImportedDebit(helper, player, 0.0);
            helper.succeed();
        });
    }

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 100)
    public static void windLoaded_almightyPushSpawnsOnTheCaster(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        ServerPlayer player = CastReviewGameTests.caster(helper, "wind_push");
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, glyph("almighty_push", 1)));
        // The box is the caster's bounding box at cast time, grown by 3 blocks; any almighty_push
        // entity inside it passes.
        AABB around = player.getBoundingBox().inflate(3.0);
        helper.succeedWhen(() -> helper.assertTrue(entities(helper, "almighty_push", around) > 0,
                "the Almighty Push forms on the caster"));
    }

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 100)
    public static void windLoaded_windJumpLaunchesTheCaster(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        ServerPlayer player = CastReviewGameTests.caster(helper, "wind_jump");
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, glyph("wind_jump", 1)));
        // Success is judged by the vanilla slow-falling effect on the caster, not by the caster's
        // motion.
        helper.succeedWhen(() -> helper.assertTrue(player.hasEffect(net.minecraft.world.effect.MobEffects.SLOW_FALLING),
                "Wind Jump gives the caster slow falling"));
    }

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 100)
    public static void windLoaded_ironSlashIsDormantAndRefusesUnpaid(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        com.selradex.arsnspells.glyph.behavior.Dormancy dormancy = GlyphBehavior.current()
                .variant(new ImportedGlyphKey(id("iron_slash"), 1)).dormancy();
        helper.assertTrue(dormancy == com.selradex.arsnspells.glyph.behavior.Dormancy.UNSUPPORTED,
                "Iron Slash is catalogued dormant: " + dormancy);

        ServerPlayer player = CastReviewGameTests.caster(helper, "wind_slash");
        // The position before the cast is kept so that, 20 ticks later, movement under 0.5 blocks
        // counts as no dash.
        net.minecraft.world.phys.Vec3 before = player.position();
        ImportedGlyphGameTests.cast(player,
                ImportedGlyphGameTests.spell(MethodSelf.INSTANCE, glyph("iron_slash", 1)));
        helper.runAfterDelay(20, () -> {
            helper.assertTrue(player.position().distanceTo(before) < 0.5, "no dash happened");
            CastReviewGameTests.assertNetImportedDebit(helper, player, 0.0);
            helper.succeed();
        });
    }

    // ---------------- the press and the learning pipeline ----------------

    @GameTest(template = "platform", batch = BATCH, timeoutTicks = 400)
    public static void windLoaded_aWindScrollPressesIntoItsExactGlyph(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        com.selradex.arsnspells.block.GlyphPressBlockEntity press = GlyphPressGameTests.press(helper);
        ServerPlayer player = GlyphPressGameTests.player(helper, "wind_press");
        ImportedGlyphKey key = new ImportedGlyphKey(id("wind_blade"), 3);
        // One Wind Blade III scroll is loaded together with the gems that variant asks for, and
        // the source is filled to 4000 before the request.
        GlyphPressGameTests.load(press, com.selradex.arsnspells.glyph.IronGlyphBridges.get()
                .scrollStack(id("wind_blade"), 3), 1, GlyphBehavior.current().variant(key).pressGems());
        GlyphPressGameTests.fillSource(press, 4000);

        // Requests recipe 0 through the opened menu; the returned outcome string is only echoed in
        // the message if the job fails to start.
        String outcome = GlyphPressGameTests.request(player, GlyphPressGameTests.open(player, press), 0);
        // A job must exist right after the request; the output is then polled for up to 400 ticks.
        helper.assertTrue(press.job() != null, "the Wind Blade III job starts: " + outcome);
        helper.succeedWhen(() -> {
            // Slot 3 must hold the glyph item of exactly the level III key, so a different level
            // of the same spell fails.
            net.minecraft.world.item.ItemStack out = press.getItems().getStackInSlot(3);
            helper.assertTrue(out.is(ImportedGlyphRegistration.effect(key).getGlyph()),
                    "exactly Wind Blade III: " + out);
        });
    }

    @GameTest(template = "platform", batch = BATCH)
    public static void windLoaded_glyphsTeachRoundTripAndKeepIronsLimits(GameTestHelper helper) {
        if (skip(helper)) {
            return;
        }
        ServerPlayer player = GlyphPressGameTests.player(helper, "wind_learn");
        // Level II is used; a fresh player must not already know it, or the teaching check below
        // would prove nothing.
        com.selradex.arsnspells.glyph.ImportedIronEffect blade = glyph("wind_blade", 2);
        com.hollingsworth.arsnouveau.common.capability.IPlayerCap cap =
                com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry.getPlayerDataCap(player);
        helper.assertTrue(!cap.knowsGlyph(blade), "a fresh player does not know Wind Blade II");

        // Learn by using the glyph, through Ars's own path.
        net.minecraft.world.item.ItemStack item = new net.minecraft.world.item.ItemStack(blade.getGlyph());
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, item);
        // Using the glyph item from the main hand is the path that teaches it to the player.
        item.use(player.level(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
        helper.assertTrue(cap.knowsGlyph(blade), "using the glyph teaches it");

        // The recipe round-trips, Amplify included (limit 2 is live).
        com.hollingsworth.arsnouveau.api.spell.Spell spell =
                ImportedGlyphGameTests.spell(MethodTouch.INSTANCE, blade,
                        com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify.INSTANCE);
        // The spell is encoded to NBT and parsed back; orElseThrow fails the test if either step
        // yields an error.
        net.minecraft.nbt.Tag encoded = com.hollingsworth.arsnouveau.api.spell.Spell.CODEC.codec()
                .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, spell).result().orElseThrow();
        com.hollingsworth.arsnouveau.api.spell.Spell back = com.hollingsworth.arsnouveau.api.spell.Spell.CODEC.codec()
                .parse(net.minecraft.nbt.NbtOps.INSTANCE, encoded).result().orElseThrow();
        // Three parts (touch, blade, Amplify) must survive, and index 1 is compared by reference,
        // so the decoded glyph must resolve to the same registered instance.
        helper.assertTrue(back.unsafeList().size() == 3 && back.unsafeList().get(1) == blade,
                "the recipe round-trips: " + back.unsafeList());

        // Closed verdicts stay closed: Iron's live augment limit is Iron's, and the
        // server's maximum is what the effect answers, whatever the catalog booked.
        helper.assertTrue(glyph("tailwind", 1)
                        .getAugmentLimit(com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify.INSTANCE.getRegistryName())
                        == 2,
                "Amplify lifts Tailwind I to Iron's live maximum III and no further");
        // Level IV is registered, yet its dormancy must report it as above the server's maximum.
        helper.assertTrue(GlyphBehavior.current().variant(new ImportedGlyphKey(id("tailwind"), 4)).dormancy()
                        == com.selradex.arsnspells.glyph.behavior.Dormancy.LEVEL_ABOVE_SERVER_MAX,
                "Tailwind IV is registered but above Iron's live maximum");
        // Learning, encoding and the limit queries must commit no glyph payment for this player.
        helper.assertTrue(!paid(player), "nothing here was paid");

        helper.succeed();
    }

}
