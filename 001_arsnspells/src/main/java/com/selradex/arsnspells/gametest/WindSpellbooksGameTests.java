/*
 * Runs in-world checks on the glyphs an imported catalog builds from the wind_spellbooks mod: what
 * the catalog holds, live casts and their payment, the glyph press, learning a glyph, recipe
 * serialization and level limits. Each test first calls skip and returns at once when it reports
 * true. Small helpers build ids in the mod's namespace, fetch registered glyph parts by spell and
 * level, spawn high-health pigs as targets, count entities by type id inside a box and look up mob
 * effects. Casting, aiming, debit checks and press setup are handed to ImportedGlyphGameTests,
 * CastPolicyGameTests, TouchRegressionGameTests and GlyphPressGameTests.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.capability.IPlayerCap;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.casting.PaymentTimeline;
import com.selradex.arsnspells.glyph.GlyphAvailability;
import com.selradex.arsnspells.glyph.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.ImportedGlyphDefinition;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistrar;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlan;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for the glyphs imported from Wind's Spellbooks. Every test is skipped when the mod or
 * its glyph catalog package is absent.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class WindSpellbooksGameTests {
        /**
         * Namespace for every spell, school, effect and entity id below; package-private, so other
         * test classes in this package can read it.
         */
        static final String MODID = "wind_spellbooks";

        /**
         * Every test in this class names this batch in its annotation, so they are grouped
         * together.
         */
        private static final String BATCH = "ans_wind_spellbooks";

        private WindSpellbooksGameTests() {
        }

        /**
         * Puts a path under MODID, so id("tornado") gives wind_spellbooks:tornado; all lookups in
         * this class go through it.
         */
        private static ResourceLocation id(String path) {
                return new ResourceLocation(MODID, path);
        }

        /**
         * Two gates, checked in order: OptionalModGate decides whether the mod itself is absent,
         * then the catalog is probed. Returns true when the calling test must stop.
         */
        private static boolean skip(GameTestHelper helper) {
                if (OptionalModGate.skipIfAbsent(helper, MODID)) {
                        return true;
                }
                // wind_blade serves as the probe: an empty level list means the mod is loaded but
                // no catalog package supplied its glyphs, so the helper gets the install hint
                // before true is returned.
                if (ImportedGlyphCatalog.get().levelsOf(id("wind_blade")).isEmpty()) {
                        helper.m_177284_(
                                        "Wind's Spellbooks is loaded but its glyph catalog is not: install "
                                                        + "catalogs/wind_spellbooks (-PwithCatalogPackages=wind_spellbooks), or the "
                                                        + "ans_catalog_wind_spellbooks jar");
                        return true;
                }
                return false;
        }

        /**
         * Looks up the registered part for the key (spell id, level), so glyph("wind_blade", 3)
         * asks for wind_spellbooks:wind_blade at level 3. A missing registration throws
         * IllegalStateException naming spell and level instead of handing back null.
         */
        private static ImportedIronEffect glyph(String spell, int level) {
                return ImportedGlyphRegistrar.part(new ImportedGlyphKey(id(spell), level))
                                .orElseThrow(() -> new IllegalStateException(
                                                "no imported glyph for " + spell + " " + level));
        }

        private static ServerPlayer caster(GameTestHelper helper, String name) {
                return CastPolicyGameTests.caster(helper, name);
        }

        /**
         * Spawns a pig at the given position and sets it to 200 health; the Wind Blade test treats
         * any health below 200.0F as a wound.
         */
        private static Pig pig(GameTestHelper helper, Vec3 at) {
                Pig pig = helper.m_177326_(EntityType.f_20510_, at);
                AttributeInstance maxHealth = pig.m_21051_(Attributes.f_22276_);
                // The maxHealth instance is set to 200 only when the pig has one; the health value
                // is set either way.
                if (maxHealth != null) {
                        maxHealth.m_22100_(200.0D);
                }
                pig.m_21153_(200.0F);
                return pig;
        }

        /**
         * Counts entities in the box whose registered type key equals the MODID-namespaced id, so
         * only wind_spellbooks types with that path are counted. An empty box gives 0.
         */
        private static int entities(GameTestHelper helper, String type, AABB box) {
                ResourceLocation wanted = id(type);
                return helper.m_177100_()
                                .m_6249_((Entity) null, box, e -> wanted.equals(ForgeRegistries.ENTITY_TYPES.getKey(
                                                e.m_6095_())))
                                .size();
        }

        /**
         * Throws with the effect path rather than returning null, so a missing effect fails with a
         * readable message instead of a later NullPointerException.
         */
        private static MobEffect effect(String path) {
                MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(id(path));
                if (effect == null) {
                        throw new IllegalStateException("Wind's Spellbooks registers no effect " + path);
                }
                return effect;
        }

        /**
         * Every imported Wind spell registers levels I-X in the wind school, with the expected
         * executable verdict.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH)
        public static void windLoaded_everyWindSpellIsCataloguedWithItsVerdict(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                ImportedGlyphCatalog catalog = ImportedGlyphCatalog.get();
                // true marks the five spells expected to be executable; tornado and iron_slash are
                // expected to be catalogued but not executable. Each entry is checked on its own,
                // so the map's iteration order does not matter.
                Map<String, Boolean> expected = Map.of(
                                "aeropic", true,
                                "tailwind", true,
                                "almighty_push", true,
                                "wind_jump", true,
                                "wind_blade", true,
                                "tornado", false,
                                "iron_slash", false);
                for (Map.Entry<String, Boolean> spell : expected.entrySet()) {
                        List<ImportedGlyphDefinition> levels = catalog.levelsOf(id(spell.getKey()));
                        // A spell passes only with exactly ten levels whose first entry is level
                        // 1; the executable flag and school are then read from that first entry
                        // alone.
                        helper.m_246336_(levels.size() == 10 && levels.get(0).level() == 1,
                                        spell.getKey() + " registers levels I-X: " + levels.size());
                        helper.m_246336_(levels.get(0).executable() == spell.getValue(),
                                        spell.getKey() + " executable " + spell.getValue());
                        helper.m_246336_(levels.get(0).school().equals(id("wind")),
                                        spell.getKey() + " is catalogued in the wind school");
                }
                // Checks the school reported by GlyphBehavior.facts, which is separate from the
                // catalog entry's own school field checked above.
                helper.m_246336_(GlyphBehavior.facts(catalog.levelsOf(id("tornado")).get(0)).school()
                                .equals(id("wind")),
                                "the live school comes from Iron's registry: the addon's own wind school");
                // The glyph identities come from the wind_spellbooks catalog package.
                helper.m_246336_(catalog.provenance(id("wind_blade"))
                                .map(p -> p.catalog().equals(MODID)).orElse(false),
                                "the identities come from the wind_spellbooks package: "
                                                + catalog.provenance(id("wind_blade")));
                helper.m_177412_();
        }

        /**
         * Aeropic and Tailwind, cast on self, give the caster their effects, and both casts are paid.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
        public static void windLoaded_aeropicAndTailwindBuffTheCaster(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                // Each spell gets its own named caster, so each payment timeline, keyed by the
                // player's UUID, holds only that caster's cast.
                ServerPlayer aeropic = caster(helper, "wind_aeropic");
                ImportedGlyphGameTests.cast(helper, aeropic,
                                new Spell(MethodSelf.INSTANCE, glyph("aeropic", 1)));
                ServerPlayer tailwind = caster(helper, "wind_tailwind");
                ImportedGlyphGameTests.cast(helper, tailwind,
                                new Spell(MethodSelf.INSTANCE, glyph("tailwind", 1)));

                helper.m_177361_(() -> {
                        helper.m_246336_(aeropic.m_21023_(effect("aeropic")), "Aeropic gives the caster its effect");
                        helper.m_246336_(tailwind.m_21023_(effect("tailwind")), "Tailwind gives the caster its effect");
                        // Both casters must have a committed glyph payment; the failure message
                        // prints only the Aeropic caster's timeline.
                        helper.m_246336_(debited(aeropic) && debited(tailwind),
                                        "each cast was paid: " + PaymentTimeline.entries(aeropic.m_20148_()));
                });
        }

        /**
         * Wind Blade, cast by touch, wounds the touched pig.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
        public static void windLoaded_windBladeHitsTheTouchedTarget(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                ServerPlayer player = caster(helper, "wind_blade");
                // The pig is placed in front of the caster and the player is aimed at a point from
                // its bounding box, so the touch cast lands on it.
                Pig pig = pig(helper, new Vec3(2.5, 2.0, 3.5));
                TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());
                ImportedGlyphGameTests.cast(helper, player,
                                new Spell(MethodTouch.INSTANCE, glyph("wind_blade", 1)));

                // The pig starts at exactly 200, so any damage from the blade drops health below
                // 200.0F.
                helper.m_177361_(() -> helper.m_246336_(pig.m_21223_() < 200.0F,
                                "the Wind Blade, delivered to the touched pig, wounds it"));

        }

        /**
         * Tornado is catalogued dormant: casting it builds no tornado entity and debits nothing.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
        public static void windLoaded_tornadoIsDormantOnThisIronsBuild(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                // The catalog verdict is checked first; the cast below then confirms the glyph
                // stays inert at runtime.
                GlyphAvailability.Status status = GlyphAvailability.status(
                                ImportedGlyphCatalog.get().levelsOf(id("tornado")).get(0));
                helper.m_246336_(status.reason() == GlyphAvailability.Reason.UNSUPPORTED,
                                "Tornado is catalogued dormant: " + status);

                ServerPlayer player = caster(helper, "wind_tornado");
                Pig pig = pig(helper, new Vec3(2.5, 2.0, 3.5));
                TouchRegressionGameTests.aimAt(player, pig.m_20191_().m_82399_());

                ImportedGlyphGameTests.cast(helper, player,
                                new Spell(MethodTouch.INSTANCE, glyph("tornado", 1)));

                // Box built from the pig's bounding box with a 3.0 margin, in which a built
                // tornado entity would be counted.
                AABB atPig = pig.m_20191_().m_82400_(3.0D);
                // The checks wait 60L before running, giving any tornado entity time to appear
                // before its absence is confirmed.
                helper.m_177306_(60L, () -> {
                        helper.m_246336_(entities(helper, "tornado", atPig) == 0, "no Tornado entity was built");
                        // A net imported debit of 0.0 means the dormant cast cost the caster
                        // nothing.
                        CastPolicyGameTests.assertNetImportedDebit(helper, player, 0.0);
                        helper.m_177412_();
                });
        }

        /** Almighty Push spawns an {@code almighty_push} entity on the caster. */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
        public static void windLoaded_almightyPushSpawnsOnTheCaster(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                ServerPlayer player = caster(helper, "wind_push");
                ImportedGlyphGameTests.cast(helper, player,
                                new Spell(MethodSelf.INSTANCE, glyph("almighty_push", 1)));

                // Box built from the caster's bounding box with a 3.0 margin, where the push
                // entity is expected to form.
                AABB around = player.m_20191_().m_82400_(3.0D);
                // Passes as soon as at least one almighty_push entity is counted in that box.
                helper.m_177361_(() -> helper.m_246336_(entities(helper, "almighty_push", around) > 0,
                                "the Almighty Push forms on the caster"));
        }

        /**
         * Wind Jump, cast on self, gives the caster Slow Falling.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
        public static void windLoaded_windJumpLaunchesTheCaster(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                ServerPlayer player = caster(helper, "wind_jump");
                ImportedGlyphGameTests.cast(helper, player,
                                new Spell(MethodSelf.INSTANCE, glyph("wind_jump", 1)));

                helper.m_177361_(() -> helper.m_246336_(player.m_21023_(MobEffects.f_19591_),
                                "Wind Jump gives the caster slow falling"));

        }

        /**
         * Iron Slash is catalogued dormant: casting it moves the caster nowhere and debits nothing.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 100)
        public static void windLoaded_ironSlashIsDormantAndRefusesUnpaid(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                // Only the first catalogued level of Iron Slash is checked for its availability
                // verdict.
                ImportedGlyphDefinition slash = ImportedGlyphCatalog.get().levelsOf(id("iron_slash")).get(0);
                GlyphAvailability.Status status = GlyphAvailability.status(slash);
                helper.m_246336_(status.reason() == GlyphAvailability.Reason.UNSUPPORTED,
                                "Iron Slash is catalogued dormant: " + status);

                ServerPlayer player = caster(helper, "wind_slash");
                // Position saved before the cast, so movement from a dash can be measured
                // afterwards.
                Vec3 before = player.m_20182_();
                ImportedGlyphGameTests.cast(helper, player,
                                new Spell(MethodSelf.INSTANCE, glyph("iron_slash", 1)));

                helper.m_177306_(20L, () -> {
                        // Movement under 0.5 blocks counts as no dash, which leaves room for small
                        // drift in the player's position.
                        helper.m_246336_(player.m_20182_().m_82554_(before) < 0.5D, "no dash happened");
                        CastPolicyGameTests.assertNetImportedDebit(helper, player, 0.0);
                        helper.m_177412_();
                });
        }

        /**
         * A Wind Blade III scroll presses into exactly Wind Blade III.
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH, m_177042_ = 400)
        public static void windLoaded_aWindScrollPressesIntoItsExactGlyph(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                // The press gets a level III Wind Blade scroll, one plate and four gems, plus 4000
                // source, before any plan is made.
                GlyphPressBlockEntity press = GlyphPressGameTests.place(helper);
                ServerPlayer player = GlyphPressGameTests.player(helper, "wind_press");
                GlyphPressGameTests.load(helper, press,
                                GlyphPressGameTests.scroll("wind_spellbooks:wind_blade", 3),
                                GlyphPressGameTests.plates(1), GlyphPressGameTests.gems(4));
                press.addSource(4000);

                // The plan must succeed and name Wind Blade at level 3 as its output before the
                // job is started.
                GlyphPressPlan plan = press.plan(player);
                helper.m_246336_(plan.ok()
                                && GlyphPressGameTests.isGlyph(plan.output(), "wind_spellbooks:wind_blade", 3),
                                "a Wind Blade III scroll plans Wind Blade III: " + plan.reason() + " "
                                                + plan.output());
                // start reports its outcome as a string; only the value "started" counts as a
                // running job.
                helper.m_246336_("started".equals(press.start(player)), "the job starts");
                helper.m_177361_(() -> {
                        // The press must have stopped working, and output slot 3 must hold exactly
                        // the level III glyph, not another level.
                        helper.m_246336_(!press.working(), "still engraving: " + press.describe());
                        helper.m_246336_(GlyphPressGameTests.isGlyph(
                                        press.getItems().getStackInSlot(3), "wind_spellbooks:wind_blade", 3),
                                        "exactly Wind Blade III");
                });
        }

        /**
         * The glyph teaches on use, the recipe round-trips, and Iron's level limits hold (Tailwind's
         * augment limit and Tailwind IV above the live maximum).
         */
        @GameTest(m_177046_ = "platform", m_177043_ = BATCH)
        public static void windLoaded_glyphsTeachRoundTripAndKeepIronsLimits(GameTestHelper helper) {
                if (skip(helper)) {
                        return;
                }
                ServerPlayer player = caster(helper, "wind_learn");
                // Level II is used so the check proves that this specific level is learned.
                ImportedIronEffect blade = glyph("wind_blade", 2);

                // The capability is fetched once; the same object is queried before and after the
                // glyph is used.
                IPlayerCap cap = CapabilityRegistry.getPlayerDataCap(player)
                                .orElseThrow(IllegalStateException::new);
                helper.m_246336_(!cap.knowsGlyph(blade), "a fresh player does not know Wind Blade II");

                // The glyph item goes into the main hand before it is used, so the use acts on the
                // held stack for this player.
                ItemStack item = new ItemStack(blade.getGlyph());
                player.m_21008_(InteractionHand.MAIN_HAND, item);
                item.m_41682_(helper.m_177100_(), player, InteractionHand.MAIN_HAND);
                helper.m_246336_(cap.knowsGlyph(blade), "using the glyph teaches it");

                // The recipe has three parts, with the glyph at index 1 between the touch method
                // and Amplify.
                Spell spell = new Spell(MethodTouch.INSTANCE, blade, AugmentAmplify.INSTANCE);
                Spell back = Spell.fromTag(spell.serialize());
                // The glyph is compared with ==, so deserializing must resolve to the same
                // registered instance, not an equal copy.
                helper.m_246336_(back.recipe.size() == 3 && back.recipe.get(1) == blade,
                                "the recipe round-trips: " + back.recipe);

                ImportedIronEffect tailwind = glyph("tailwind", 1);
                helper.m_246336_(tailwind.getAugmentLimit(AugmentAmplify.INSTANCE.getRegistryName()) == 2,
                                "Amplify lifts Tailwind I to Iron's live maximum III and no further");
                // Tailwind level 4 must exist in the catalog, because orElseThrow fails otherwise,
                // yet its status must report LEVEL_UNSUPPORTED.
                helper.m_246336_(GlyphAvailability.status(
                                ImportedGlyphCatalog.get().byKey(new ImportedGlyphKey(id("tailwind"), 4))
                                                .orElseThrow()).reason() == GlyphAvailability.Reason.LEVEL_UNSUPPORTED,
                                "Tailwind IV is registered but above Iron's live maximum");
                helper.m_177412_();
        }

        /**
         * True when any timeline entry for the player's UUID is a COMMIT whose label starts with
         * "glyph:"; an empty timeline, or one holding only other kinds, gives false.
         */
        private static boolean debited(ServerPlayer player) {
                return PaymentTimeline.entries(player.m_20148_()).stream()
                                .anyMatch(e -> e.kind() == PaymentTimeline.Kind.COMMIT
                                                && e.label().startsWith("glyph:"));
        }
}
