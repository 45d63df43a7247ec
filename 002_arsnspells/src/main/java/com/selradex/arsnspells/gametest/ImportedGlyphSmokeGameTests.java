/*
 * Turns the imported-glyph catalog into generated GameTest cases and runs each one as a real cast
 * by a server player. smoke() builds one case per supported, required entry at its minimum level,
 * and collects at most one maximum-level case per adapter family. Every case goes through run(),
 * which checks that Iron's Spells is present, handles entries that are disabled by default, then
 * prepares a caster, lets setUp() place a target and build the spell, and casts it. Results are
 * read back from GlyphSessions outcomes keyed by the caster's UUID, so those outcomes are cleared
 * before each cast.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.glyph.ImportedGlyphKey;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.ImportedIronEffect;
import com.selradex.arsnspells.glyph.behavior.Dormancy;
import com.selradex.arsnspells.glyph.behavior.GlyphBehavior;
import com.selradex.arsnspells.glyph.catalog.CatalogEntry;
import com.selradex.arsnspells.glyph.catalog.ImportedGlyphCatalog;
import com.selradex.arsnspells.glyph.runtime.GlyphOutcome;
import com.selradex.arsnspells.glyph.runtime.GlyphSessions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestGenerator;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smoke tests for the imported glyphs: one case per supported, required
 * catalog entry at its minimum level, plus one maximum-level case per adapter
 * family.
 *
 * <p>Each case is skipped when Iron's Spells is absent and records execution
 * in {@link ScenarioReport} so a no-op run is visible in the log.
 */
@GameTestHolder("ars_n_spells")
public final class ImportedGlyphSmokeGameTests {

    private static final Logger LOGGER = LoggerFactory.getLogger("ArsNSpells/GlyphSmoke");

    private ImportedGlyphSmokeGameTests() {
    }

    /**
     * One case per supported, required catalog entry at that entry's minimum
     * level, and one case at the maximum level for the first eligible entry of
     * each adapter family.
     */
    @GameTestGenerator
    public static Collection<TestFunction> smoke() {
        // Keyed by adapter path; the TreeMap makes the maximum-level cases come out in sorted
        // family order rather than catalog order.
        List<TestFunction> tests = new ArrayList<>();
        Map<String, CatalogEntry> familyMax = new TreeMap<>();
        for (CatalogEntry entry : ImportedGlyphCatalog.get().entries()) {
            if (!entry.supported() || !entry.required()) {
                continue;
            }
            String path = entry.spellId().getPath();
            // Arguments are batch, test name, structure template, a 400-tick timeout, no setup
            // ticks and required=true, so each minimum-level case sits in its own batch.
            tests.add(new TestFunction(
                    "ans_glyph_smoke_" + path,
                    "glyph_smoke_" + path,
                    "ars_n_spells:platform",
                    400,
                    0L,
                    true,
                    helper -> run(helper, entry, entry.minLevel(), "glyph_smoke_" + path)));
            // A maximum-level case is only worth running when the level range is wider than one
            // value and the cast actually happens: an entry disabled by default would only get the
            // dormancy check, and a learned spell adds a setup step. Pocket Dimension and
            // Sacrifice are left out because run() expects a special failure outcome for them.
            if (entry.maxLevel() > entry.minLevel()
                    && entry.enabledByDefault() && !entry.requiresLearning()
                    && !("pocket_dimension".equals(path) || "sacrifice".equals(path))) {
                // putIfAbsent keeps the first eligible entry seen in catalog order; if two entries
                // share adapter path "x", only the earlier one gets glyph_smoke_max_x.
                familyMax.putIfAbsent(entry.adapter().getPath(), entry);
            }
        }
        for (var family : familyMax.entrySet()) {
            CatalogEntry entry = family.getValue();
            String name = "glyph_smoke_max_" + family.getKey();
            tests.add(new TestFunction(
                    "ans_glyph_smoke_max_" + family.getKey(),
                    name,
                    "ars_n_spells:platform",
                    400,
                    0L,
                    true,
                    helper -> run(helper, entry, entry.maxLevel(), name)));
        }
        return tests;
    }

