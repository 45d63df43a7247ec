/*
 * Game tests that check how a stored school choice on a cross-cast entry drives Iron's school
 * training and scaling, while Automatic (no school key) keeps the glyphs' own schools. The loom
 * tests seed a Spell Loom and compare slot snapshots to prove that refusals move nothing. The cast
 * tests record affinity and cast counts before a cast and then assert exact gains. The damage
 * tests compare villager damage ratios against an Automatic control. Tests that add spell power
 * modifiers or change config undo those changes in finally blocks, so later tests start from the
 * same player and server state.
 */
package com.selradex.arsnspells.gametest;

import com.hollingsworth.arsnouveau.api.spell.AbstractSpellPart;
import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.common.block.tile.RitualBrazierTile;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectFreeze;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AffinityData;
import com.selradex.arsnspells.data.ProgressionData;
import com.selradex.arsnspells.inscription.LoomInscription;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.network.CrossCastRequestPacket;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.network.LoomRequestHandler;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastNbt;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;
import com.selradex.arsnspells.util.SchoolMappings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Game tests for Spell School Control: a stored school choice on a cross-cast entry decides which
 * school a cast trains and scales with, while Automatic keeps the glyphs' own schools.
 *
 * <p>Every test needs Iron's Spells and skips through {@link OptionalModGate} without it.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SpellSchoolGameTests {
    /**
     * Namespaced school ids that stored schools and affinity tracks are compared against; the loom
     * accepts a bare name such as "ice" and must store it in this namespaced form.
     */
    private static final String FIRE = "irons_spellbooks:fire";
    private static final String ICE = "irons_spellbooks:ice";
    private static final String HOLY = "irons_spellbooks:holy";
    private static final String NATURE = "irons_spellbooks:nature";

    /**
     * Loom position inside the test structure; placeLoom, seed and snapshot all act on the block
     * entity at this spot.
     */
    private static final BlockPos LOOM = new BlockPos(2, 1, 2);
    /**
     * Fixed modifier id shared by boost and clearBoosts, so the tests can replace or remove only
     * the modifiers they added and leave any other modifier on the same attribute in place.
     */
    private static final UUID BOOST = UUID.fromString("0a000000-0000-0000-0000-00000005c401");
    private static final int RITUAL_SETTLE_TICKS = 4 * 20;

    private SpellSchoolGameTests() {
    }

    // --- Builders ---

    /** Heal trains the holy school on its own, so a chosen school shows against it. */
    private static Spell heal() {
        // Self-targeted, so the caster's own health is what the tests read to see that the heal
        // resolved.
        return new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE);
    }

    /**
     * Projectile harm for the damage tests: the projectile follows the player's facing, so each
     * cast hits the one villager placed in that direction, and damage ratios against an Automatic
     * control isolate the school's power.
     */
    private static Spell projectileHarm() {
        return new Spell(MethodProjectile.INSTANCE, EffectHarm.INSTANCE);
    }

    /**
     * Exports the spell as an Iron's scroll carrier with a fixed name, background and icon, and
     * passes the school through; a null school yields an Automatic entry with no school key. An
     * empty result fails the test at once, because every later check reads the carrier's first
     * entry.
     */
    private static ItemStack carrier(final GameTestHelper helper, final Spell spell, final String school) {
        final ItemStack stack = ArsSpellExportUtil.createIronsScrollCarrier(
            spell, "School Test", "arcane", "spell/heal", school);
        helper.m_246336_(!stack.m_41619_(), "export must yield a carrier with Iron's loaded");
        return stack;
    }

    /**
     * The carriers built here hold a single entry, so index 0 of the cross-spell compound list is
     * the entry whose school and cosmetic keys are checked.
     */
    private static CompoundTag entryOf(final ItemStack stack) {
        return stack.m_41784_().m_128437_("arsnspells:cross_spells",
            Tag.TAG_COMPOUND).m_128728_(0);
    }

    // --- Capability readers; -1 when the capability is missing ---

    private static int affinity(final ServerPlayer player, final String school) {
        // Yields -1 when the player lacks the affinity capability; -1 never equals a baseline of
        // -1 plus one, so a check that expects a gain fails instead of passing by accident.
        return player.getCapability(AffinityData.AFFINITY_DATA)
            .map(data -> data.getLevel(school)).orElse(-1);
    }

    /**
     * Cast count per school from the progression capability, also -1 when the capability is
     * missing, so the progression check can't pass without it.
     */
    private static int casts(final ServerPlayer player, final String school) {
        return player.getCapability(ProgressionData.PROGRESSION_DATA)
            .map(data -> data.getCastCount(school)).orElse(-1);
    }

    /**
     * Adds a flat ADDITION modifier of the given amount to the school's spell power attribute. The
     * tests' ratio messages assume a base power of 1, so boosting ice by 1.0 gives ice power 2.
     */
    private static void boost(final ServerPlayer player, final String school, final double amount) {
        final Attribute attribute = IronsSchoolAttributes.power(school);
        final AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
        // Throws when the school has no power attribute or the player lacks it; a boost that
        // silently failed would leave a damage ratio at 1 and cause a misleading failure later.
        if (instance == null) {
            throw new IllegalStateException("no spell power attribute for " + school);
        }
        // Removing by the shared id first means a second boost for the same school leaves one
        // modifier carrying the latest amount, not two stacked ones.
        instance.m_22120_(BOOST);
        instance.m_22118_(new AttributeModifier(BOOST, "ANS school test", amount,
            AttributeModifier.Operation.ADDITION));
    }

    /**
     * Removes the test modifier from all four schools and quietly skips schools that have no
     * attribute, so calling this from a finally block doesn't throw.
     */
    private static void clearBoosts(final ServerPlayer player) {
        for (final String school : new String[] {FIRE, ICE, NATURE, HOLY}) {
            final Attribute attribute = IronsSchoolAttributes.power(school);
            final AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(BOOST);
            }
        }
    }

    /**
     * Puts the scroll in the main hand and runs the server cast handler on the held stack with a
     * fresh request id, so repeated calls are distinct requests. The stack stays in hand, and some
     * tests read it back afterwards to confirm the stored school outlived the cast.
     */
    private static boolean castScroll(final ServerPlayer player, final ItemStack scroll) {
        player.m_21008_(InteractionHand.MAIN_HAND, scroll);
        return CrossCastingHandler.serverHandleCast(player, player.m_21205_(), InteractionHand.MAIN_HAND,
            CrossCastRequestPacket.Action.CAST, UUID.randomUUID());
    }

    /** An Iron's spellbook with one bound entry carrying the given school. */
    private static ItemStack boundBook(final GameTestHelper helper, final Spell spell, final String school) {
        // Uses the cross-cast tests' lookup; a null result means Iron's registers no spellbook
        // item, and the check below stops the test before an ItemStack is built from it.
        final Item ironsBook = CrossCastGameTests.findIronsSpellBook();
        helper.m_246336_(ironsBook != null, "no Iron's spellbook item is registered");
        final ItemStack book = new ItemStack(ironsBook);
        // Appends the serialized spell as a new entry that carries the given school; the check
        // below requires the result to report an add, so a duplicate or a refused bind fails here
        // and not at cast time.
        final IronsBookBindingUtil.AppendResult result = IronsBookBindingUtil.appendArsSpellToBook(
            book, spell.serialize(), "Bound", "water", "spell/heal", school,
            -1);
        helper.m_246336_(result.wasAdded(), "binding must ADD, got " + result);
        return book;
    }

    /**
     * Spawns a target at the given x and z, at height 2 in structure coordinates. The knockback
     * attribute's base value is set to 1.0 so that hits don't move the villager, and its health is
     * filled to maximum so that damage taken is maximum minus current health.
     */
    private static Villager villager(final GameTestHelper helper, final double x, final double z) {
        final Villager mob = helper.m_177326_(EntityType.f_20492_, new Vec3(x, 2, z));
        final AttributeInstance knockback = mob.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            knockback.m_22100_(1.0D);
        }
        mob.m_21153_(mob.m_21233_());
        return mob;
    }

    /**
     * Centres the player at (2.5, 2, 2.5) with zero pitch and sets the head rotation too, so the
     * projectile direction follows the yaw. Under Minecraft's yaw convention, -90 aims toward +x,
     * 90 toward -x, 0 toward +z and 180 toward -z, which reaches the villagers at x 4.5, x 0.5, z
     * 4.5 and z 0.5.
     */
    private static void face(final GameTestHelper helper, final ServerPlayer player, final float yaw) {
        final Vec3 at = helper.m_177227_(new Vec3(2.5, 2, 2.5));
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        player.m_5616_(yaw);
    }

    // --- Loom fixtures ---

    private static SpellLoomBlockEntity placeLoom(final GameTestHelper helper) {
        // Places the loom's default block state; if the position holds no SpellLoomBlockEntity
        // afterwards, the test throws before any slot is touched.
        helper.m_177252_(LOOM, ModBlocksRegistry.SPELL_LOOM.get().m_49966_());
        if (!(helper.m_177347_(LOOM) instanceof final SpellLoomBlockEntity loom)) {
            throw new IllegalStateException("placing the Spell Loom produced no block entity");
        }
        return loom;
    }

    /**
     * Builds an Ars novice spell book whose caster holds the given spell. The caster is written
     * back to the stack after setSpell, so the stack itself carries the spell that the loom reads
     * from slot 0.
     */
    private static ItemStack arsBook(final GameTestHelper helper, final Spell spell) {
        final Item book = ForgeRegistries.ITEMS.getValue(new ResourceLocation("ars_nouveau", "novice_spell_book"));
        helper.m_246336_(book != null, "ars_nouveau:novice_spell_book is not registered");
        final ItemStack stack = new ItemStack(book);
        final SpellCaster caster = new SpellCaster(stack);
        caster.setSpell(spell);
        caster.writeItem(stack);
        return stack;
    }

    /**
     * Slot 0 is the source (an Ars book, or empty for a school change), slot 1 is the scroll or
     * carrier, and slot 2 is the output. Slot 2 is always cleared, so an inscription's result is
     * the only thing that can appear there.
     */
    private static void seed(final SpellLoomBlockEntity loom, final ItemStack source, final ItemStack scroll) {
        final ItemStackHandler items = loom.getItems();
        items.setStackInSlot(0, source);
        items.setStackInSlot(1, scroll);
        items.setStackInSlot(2, ItemStack.f_41583_);
    }

    /**
     * Renders each of the three slots as its item id, count and tag. Comparing two snapshots
     * detects any move, count change or NBT rewrite, and that comparison is how the refusal tests
     * prove nothing happened.
     */
    private static String snapshot(final SpellLoomBlockEntity loom) {
        final StringBuilder out = new StringBuilder();
        for (int slot = 0; slot < 3; slot++) {
            final ItemStack stack = loom.getItems().getStackInSlot(slot);
            out.append(slot).append('=').append(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))
               .append('x').append(stack.m_41613_()).append('/').append(stack.m_41783_()).append(';');
        }
        return out.toString();
    }

    // --- Loom inscription writes the exact dropdown value ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_loomInscribesTheChosenSchool(final GameTestHelper helper) {
        // Ends the test early when Iron's Spells is not loaded; every test below starts with this
        // same guard before it touches any Iron's item.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final SpellLoomBlockEntity loom = placeLoom(helper);

        // The first pass inscribes the Ars heal onto a blank scroll with a fire background and the
        // bare school name "ice". The false flag selects the plain inscription; the refusal test
        // below treats true as Convert.
        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        helper.m_246336_("ok".equals(
            LoomInscription.apply(loom, false, "Frost Mend", "fire", "spell/heal", "ice")),
            "a supported school must inscribe");
        final ItemStack chosen = loom.getItems().getStackInSlot(2);
        helper.m_246336_(ICE.equals(CrossCastNbt.storedSchool(entryOf(chosen))),
            "the bare name 'ice' must be stored as " + ICE + ", got "
                + CrossCastNbt.storedSchool(entryOf(chosen)));
        // The background goes to the "nature" key and stays "fire", apart from the school key,
        // which holds the normalized ice id; the two values must not bleed into each other.
        helper.m_246336_("fire".equals(entryOf(chosen).m_128461_("nature")),
            "the fire background is cosmetic and stored as chosen, separately from the ice school");

        // Reseeds the loom so the Automatic pass starts from the same fresh inputs as the first
        // pass; "auto" must leave the entry without any school key.
        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        helper.m_246336_("ok".equals(
            LoomInscription.apply(loom, false, "Mend", "fire", "spell/heal", "auto")),
            "Automatic must inscribe");
        final ItemStack automatic = loom.getItems().getStackInSlot(2);
        helper.m_246336_(!entryOf(automatic).m_128441_("school"),
            "Automatic must write no school, exactly like a carrier made before schools existed");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_loomRefusesUnknownSchoolAndMovesNothing(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final SpellLoomBlockEntity loom = placeLoom(helper);
        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        // One baseline for all attempts: every refused inscription and every refused Convert must
        // leave the three slots identical to it.
        final String before = snapshot(loom);

        // Three kinds of bad input: a namespaced id from a mod that isn't installed, a string that
        // isn't a valid id, and a bare name that maps to no school. Each must be answered with
        // "school unknown".
        for (final String bad : new String[] {"removed_addon:aqua", "not a school!", "generic"}) {
            helper.m_246336_("school unknown".equals(
                LoomInscription.apply(loom, false, "X", "", "", bad)), "'" + bad + "' must be refused as unknown");
            helper.m_246336_("school unknown".equals(
                LoomInscription.apply(loom, true, "X", "", "", bad)), "Convert must refuse '" + bad + "' too");
            helper.m_246336_(before.equals(snapshot(loom)), "a refused school moved items: " + bad);
        }
        helper.m_177412_();
    }

    // --- School Change on an existing carrier ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_loomAppliesSchoolInPlaceToACarrier(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final SpellLoomBlockEntity loom = placeLoom(helper);
        // An Automatic carrier stacked to 3. A copy goes into the scroll slot with an empty
        // source, and the original stays outside the loom as the reference for later byte
        // comparisons.
        final ItemStack original = carrier(helper, heal(), null);
        original.m_41764_(3);
        seed(loom, ItemStack.f_41583_, original.m_41777_());

        // School Change acts in place on the carrier in slot 1; it needs no source and writes no
        // output.
        helper.m_246336_("ok".equals(
            LoomInscription.applySchoolChange(loom, FIRE)),
            "a carrier in the target slot must accept a supported school");
        final ItemStack changed = loom.getItems().getStackInSlot(1);
        helper.m_246336_(changed.m_41613_() == 3, "the whole stack keeps its size; got " + changed.m_41613_());
        helper.m_246336_(FIRE.equals(CrossCastNbt.storedSchool(entryOf(changed))),
            "the school must now be fire");

        // Copies the changed entry and drops only its school key; equality with the original entry
        // proves that the change touched nothing except the school.
        final CompoundTag withoutSchool = entryOf(changed).m_6426_();
        withoutSchool.m_128473_("school");
        helper.m_246336_(withoutSchool.equals(entryOf(original)),
            "the spell, name, background and icon must be untouched by a school change");
        helper.m_246336_(loom.getItems().getStackInSlot(2).m_41619_()
            && loom.getItems().getStackInSlot(0).m_41619_(),
            "a school change moves nothing into the source or output");

        // Re-applying the school the carrier already has is refused and changes nothing.
        final String before = snapshot(loom);
        // The carrier already has fire, and the bare name "fire" normalizes to that same id, so
        // the handler answers "school unchanged" and writes nothing.
        helper.m_246336_("school unchanged".equals(
            LoomInscription.applySchoolChange(loom, "fire")),
            "re-applying the same school must be refused");
        helper.m_246336_(before.equals(snapshot(loom)), "a refused school change altered the loom");

        // "auto" removes the school key. Because the original carrier had none, the whole stack,
        // count 3 included, must match the original again.
        helper.m_246336_("ok".equals(
            LoomInscription.applySchoolChange(loom, "auto")),
            "returning to Automatic must be allowed");
        helper.m_246336_(ItemStack.m_150942_(
            loom.getItems().getStackInSlot(1), original),
            "Automatic again must restore the carrier byte for byte");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_failedSchoolChangesMoveNothing(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final SpellLoomBlockEntity loom = placeLoom(helper);

        // Three targets that are not carriers: an Iron's scroll filled natively, a blank scroll
        // and a vanilla item. Each must be answered with "not a carrier" and leave the loom
        // untouched.
        for (final ItemStack target : new ItemStack[] {
                IronsLoomFixtures.nativelyFilledScroll(), IronsLoomFixtures.blankScroll(),
                new ItemStack(Items.f_42516_)}) {
            seed(loom, ItemStack.f_41583_, target);
            final String before = snapshot(loom);
            helper.m_246336_("not a carrier".equals(
                LoomInscription.applySchoolChange(loom, FIRE)),
                "only a Spell Loom carrier can change school: " + target);
            helper.m_246336_(before.equals(snapshot(loom)), "a refused change moved items");
        }

        // A real ice carrier, used to show that an unknown target school is refused before the
        // carrier is rewritten.
        seed(loom, ItemStack.f_41583_, carrier(helper, heal(), ICE));
        final String before = snapshot(loom);
        helper.m_246336_("school unknown".equals(
            LoomInscription.applySchoolChange(loom, "removed_addon:aqua")),
            "an uninstalled school must be refused");
        helper.m_246336_(before.equals(snapshot(loom)), "a refused change rewrote the carrier");
        helper.m_177412_();
    }

    // --- Loom requests are validated on the server ---

    @GameTest(m_177046_ = "platform", m_177042_ = 200, m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_loomRequestIsValidatedOnTheServer(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final SpellLoomBlockEntity loom = placeLoom(helper);
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_loom_request");
        final Vec3 near = helper.m_177227_(new Vec3(1.5, 1, 1.5));
        // Moves the player beside the loom before the menu is opened, so that each request is
        // handled for a player standing at the loom.
        player.m_6027_(near.f_82479_, near.f_82480_, near.f_82481_);
        // Opens a loom menu with container id 7 over the player's inventory and makes it the open
        // container; context() copies this menu's container id and session id into each request.
        final var menu = new SpellLoomMenu(7, player.m_150109_(), loom);
        player.f_36096_ = menu;

        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        final String before = snapshot(loom);
        // One id serves two requests. The first is refused for its unknown school, and the second
        // reuses the id, so it must be rejected as a replay even though ICE is a valid school.
        final UUID replayed = UUID.randomUUID();

        // The first step runs at once and each later step runs after a further 10 ticks; the last
        // step ends the test as a success.
        helper.m_177425_().m_177562_(() -> {
            // Unknown school: refused, and nothing moves.
            final String reason = LoomRequestHandler.execute(player,
                context(menu, replayed, LoomInventoryRevision.of(menu)),
                1, "Bad", "", "", "removed_addon:aqua");
            helper.m_246336_("school unknown".equals(reason),
                "unknown school, got " + reason);
            helper.m_246336_(before.equals(snapshot(loom)), "a refused request moved items");
            // Reusing the same request id is rejected.
            final String replay = LoomRequestHandler.execute(player,
                context(menu, replayed, LoomInventoryRevision.of(menu)),
                1, "Replay", "", "", ICE);
            helper.m_246336_("request_rejected".equals(replay),
                "a replayed request id must be rejected, got " + replay);
            helper.m_246336_(before.equals(snapshot(loom)), "a replayed request moved items");
        }).m_177546_(10, () -> {
            // A request built against an outdated inventory revision is refused.
            final String stale = LoomRequestHandler.execute(player,
                context(menu, UUID.randomUUID(), "0".repeat(64)),
                1, "Stale", "", "", ICE);
            helper.m_246336_("stale_request".equals(stale),
                "a stale revision must be refused, got " + stale);
            helper.m_246336_(before.equals(snapshot(loom)), "a stale request moved items");
        }).m_177546_(10, () -> {
            // An accepted request needs a new id and a revision recomputed from the menu at that
            // moment; reusing the earlier id would be rejected as a replay.
            final String ok = LoomRequestHandler.execute(player,
                context(menu, UUID.randomUUID(), LoomInventoryRevision.of(menu)),
                1, "Frost Mend", "water", "spell/heal", ICE);
            helper.m_246336_("ok".equals(ok), "a valid request must inscribe, got " + ok);
            final ItemStack out = loom.getItems().getStackInSlot(2);
            helper.m_246336_(ICE.equals(CrossCastNbt.storedSchool(entryOf(out))),
                "the output must carry ice");
            // Move it to the scroll slot so the School Change path has a carrier to act on.
            seed(loom, ItemStack.f_41583_, out.m_41777_());
        }).m_177546_(10, () -> {
            // Action 3 is the set-school path; it passes no name, background or icon and rewrites
            // the carrier in slot 1.
            final String set = LoomRequestHandler.execute(player,
                context(menu, UUID.randomUUID(), LoomInventoryRevision.of(menu)),
                3, "", "", "", FIRE);
            helper.m_246336_("ok".equals(set), "set-school must succeed, got " + set);
            helper.m_246336_(FIRE.equals(CrossCastNbt.storedSchool(entryOf(
                    loom.getItems().getStackInSlot(1)))),
                "the carrier must now be fire");
            // Restores the player's own inventory menu as the open container, so the loom menu
            // doesn't stay open after the test.
            player.f_36096_ = player.f_36095_;
        }).m_177543_();
    }

    /**
     * Bundles the menu's container id and session id, the request id, the inventory revision and
     * the current school mapping digest into the context that each loom request is handled
     * against.
     */
    private static LoomRequestContext context(final com.selradex.arsnspells.menu.SpellLoomMenu menu,
                                              final UUID request, final String revision) {
        return new LoomRequestContext(menu.f_38840_, menu.sessionId(), request, revision,
            SchoolMappings.get().digest());
    }

    // --- The cast school at runtime ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_scrollCastUsesOnlyTheChosenSchool(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_scroll_cast");
        // Baselines taken before the cast; the checks compare exact deltas, so a gain on the wrong
        // school shows up as a mismatch.
        final int fire = affinity(player, FIRE);
        final int holy = affinity(player, HOLY);
        final int fireCasts = casts(player, FIRE);
        final int holyCasts = casts(player, HOLY);

        // Without the choice, heal would train holy.
        castScroll(player, carrier(helper, heal(), FIRE));
        // The heal counts as resolved when health is above 10; with a fire school on a holy glyph,
        // this shows that the glyphs still run unchanged.
        helper.m_246336_(player.m_21223_() > 10.0F, "the scroll's heal must still resolve: the glyphs are unchanged");
        helper.m_246336_(affinity(player, FIRE) == fire + 1, "fire affinity must rise by one");
        helper.m_246336_(affinity(player, HOLY) == holy,
            "the heal glyph's own holy school must gain nothing");
        helper.m_246336_(casts(player, FIRE) == fireCasts + 1 && casts(player, HOLY) == holyCasts,
            "progression must count the cast for fire only");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_wheelCastUsesOnlyTheChosenSchool(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // The book is bound with fire first and then cast at entry 1 through the
        // equipped-spellbook driver; fire must gain one level while holy stays flat.
        final ItemStack book = boundBook(helper, heal(), FIRE);
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_wheel_cast");
        final int fire = affinity(player, FIRE);
        final int holy = affinity(player, HOLY);

        IronsProxyCastDriver.castViaEquippedSpellbook(player, book, 1);
        helper.m_246336_(player.m_21223_() > 10.0F, "the wheel cast must resolve the bound heal");
        helper.m_246336_(affinity(player, FIRE) == fire + 1 && affinity(player, HOLY) == holy,
            "a wheel cast must train the bound entry's chosen school only");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_legacyNatureStaysAutomatic(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // A legacy carrier writes no school at all; its nature key is cosmetic.
        final ItemStack legacy = ArsSpellExportUtil.createIronsScrollCarrier(
            heal(), "Old", "ice", "spell/heal");
        helper.m_246336_(!entryOf(legacy).m_128441_("school"),
            "the fixture must be a legacy entry");

        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_legacy");
        final int ice = affinity(player, ICE);
        final int holy = affinity(player, HOLY);
        castScroll(player, legacy);
        helper.m_246336_(affinity(player, HOLY) == holy + 1, "a legacy entry must train its glyph school");
        helper.m_246336_(affinity(player, ICE) == ice,
            "the ice background must never act as a school");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_removedAddonSchoolCastsAutomatic(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Starts from an Automatic carrier and writes an uninstalled school straight into the
        // entry NBT, which gets past the loom and command checks that would refuse it.
        final ItemStack scroll = carrier(helper, heal(), null);
        final CompoundTag entry = entryOf(scroll);
        // The entry tag is read from the scroll's own NBT, so this edit changes the stack that is
        // cast next.
        CrossCastNbt.setStoredSchool(entry, "removed_addon:aqua");

        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_removed");
        final int holy = affinity(player, HOLY);
        castScroll(player, scroll);
        helper.m_246336_(player.m_21223_() > 10.0F, "the spell must still cast");
        helper.m_246336_(affinity(player, HOLY) == holy + 1,
            "an uninstalled school must fall back to the glyph school");
        // Casting must keep the stored choice.
        helper.m_246336_("removed_addon:aqua".equals(CrossCastNbt.storedSchool(
            entryOf(player.m_21205_()))), "the stored choice must be preserved, not erased");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_nativeCastsAreUnaffected(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_native");

        // Snapshot every school a cast could touch, then assert the full delta after each step.
        final Map<String, Integer> expected = new HashMap<>();
        // The baseline holds each tracked school's affinity before any cast, and expected
        // accumulates the gains; fire and holy are tracked from the start.
        final Map<String, Integer> baseline = new HashMap<>();
        for (final String school : new String[] {FIRE, HOLY}) {
            baseline.put(school, affinity(player, school));
        }
        // 1. A native Iron's heal; the school it reports gained one level from this cast.
        final String ironsSchool = ironsHeal(helper, player, "before any Ars cast");
        // The Iron's heal's school is known only after its cast, so its baseline is the current
        // level minus the one level just gained. putIfAbsent keeps the earlier snapshot if that
        // school is already fire or holy.
        baseline.putIfAbsent(ironsSchool, affinity(player, ironsSchool) - 1);
        // merge adds one to any earlier expectation; if Iron's reports holy, step 3 later brings
        // holy's expected gain to 2.
        expected.merge(ironsSchool, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a native Iron's heal");

        // 2. A fire-school scroll of the holy heal glyph trains fire.
        castScroll(player, carrier(helper, heal(), FIRE));
        // The fire-chosen heal counts for fire only; holy's expectation must stay where step 1
        // left it.
        expected.merge(FIRE, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a fire-school cast of a holy glyph");

        // 3. A plain Ars spell through the Ars spellbook itself.
        final ItemStack arsBook = arsBook(helper, heal());
        // The Ars book is held and health is dropped to 10, so the check below proves that this
        // native Ars heal resolved rather than an earlier cast.
        player.m_21008_(InteractionHand.MAIN_HAND, arsBook);
        player.m_21153_(10.0F);
        // Casts through the book's own SpellCaster and not through the cross-cast handler, so the
        // glyph's holy school is the one that trains.
        new SpellCaster(arsBook).castSpell(player.m_9236_(), player, InteractionHand.MAIN_HAND, null, heal());
        helper.m_246336_(player.m_21223_() > 10.0F, "the native Ars heal must resolve");
        expected.merge(HOLY, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a native Ars heal");

        // 4. Iron's still casts natively afterwards, on the same school it used before.
        helper.m_246336_(ironsSchool.equals(ironsHeal(helper, player, "after the Ars casts")),
            "Iron's heal must keep its own school after a chosen-school cast");
        // The second native Iron's heal must train the school recorded in step 1 again.
        expected.merge(ironsSchool, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a second native Iron's heal");
        helper.m_177412_();
    }

    /** Asserts every tracked school gained exactly the expected count and nothing else. */
    private static void checkTracks(final GameTestHelper helper, final ServerPlayer player,
                                    final Map<String, Integer> baseline, final Map<String, Integer> expected,
                                    final String when) {
        // Only schools present in the baseline are checked, and a school with no expected entry
        // must have gained zero. For example, with Iron's reporting holy, after step 3 the map
        // expects holy 2 and fire 1.
        for (final String school : baseline.keySet()) {
            final int gained = affinity(player, school) - baseline.get(school);
            helper.m_246336_(gained == expected.getOrDefault(school, 0), school + " gained " + gained
                + " levels " + when + ", expected " + expected.getOrDefault(school, 0));
        }
    }

    /**
     * Casts a native Iron's heal through its hot-key path, checks that it resolved, and returns
     * the school read from the single cast event it posted.
     */
    private static String ironsHeal(final GameTestHelper helper, final ServerPlayer player, final String when) {
        // Empties the main hand so no Ars carrier is held, and drops health to 10 so that a
        // reading above 10 shows this heal resolved.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_21153_(10.0F);
        // A one-element array lets the lambda record whether the cast started, because a lambda
        // can't assign a local variable.
        final boolean[] started = {false};
        // Collects the cast events posted while the runnable runs; each event string is a spell
        // id, "@", then a school.
        final List<String> events = IronsProxyCastDriver.onCastEvents(player,
            () -> started[0] = IronsProxyCastDriver.hotkeyCast(player,
                IronsProxyCastDriver.nativeBook("irons_spellbooks:heal"), 0));
        helper.m_246336_(started[0], "Iron's must start its own heal " + when);
        helper.m_246336_(player.m_21223_() > 10.0F, "Iron's own heal must resolve " + when
            + ", health " + player.m_21223_());
        // Exactly one event is allowed: a second event, or one from another spell, would make the
        // returned school ambiguous.
        helper.m_246336_(events.size() == 1 && events.get(0).startsWith("irons_spellbooks:heal@"),
            "Iron's must post exactly one cast event for its heal " + when + ", saw " + events);
        // Strips the spell id and "@", so that "irons_spellbooks:heal@irons_spellbooks:holy"
        // yields "irons_spellbooks:holy".
        return events.get(0).substring("irons_spellbooks:heal@".length());
    }

    // --- The same spell produces a different result under a different choice ---

    @GameTest(m_177046_ = "platform", m_177042_ = 100, m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_chosenSchoolScalesDamage(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_damage");
        // Three targets two blocks from the centre: the Automatic control at +x, ice at -x and
        // fire at +z, each reached by the yaw used in its cast below.
        final Villager automatic = villager(helper, 4.5, 2.5);
        final Villager ice = villager(helper, 0.5, 2.5);
        final Villager fire = villager(helper, 2.5, 4.5);
        // Asymmetric powers make the two schools distinguishable from each other as well as
        // from a control laid on the Automatic baseline.
        boost(player, ICE, 1.0D);
        // With a base power of 1, ice reads 2 and fire reads 1.5. Different boosts let the checks
        // tell the two chosen schools apart, and the Automatic scroll's damage serves as the
        // unboosted base.
        boost(player, FIRE, 0.5D);

        face(helper, player, -90.0F);
        castScroll(player, carrier(helper, projectileHarm(), null));
        face(helper, player, 90.0F);
        castScroll(player, carrier(helper, projectileHarm(), ICE));
        face(helper, player, 0.0F);
        castScroll(player, carrier(helper, projectileHarm(), FIRE));

        // After 20 ticks all three projectiles have landed; each hit is the target's maximum
        // health minus its current health.
        helper.m_177425_().m_177546_(20, () -> {
            try {
                final float base = automatic.m_21233_() - automatic.m_21223_();
                final float iceHit = ice.m_21233_() - ice.m_21223_();
                final float fireHit = fire.m_21233_() - fire.m_21223_();
                helper.m_246336_(base > 0.0F, "the Automatic control hit must land");
                // The ratio must be within 0.05 of 2; with a base hit of 4, the ice hit must lie
                // between 7.8 and 8.2.
                helper.m_246336_(Math.abs(iceHit / base - 2.0F) < 0.05F,
                    "an ice scroll must scale with ice power 2 alone: base " + base + ", ice " + iceHit);
                helper.m_246336_(Math.abs(fireHit / base - 1.5F) < 0.05F,
                    "a fire scroll must scale with fire power 1.5 alone: base " + base + ", fire " + fireHit);
            } finally {
                // Boosts are removed even when an assertion throws, so the modifiers don't stay on
                // the player for later tests.
                clearBoosts(player);
            }
        }).m_177543_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 100, m_177043_ = "ans_school_policy")
    public static void ironsLoaded_schoolChoice_automaticKeepsMultiSchoolScaling(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Saves the current policy, so both the setup catch and the final step can put it back.
        final String previous = AnsConfig.MULTI_SCHOOL_POWER_POLICY.get();
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_multi");
        final Villager control = villager(helper, 4.5, 2.5);
        final Villager automatic = villager(helper, 0.5, 2.5);
        final Villager chosen = villager(helper, 2.5, 4.5);
        // A multi-school spell: freeze brings the nature school.
        final Spell freezeHarm = new Spell(MethodProjectile.INSTANCE, EffectFreeze.INSTANCE, EffectHarm.INSTANCE);

        // Under the "max" policy, an Automatic multi-school spell takes the power of its strongest
        // glyph school.
        TestConfig.set(AnsConfig.MULTI_SCHOOL_POWER_POLICY, "max");
        try {
            // Only nature is boosted, to power 2; fire and ice stay at base.
            boost(player, NATURE, 1.0D);
            face(helper, player, -90.0F);
            // The control is a fire-chosen single harm with fire unboosted, so its damage is the
            // power-1 baseline.
            castScroll(player, carrier(helper, projectileHarm(), FIRE));
            face(helper, player, 90.0F);
            // Automatic freeze-plus-harm: under max it should take nature's power 2 from the
            // freeze glyph.
            castScroll(player, carrier(helper, freezeHarm, null));
            face(helper, player, 0.0F);
            // The same multi-school spell with ice chosen must use ice's unboosted power and
            // ignore the nature glyph.
            castScroll(player, carrier(helper, freezeHarm, ICE));
        } catch (final RuntimeException setupFailed) {
            TestConfig.set(AnsConfig.MULTI_SCHOOL_POWER_POLICY, previous);
            clearBoosts(player);
            throw setupFailed;
        }

        helper.m_177425_().m_177546_(20, () -> {
            try {
                final float base = control.m_21233_() - control.m_21223_();
                final float auto = automatic.m_21233_() - automatic.m_21223_();
                final float ice = chosen.m_21233_() - chosen.m_21223_();
                helper.m_246336_(base > 0.0F, "the unboosted fire control hit must land");
                helper.m_246336_(Math.abs(auto / base - 2.0F) < 0.05F,
                    "Automatic must still take the stronger glyph school (nature 2) under max: "
                        + "base " + base + ", auto " + auto);
                // A ratio of 1 means the chosen ice cast collected nothing from nature's power 2.
                helper.m_246336_(Math.abs(ice / base - 1.0F) < 0.05F,
                    "a chosen ice school must not collect the nature glyph's power: base "
                        + base + ", ice " + ice);
            } finally {
                TestConfig.set(AnsConfig.MULTI_SCHOOL_POWER_POLICY, previous);
                clearBoosts(player);
            }
        }).m_177543_();
    }

    // --- A delayed hit keeps the school of the cast that created it ---

    @GameTest(m_177046_ = "platform", m_177042_ = 140, m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_delayedHitKeepsItsOriginatingSchool(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_delay");
        // Delayed targets at +x (ice) and -z (Automatic), immediate targets at -x (fire) and +z
        // (Automatic), matching the yaw of each cast below.
        final Villager delayedIce = villager(helper, 4.5, 2.5);
        final Villager delayedControl = villager(helper, 2.5, 0.5);
        final Villager latest = villager(helper, 0.5, 2.5);
        final Villager control = villager(helper, 2.5, 4.5);
        final Spell delayedHarm = new Spell(MethodProjectile.INSTANCE, EffectDelay.INSTANCE, EffectHarm.INSTANCE);
        boost(player, ICE, 1.0D);
        // Ice power becomes 2 and fire becomes 2.5, so a delayed hit that took fire's power would
        // differ from one that took ice's.
        boost(player, FIRE, 1.5D);

        // The delayed ice hit and its Automatic control are cast first.
        face(helper, player, -90.0F);
        // The two delayed casts come first, so their pending hits outlive the later fire cast.
        castScroll(player, carrier(helper, delayedHarm, ICE));
        face(helper, player, 180.0F);
        castScroll(player, carrier(helper, delayedHarm, null));
        // These immediate hits land while the delayed ones are still pending.
        face(helper, player, 90.0F);
        final ItemStack fireScroll = carrier(helper, projectileHarm(), FIRE);
        // The fire scroll is kept in a variable so that it can be held again while the delayed
        // hits resolve.
        castScroll(player, fireScroll);
        face(helper, player, 0.0F);
        castScroll(player, carrier(helper, projectileHarm(), null));

        // The fire scroll stays held while the delayed hits resolve.
        player.m_21008_(InteractionHand.MAIN_HAND, fireScroll);

        // At tick 12 the immediate hits have landed but the Delay glyphs have not fired, so only
        // the immediate pair can be measured.
        helper.m_177425_().m_177546_(12, () -> {
            final float base = control.m_21233_() - control.m_21223_();
            final float latestHit = latest.m_21233_() - latest.m_21223_();
            helper.m_246336_(base > 0.0F && latestHit > 0.0F, "the immediate projectile hits must land");
            // The fire hit must be 2.5 times the Automatic hit within 0.06, which is fire power 1
            // plus 1.5.
            helper.m_246336_(Math.abs(latestHit / base - 2.5F) < 0.06F,
                "the later fire scroll scales with fire power 2.5: base " + base + ", fire " + latestHit);
            // Both delayed hits are still pending.
            helper.m_246336_(delayedIce.m_21223_() == delayedIce.m_21233_()
                && delayedControl.m_21223_() == delayedControl.m_21233_(),
                "the delayed hits must still be waiting on their Delay glyph");
        }).m_177546_(40, () -> {
            try {
                // Forty ticks later both delayed hits have landed; the ice hit must be twice the
                // delayed Automatic hit, although fire was cast last and the fire scroll is still
                // held.
                final float delayedBase = delayedControl.m_21233_() - delayedControl.m_21223_();
                final float delayedHit = delayedIce.m_21233_() - delayedIce.m_21223_();
                helper.m_246336_(delayedBase > 0.0F && delayedHit > 0.0F, "the delayed hits must land");
                helper.m_246336_(Math.abs(delayedHit / delayedBase - 2.0F) < 0.06F,
                    "the delayed ice hit must scale with ice power 2, not the later fire cast or the held "
                        + "fire scroll: Automatic " + delayedBase + ", ice " + delayedHit);
            } finally {
                // The boosts are cleared in the last step, after the delayed hits are measured,
                // because clearing them earlier would change the power the pending hits read.
                clearBoosts(player);
            }
        }).m_177543_();
    }

    // --- Binding through the table and the command keeps the recorded School ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_tableAndCommandBindKeepTheSchool(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_bind_routes");
        final Item ironsBook = CrossCastGameTests.findIronsSpellBook();

        // Route 1: the table. The bound book is read back from the menu.
        final Object menu = IronsTableDriver.openTable(player);
        // The book goes in table slot 36 and the ice carrier in slot 37; the click with button -1
        // must report that the table handled the bind.
        IronsTableDriver.put(menu, 36, new ItemStack(ironsBook));
        IronsTableDriver.put(menu, 37,
            carrier(helper, heal(), ICE));
        helper.m_246336_(IronsTableDriver.click(menu, player, -1),
            "the table must handle the bind");
        final ItemStack tableBook = IronsTableDriver.item(menu, 36);
        // On a fresh book the bound entry is looked up under proxy pool id 1, and its school must
        // still be ice.
        helper.m_246336_(ICE.equals(CrossCastNbt.storedSchool(CrossCastNbt.findEntryByProxyPoolId(
                tableBook.m_41784_(), 1))), "the table route must keep the ice school");

        // Route 2: the command, with the other school.
        player.m_21008_(InteractionHand.MAIN_HAND, carrier(helper, heal(), FIRE));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ironsBook));
        // Runs the bind command as the player with permission level 4, with the fire carrier in
        // the main hand and a fresh book in the off hand; the result is read from the off hand.
        final Commands commands = helper.m_177100_().m_7654_().m_129892_();
        final CommandSourceStack source = player.m_20203_().m_81325_(4).m_81324_();
        final int result = commands.m_230957_(source, "ans bind_scroll_to_irons_book");
        final ItemStack commandBook = player.m_21206_();
        helper.m_246336_(result == 1, "the bind command must succeed, returned " + result);
        helper.m_246336_(FIRE.equals(CrossCastNbt.storedSchool(CrossCastNbt.findEntryByProxyPoolId(
                commandBook.m_41784_(), 1))), "the command route must keep the fire school");

        // The recorded school must reach the cast, not just the bind: the table book casts ice
        // while the scroll in the main hand is fire.
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        final int ice = affinity(player, ICE);
        // The main hand still holds the fire scroll, so an ice gain shows that the cast used the
        // table book's bound entry.
        IronsProxyCastDriver.castViaEquippedSpellbook(player, tableBook, 1);
        helper.m_246336_(affinity(player, ICE) == ice + 1,
            "the table-bound entry must cast with its ice school");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "platform", m_177042_ = 200, m_177043_ = "ans_school_ritual")
    public static void ironsLoaded_schoolChoice_ritualBindKeepsTheSchool(final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Drops the ice carrier and an empty Iron's book on either side of the brazier, where the
        // binding ritual can use them.
        RitualLifecycleGameTests.dropNear(helper, new Vec3(2.5, 1.3, 1.5),
            carrier(helper, heal(), ICE));
        final ItemEntity book = RitualLifecycleGameTests.dropNear(helper, new Vec3(2.5, 1.3, 3.5),
            new ItemStack(CrossCastGameTests.findIronsSpellBook()));

        final RitualBrazierTile tile = RitualLifecycleGameTests.lightAnsBrazier(helper, new BlockPos(2, 1, 2), "spellbook_binding");
        // Lights a brazier with the spellbook binding ritual and starts it for a scenario player.
        tile.startRitual(CrossCastGameTests.scenarioPlayer(helper, "school_ritual"));

        // Waits until the book entity's stack gains an entry under id 1, or until tick 160, before
        // checking. The cap stops the wait, so a failed bind reports the nearby items before the
        // 200-tick limit.
        helper.m_177425_()
            .m_177552_(() -> helper.m_246336_(CrossCastNbt.findEntryByProxyPoolId(
                book.m_32055_().m_41784_(), 1) != null || helper.m_177436_() >= 160L, "waiting for the bind"))
            .m_177562_(() -> {
                final CompoundTag entry = CrossCastNbt.findEntryByProxyPoolId(book.m_32055_().m_41784_(), 1);
                // Builds the failure message from every item entity within 3 blocks of the
                // brazier, together with its NBT.
                if (entry == null) {
                    final StringBuilder nearby = new StringBuilder();
                    helper.m_177100_().m_45976_(ItemEntity.class,
                        new AABB(helper.m_177449_(new BlockPos(2, 1, 2))).m_82400_(3.0D))
                        .forEach(item -> nearby.append(item.m_32055_()).append(' ')
                            .append(item.m_32055_().m_41783_()).append("; "));
                    helper.m_177284_("the ritual must bind the scroll; items in range: " + nearby);
                }
                helper.m_246336_(ICE.equals(CrossCastNbt.storedSchool(entry)),
                    "the ritual route must keep the ice school");
            })
            .m_177543_();
    }

    // --- Binding still reads the whole entry body, including the School ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_dedupAllowsSchoolVariantsAndRefusesCosmeticCopies(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_dedup");
        final ItemStack book = new ItemStack(CrossCastGameTests.findIronsSpellBook());

        // The first ice bind on an empty book must add an entry.
        helper.m_246336_(IronsSpellbookBinder.bind(player, carrier(helper, heal(), ICE), book,
                IronsSpellbookBinder.Caller.RITUAL).wasAdded(), "the first ice bind must add");
        // A copy of the book after the first bind, for the byte comparison after the duplicate
        // attempt.
        final ItemStack bound = book.m_41777_();

        // A copy that differs only in cosmetics is a duplicate and must write nothing.
        final Spell renamed = heal();
        renamed.name = "A different name";
        // Name, carrier name, background and icon all differ, but the glyphs and the ice school
        // match, so the binder must call it DUPLICATE.
        final ItemStack cosmeticCopy = ArsSpellExportUtil.createIronsScrollCarrier(
            renamed, "Other", "fire", "spell/fireball", ICE);
        helper.m_246336_(IronsSpellbookBinder.bind(player, cosmeticCopy, book,
            IronsSpellbookBinder.Caller.RITUAL) == IronsSpellbookBinder.BindResult.DUPLICATE,
            "a cosmetic-only copy must be a duplicate");
        helper.m_246336_(ItemStack.m_150942_(book, bound), "a refused duplicate must not touch the book");

        // The School key is part of the body, so the other variants must be able to join it.
        helper.m_246336_(IronsSpellbookBinder.bind(player, carrier(helper, heal(), FIRE), book,
                IronsSpellbookBinder.Caller.RITUAL).wasAdded(), "the fire variant must add");
        helper.m_246336_(IronsSpellbookBinder.bind(player, carrier(helper, heal(), null), book,
                IronsSpellbookBinder.Caller.RITUAL).wasAdded(), "the Automatic variant must add");
        // Ice, fire and Automatic each hold their own wheel slot, so exactly three proxy pool ids
        // are in use.
        helper.m_246336_(CrossCastNbt.usedProxyPoolIds(book.m_41784_()).size() == 3,
            "three variants, three wheel slots");
        helper.m_177412_();
    }

    // --- Export, save, reload, copy and commands preserve the School ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school")
    public static void ironsLoaded_schoolChoice_exportCopySaveAndCommandsKeepTheSchool(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_commands");
        // Clearing the inventory means the carrier found by the loop below can only be the one
        // that export produced.
        player.m_150109_().m_6211_();
        final ItemStack spellBook = arsBook(helper, heal());
        player.m_21008_(InteractionHand.MAIN_HAND, spellBook);

        final Commands commands = helper.m_177100_().m_7654_().m_129892_();
        final CommandSourceStack source = player.m_20203_().m_81325_(4).m_81324_();

        // A command returning 0 counts as refused and 1 as succeeded; the uninstalled school must
        // be refused before anything is exported.
        helper.m_246336_(commands.m_230957_(source, "ans export_to_irons_scroll removed_addon:aqua") == 0,
            "export must refuse an uninstalled school");
        helper.m_246336_(commands.m_230957_(source, "ans export_to_irons_scroll " + ICE) == 1,
            "export with a supported school must succeed");

        // Save and reload through the item's NBT round trip, then copy.
        ItemStack exported = ItemStack.f_41583_;
        // Keeps the last inventory stack that has cross-mod spells; after the clear, the export's
        // carrier is the only candidate.
        for (final ItemStack stack : player.m_150109_().f_35974_) {
            if (CrossCastNbt.hasCrossModSpells(stack.m_41783_())) {
                exported = stack;
            }
        }
        helper.m_246336_(ICE.equals(CrossCastNbt.storedSchool(entryOf(exported))),
            "the exported scroll must carry ice");
        // Saves the stack to a fresh tag and loads a new stack from it, the same NBT round trip a
        // world save and reload performs.
        final ItemStack reloaded = ItemStack.m_41712_(exported.m_41739_(new CompoundTag()));
        helper.m_246336_(ItemStack.m_150942_(reloaded, exported)
            && ICE.equals(CrossCastNbt.storedSchool(entryOf(reloaded.m_41777_()))),
            "save, reload and copy must keep the school");

        player.m_21008_(InteractionHand.MAIN_HAND, reloaded);
        // The set command acts on the held reloaded scroll; the refusal must leave its ice school
        // in place.
        helper.m_246336_(commands.m_230957_(source, "ans school set removed_addon:aqua") == 0,
            "an uninstalled school must be refused");
        helper.m_246336_(ICE.equals(CrossCastNbt.storedSchool(entryOf(player.m_21205_()))),
            "a refused command must not change the item");

        helper.m_246336_(commands.m_230957_(source, "ans school set " + FIRE) == 1,
            "a supported school must be set");
        helper.m_246336_(FIRE.equals(CrossCastNbt.storedSchool(entryOf(player.m_21205_()))),
            "the scroll must now be fire");

        // Automatic through the command must remove the school key and not store a literal "auto".
        helper.m_246336_(commands.m_230957_(source, "ans school set auto") == 1, "Automatic must be settable");
        helper.m_246336_(!entryOf(player.m_21205_()).m_128441_("school"), "Automatic clears the field");
        helper.m_177412_();
    }

    // --- The server switch changes the effective behaviour ---

    @GameTest(m_177046_ = "platform", m_177043_ = "ans_school_disabled")
    public static void ironsLoaded_schoolChoice_disabledServerRefusesAndCastsAutomatic(
        final GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        final SpellLoomBlockEntity loom = placeLoom(helper);
        final ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "school_disabled");

        try {
            // Turns the school override off for this test; the finally block sets it back to true.
            TestConfig.set((ForgeConfigSpec.ConfigValue) AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE, false);

            // Inscription: a chosen school is refused and moves nothing ...
            seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
            final String before = snapshot(loom);
            // While the override is off, a chosen school gives "school disabled", and the snapshot
            // must be unchanged.
            helper.m_246336_("school disabled".equals(
                LoomInscription.apply(loom, false, "X", "", "", ICE)),
                "a chosen school must be refused while disabled");
            helper.m_246336_(before.equals(snapshot(loom)), "a refusal must move nothing");

            // ... but Automatic is still a valid, available choice.
            helper.m_246336_("ok".equals(
                LoomInscription.apply(loom, false, "X", "", "", "auto")),
                "Automatic must still inscribe while disabled");

            // An item that already chose a school must cast as Automatic: its stored School is kept
            // and simply ignored, so re-enabling the setting restores the choice.
            final ItemStack scroll = carrier(helper, heal(), FIRE);
            final int fire = affinity(player, FIRE);
            final int holy = affinity(player, HOLY);
            castScroll(player, scroll);
            // It must train holy from the glyph and not fire, and the held stack must still store
            // fire afterwards.
            helper.m_246336_(affinity(player, HOLY) == holy + 1 && affinity(player, FIRE) == fire,
                "a stored choice must cast as Automatic while disabled");
            helper.m_246336_(FIRE.equals(CrossCastNbt.storedSchool(entryOf(player.m_21205_()))),
                "the stored choice must survive for when the setting returns");
        } finally {
            TestConfig.set((ForgeConfigSpec.ConfigValue) AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE, true);
        }
        helper.m_177412_();
    }
}