    /**
     * Runs one case at the given level; scenario names both the caster and the report entry.
     */
    private static void run(GameTestHelper helper, CatalogEntry entry, int level, String scenario) {
        // Without Iron's Spells the case records a skip and passes, so an absent optional mod
        // never fails the run.
        if (!IronsCompat.isLoaded()) {
            ScenarioReport.skipped("irons_spellbooks", "ImportedGlyphSmokeGameTests#" + scenario);
            helper.succeed();
            return;
        }
        // Recorded before any assertion, so a case that later fails still shows as executed.
        ScenarioReport.executed("ImportedGlyphSmokeGameTests#" + scenario);

        // The glyph is looked up by spell id and level together, so the minimum and maximum cases
        // exercise different registered effects.
        ImportedIronEffect effect = ImportedGlyphRegistration.effect(
                new ImportedGlyphKey(entry.spellId(), level));
        // Disabled entries are never cast; the case passes at once after the dormancy check.
        if (!entry.enabledByDefault()) {
            // Disabled by Iron's default config: the glyph must be dormant
            // for exactly that reason.
            Dormancy dormancy = GlyphBehavior.variant(effect.key()).dormancy();
            helper.assertTrue(dormancy == Dormancy.SPELL_DISABLED_BY_IRONS,
                    entry.spellId() + " is disabled by Iron's default config, so its glyph must"
                            + " be dormant for that reason, got " + dormancy);
            LOGGER.info("[GlyphSmoke] spell={} level={} result=DORMANT reason={}",
                    entry.spellId(), level, dormancy);
            helper.succeed();
            return;
        }

        // Survival mode keeps normal casting costs in force; fund() is called before learning and
        // casting.
        ServerPlayer player = ImportedGlyphGameTests.caster(helper, scenario, GameType.SURVIVAL);
        ImportedGlyphGameTests.fund(player);
        if (entry.requiresLearning()) {
            // Spells that must be learned are taught to the caster first.
            IronsProxyCastDriver.learnSpell(player, entry.spellId().toString());
        }
        // Drop outcomes left over from a previous case on this caster.
        GlyphSessions.clearOutcomes(player.getUUID());
        // setUp must run before the cast because it places the target and sets the caster's aim.
        Spell spell = setUp(helper, player, entry, effect);
        LOGGER.info("[GlyphSmoke] scenario={} spell={} level={}", scenario, entry.spellId(), level);
        // The outcome may arrive on a later tick, so every check below uses succeedWhen, which
        // retries until it passes or the 400-tick timeout expires.
        ImportedGlyphGameTests.cast(player, spell);

        // Only applies when the server has no level registered under
        // irons_spellbooks:pocket_dimension; if that level exists, the case falls through to the
        // general check.
        if ("pocket_dimension".equals(entry.spellId().getPath())
                && helper.getLevel().getServer().getLevel(ResourceKey.create(
                        Registries.DIMENSION,
                        ResourceLocation.fromNamespaceAndPath(
                                "irons_spellbooks", "pocket_dimension"))) == null) {
            // No pocket-dimension level in this environment, so Iron's spell
            // fails natively. Assert the failure was caught and reported.
            helper.succeedWhen(() -> {
                List<GlyphSessions.OutcomeRecord> outcomes =
                        GlyphSessions.outcomes(player.getUUID());
                // This matches on spell id inside anyMatch instead of filtering the list first, so
                // the logged list shows every outcome for this caster.
                helper.assertTrue(outcomes.stream().anyMatch(o -> o.spell().equals(entry.spellId())
                                && o.outcome() == GlyphOutcome.FAILED_AFTER_EFFECT
                                && o.detail().contains("refused.failed")),
                        "without a pocket-dimension level the native failure must be caught"
                                + " and reported; outcomes " + outcomes);
                LOGGER.info("[GlyphSmoke] spell={} level={} result=ENVIRONMENT (no"
                                + " pocket-dimension level in the GameTest server) outcomes={}",
                        entry.spellId(), level, outcomes);
            });
            // Returning here skips the general effect-applied check, which this case is not
            // expected to pass.
            return;
        }

        if ("sacrifice".equals(entry.spellId().getPath())) {
            // The harness cannot own summons, so Sacrifice is expected to be
            // rejected by Iron's own target condition.
            helper.succeedWhen(() -> {
                List<GlyphSessions.OutcomeRecord> outcomes =
                        GlyphSessions.outcomes(player.getUUID());
                helper.assertTrue(outcomes.stream().anyMatch(o -> o.spell().equals(entry.spellId())
                                && o.outcome() == GlyphOutcome.REJECTED
                                && o.detail().contains("native_condition")),
                        "Sacrifice must reach Iron's own target filter; outcomes " + outcomes);
                LOGGER.info("[GlyphSmoke] spell={} level={} result=NATIVE_FILTER (harness"
                        + " cannot own summons) outcomes={}", entry.spellId(), level, outcomes);
            });
            return;
        }

        helper.succeedWhen(() -> {
            // Only outcomes for this case's spell count; others on the same caster are ignored.
            List<GlyphSessions.OutcomeRecord> outcomes =
                    GlyphSessions.outcomes(player.getUUID()).stream()
                            .filter(o -> o.spell().equals(entry.spellId())).toList();
            boolean channel = entry.channelled();
            // A channelled spell must report COMPLETED and any other spell EFFECT_APPLIED. Any
            // other outcome, such as REJECTED, keeps the assertion failing until the timeout.
            boolean done = outcomes.stream().anyMatch(o -> channel
                    ? o.outcome() == GlyphOutcome.COMPLETED
                    : o.outcome() == GlyphOutcome.EFFECT_APPLIED);
            helper.assertTrue(done, entry.spellId() + " (" + entry.adapter() + ", "
                    + entry.target() + ") must " + (channel ? "complete its channel"
                            : "apply its effect") + "; outcomes so far: " + outcomes);
            // Logged only once the assertion has passed, because a failing assertion leaves the
            // lambda early.
            LOGGER.info("[GlyphSmoke] spell={} level={} adapter={} target={} result=PASS"
                            + " outcomes={}", entry.spellId(), level, entry.adapter().getPath(),
                    entry.target(), outcomes);
        });
    }

    /**
     * Builds the spell for one case and prepares its target: the caster
     * itself, a dirt block in front, a position for teleports, or a spawned
     * entity the caster aims at.
     */
    private static Spell setUp(
            GameTestHelper helper, ServerPlayer player, CatalogEntry entry, ImportedIronEffect effect) {
        // Only read in the default branch, where it picks the victim kind.
        String path = entry.spellId().getPath();
        switch (entry.target()) {
            case SELF -> {
                // A self-cast needs nothing placed in the world.
                return new Spell(MethodSelf.INSTANCE, effect);
            }
            case BLOCK -> {
                // The block is placed at a structure-relative spot, and the aim uses its absolute
                // center so the touch lands on it.
                helper.setBlock(ImportedGlyphGameTests.FRONT, Blocks.DIRT);
                ImportedGlyphGameTests.aim(player, Vec3.atCenterOf(
                        helper.absolutePos(ImportedGlyphGameTests.FRONT)));
                return new Spell(MethodTouch.INSTANCE, effect);
            }
            default -> {
                if ("ars_n_spells:teleport".equals(entry.adapter().toString())) {
                    // The relative point (3.5, 2, 2.5) is converted to world coordinates and used
                    // as the teleport destination the caster aims at.
                    ImportedGlyphGameTests.aim(player, helper.absoluteVec(new Vec3(3.5, 2, 2.5)));
                    return new Spell(MethodTouch.INSTANCE, effect);
                }
                if ("ars_n_spells:channel".equals(entry.adapter().toString())
                        && entry.target() == CatalogEntry.TargetKind.SELF) {
                    return new Spell(MethodSelf.INSTANCE, effect);
                }
                Entity victim;
                // The sheep's AI is switched off so it stays at TARGET for the whole poll.
                if ("wololo".equals(path)) {
                    Sheep sheep = helper.spawn(EntityType.SHEEP, ImportedGlyphGameTests.TARGET);
                    sheep.setNoAi(true);
                    victim = sheep;
                } else if ("sacrifice".equals(path)) {
                    // Created through the cast driver rather than spawned by the helper.
                    victim = IronsProxyCastDriver.ownedSummon(
                            player, helper.absoluteVec(ImportedGlyphGameTests.TARGET));
                } else {
                    Pig pig = ImportedGlyphGameTests.pig(helper);
                    // Start the target at full health.
                    pig.setHealth(pig.getMaxHealth());
                    victim = pig;
                }
                // Aiming at the center of the bounding box makes the touch cast hit the victim,
                // whichever kind was spawned.
                ImportedGlyphGameTests.aim(player, victim.getBoundingBox().getCenter());
                return new Spell(MethodTouch.INSTANCE, effect);
            }
        }
    }

}
