/*
 * Tests, through NeoForge game tests on a "platform" structure, how a spell school chosen on a
 * cross-mod carrier is stored, checked and applied while Iron's Spellbooks is loaded. Private
 * helpers build fake players, carriers, bound books and a Spell Loom. Each test then drives a real
 * entry point: loom inscription, the loom request handler, scroll and spellbook casts, the Iron's
 * table, the ritual, the binder or chat commands. It checks the stored school id, the affinity and
 * cast-count tracks, or the health villagers lose. Damage tests add transient spell power
 * modifiers, fire projectiles along fixed compass lines from the platform centre and compare each
 * hit to an Automatic control. The two tests that change global config restore it in finally
 * blocks and run in their own batches.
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
import com.mojang.authlib.GameProfile;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.compat.IronsSchoolAttributes;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.inscription.LoomInscription;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.network.CrossCastRequestPayload;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.network.LoomRequestHandler;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.spell.ArsSpellExportUtil;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.spell.IronsBookBindingUtil;
import com.selradex.arsnspells.spell.IronsSpellbookBinder;
import com.selradex.arsnspells.spell.ModDataComponents;
import com.selradex.arsnspells.util.SchoolMappings;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Game tests for the explicit spell school chosen on cross-mod carriers, run with
 * Iron's Spellbooks loaded.
 *
 * <p>Damage is measured by placing a villager on a known line from the caster and
 * reading the health it loses.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class SpellSchoolGameTests {

    /**
     * Full Iron's school ids used both as inputs and as the expected stored form. The loom and
     * commands accept bare names such as "ice" but must store these namespaced ids.
     */
    private static final String FIRE = "irons_spellbooks:fire";
    private static final String ICE = "irons_spellbooks:ice";
    private static final String HOLY = "irons_spellbooks:holy";
    private static final String NATURE = "irons_spellbooks:nature";

    /**
     * Position of the Spell Loom, relative to the test structure. placeLoom and every loom test
     * share this single block.
     */
    private static final BlockPos LOOM = new BlockPos(2, 1, 2);

    // Modifier id used for the test's temporary spell power boosts.
    private static final ResourceLocation BOOST = ResourceLocation.fromNamespaceAndPath(
            "ars_n_spells", "school_test_boost");

    /**
     * Ticks the ritual test waits before reading the dropped book. This must stay well under that
     * test's 200-tick timeout, or the check never runs.
     */
    private static final int RITUAL_SETTLE_TICKS = 80;

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private SpellSchoolGameTests() {
    }

    /**
     * Self-targeted heal. Test comments treat its glyph school as holy, so Automatic casts of it
     * are expected to train holy. Its effect can be seen directly in the caster's health.
     */
    private static Spell heal() {
        return new Spell(MethodSelf.INSTANCE, EffectHeal.INSTANCE);
    }

    /**
     * Projectile harm, used for every damage measurement so that only the school and the spell
     * power change between hits.
     */
    private static Spell projectileHarm() {
        return new Spell(MethodProjectile.INSTANCE, EffectHarm.INSTANCE);
    }

    // ---- Harness ----

    private static ServerPlayer player(GameTestHelper helper, String scenario) {
        // Game profile names are limited to 16 characters, so longer scenario names are cut. For
        // example, "school_loom_request" (19 characters) becomes "school_loom_requ". The UUID
        // still hashes the full scenario string, so two scenarios that share a prefix still get
        // different players.
        String suffix = scenario.length() > 16 ? scenario.substring(0, 16) : scenario;
        // nameUUIDFromBytes is deterministic, so the same scenario name always maps to the same
        // fake player identity, and each test gets its own identity distinct from the others.
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(), new GameProfile(
                UUID.nameUUIDFromBytes(("ans_gametest/" + scenario)
                        .getBytes(StandardCharsets.UTF_8)), suffix));
        // Starts the player at a fixed relative spot. The damage tests move it to the platform
        // centre later with face().
        player.moveTo(helper.absoluteVec(new Vec3(1.0, 2.0, 1.0)));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // Health 10 leaves room for a heal to show. Heal tests assert health above 10 instead of
        // at maximum.
        player.setHealth(10.0F);
        // Creative mode is set together with ample Iron's mana just below, so casts in these tests
        // are not stopped by resources.
        player.setGameMode(GameType.CREATIVE);
        IronsProxyCastDriver.setIronsMana(player, 10000F);
        // Clears any spellbook and casting state left on a reused fake player by an earlier test,
        // so each scenario starts from the same Iron's state.
        IronsProxyCastDriver.equipSpellbook(player, ItemStack.EMPTY);
        IronsProxyCastDriver.resetCastingState(player);
        return player;
    }

    /**
     * Exports the spell as an Iron's scroll carrier with a fixed name, the "arcane" background and
     * the heal icon. A null school means Automatic: no school is stored.
     */
    private static ItemStack carrier(GameTestHelper helper, Spell spell, String school) {
        ItemStack carrier = ArsSpellExportUtil.createIronsScrollCarrier(
                spell, "School Test", "arcane", "spell/heal", school);
        // An empty stack here means the export did not run. Failing now keeps later asserts from
        // reporting a misleading school or damage result.
        helper.assertTrue(!carrier.isEmpty(), "export must yield a carrier with Iron's loaded");
        return carrier;
    }

    /**
     * Reads the first cross-mod entry. List.get(0) throws on a stack whose component holds no
     * entries, so callers pass only carriers or bound books.
     */
    private static CrossModSpell entryOf(ItemStack stack) {
        return CrossModSpellComponents.get(stack).spells().get(0);
    }

    /**
     * Returns "" for Automatic, so ICE.equals(...) simply fails instead of needing a separate
     * Optional check.
     */
    private static String schoolOf(ItemStack stack) {
        return entryOf(stack).school().orElse("");
    }

    /** Rewrite the school exactly as a damaged or migrated save might. */
    private static void setSchool(ItemStack stack, String school) {
        // Writes entry 0 through the component helpers and not through the loom or commands, so
        // ids that those routes would refuse, such as an uninstalled addon's school, can be placed
        // on a carrier.
        stack.set(ModDataComponents.CROSS_SPELLS.get(),
                CrossModSpellComponents.withEntrySchool(CrossModSpellComponents.get(stack), 0, school));
    }

    /**
     * Reads the entry bound under proxy pool id 1, the id these tests use for a single bind on a
     * fresh book. Returns null when no such entry exists (nothing was bound) and "" when one
     * exists with Automatic, so the ritual test can tell "not bound" apart from "bound without a
     * school".
     */
    private static String bookSchool(ItemStack book) {
        return CrossModSpellComponents.findEntryByProxyPoolId(book, 1)
                .map(entry -> entry.school().orElse(""))
                .orElse(null);
    }

    /**
     * Affinity level of one school from the player's attachment. Tests take a baseline first and
     * compare deltas afterwards, so earlier activity by the same fake player does not matter.
     */
    private static int affinity(ServerPlayer player, String school) {
        return player.getData(AttachmentTypes.AFFINITY.get()).getLevel(school);
    }

    private static int casts(ServerPlayer player, String school) {
        return player.getData(AttachmentTypes.PROGRESSION.get()).getCastCount(school);
    }

    /**
     * Adds a flat amount to one school's spell power. Test comments take the base as 1.0, so
     * amount 1.0 gives power 2.0 and amount 0.5 gives 1.5. It throws rather than skip when the
     * attribute is absent, because a damage ratio taken without the boost would be meaningless.
     */
    private static void boost(ServerPlayer player, String school, double amount) {
        Holder<Attribute> attribute = IronsSchoolAttributes.power(school);
        AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
        if (instance == null) {
            throw new IllegalStateException("no spell power attribute for " + school);
        }
        // Vanilla refuses to add a second modifier with an id already present, so the old boost is
        // removed first. This lets boost be called again for the same school with a new amount.
        instance.removeModifier(BOOST);
        // The modifier is transient, so it is never saved with the player. It still lasts on the
        // reused fake player until clearBoosts runs.
        instance.addTransientModifier(new AttributeModifier(BOOST, amount,
                AttributeModifier.Operation.ADD_VALUE));
    }

    /**
     * Removes the boost from the four schools the tests touch. Unlike boost, it skips missing
     * attributes quietly, so it can run in finally blocks without hiding the original failure.
     */
    private static void clearBoosts(ServerPlayer player) {
        for (String school : new String[] {FIRE, ICE, NATURE, HOLY}) {
            Holder<Attribute> attribute = IronsSchoolAttributes.power(school);
            AttributeInstance instance = attribute == null ? null : player.getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(BOOST);
            }
        }
    }

    /**
     * Holds the scroll in the main hand and sends the server cast request for it, as a client
     * packet would. Each call gets a fresh random request id, so repeated casts are never treated
     * as replays. Callers ignore the returned flag and check the effects instead.
     */
    private static boolean castScroll(ServerPlayer player, ItemStack scroll) {
        player.setItemInHand(InteractionHand.MAIN_HAND, scroll);
        return CrossCastingHandler.serverHandleCast(
                player, player.getMainHandItem(), InteractionHand.MAIN_HAND,
                CrossCastRequestPayload.Action.CAST, UUID.randomUUID());
    }

    /**
     * Binds the spell into a fresh Iron's spellbook with a "water" background and the heal icon,
     * and requires the bind to report ADD. Any other result means the book holds no entry the
     * wheel test could cast.
     */
    private static ItemStack boundBook(GameTestHelper helper, Spell spell, String school) {
        ItemStack book = IronsTableDriver.freshBook();
        helper.assertTrue(!book.isEmpty(), "no Iron's spellbook item is registered");
        IronsBookBindingUtil.AppendResult result =
                IronsBookBindingUtil.appendArsSpellToBook(book, CrossCastingHandler.encodeArsSpell(spell),
                        "Bound", "water", "spell/heal", school, -1);
        helper.assertTrue(result.wasAdded(), "binding must ADD, got " + result);
        return book;
    }

    /**
     * Spawns a villager at a relative position at the casters' height. With no free will it stays
     * on its line from the caster.
     */
    private static Villager villager(GameTestHelper helper, double x, double z) {
        Villager villager = helper.spawnWithNoFreeWill(EntityType.VILLAGER, new Vec3(x, 2.0, z));
        AttributeInstance knockback = villager.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            // Full knockback resistance keeps an earlier hit from pushing the villager off the
            // line another projectile travels.
            knockback.setBaseValue(1.0);
        }
        // Starts at full health so that max minus current health is exactly the damage taken.
        villager.setHealth(villager.getMaxHealth());
        return villager;
    }

    /**
     * Moves the caster to the platform centre (2.5, 2, 2.5) and turns it. Minecraft yaw -90 faces
     * +X, 90 faces -X, 0 faces +Z and 180 faces -Z. So, for example, yaw -90 aims at a villager
     * spawned at (4.5, 2.5), two blocks east. The head rotation is set as well so that both body
     * and head face the same line.
     */
    private static void face(GameTestHelper helper, ServerPlayer player, float yaw) {
        Vec3 at = helper.absoluteVec(new Vec3(2.5, 2.0, 2.5));
        player.moveTo(at.x, at.y, at.z, yaw, 0.0F);
        player.setYHeadRot(yaw);
    }

    /**
     * Places the loom at LOOM and returns its block entity. It throws if the placed block has
     * none, since every loom test works on that entity's inventory.
     */
    private static SpellLoomBlockEntity placeLoom(GameTestHelper helper) {
        helper.setBlock(LOOM, ModBlocksRegistry.SPELL_LOOM.get().defaultBlockState());
        if (helper.getBlockEntity(LOOM) instanceof SpellLoomBlockEntity loom) {
            return loom;
        }
        throw new IllegalStateException("placing the Spell Loom produced no block entity");
    }

    /** A real Ars Nouveau spell book stamped with exactly the chosen glyph sequence. */
    private static ItemStack arsBook(GameTestHelper helper, Spell spell) {
        // The item registry returns air for unknown keys and not null, so the check below must
        // also compare against Items.AIR.
        Item book = BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath("ars_nouveau", "novice_spell_book"));
        helper.assertTrue(book != null && book != Items.AIR,
                "ars_nouveau:novice_spell_book is not registered");
        ItemStack stack = new ItemStack(book);
        // Writes the spell into the book's caster data, so the loom finds exactly this glyph
        // sequence as its source.
        new SpellCaster().setSpell(spell).saveToStack(stack);
        return stack;
    }

    /**
     * Slot 0 is the source, slot 1 the target scroll or carrier, and slot 2 the output. The output
     * is cleared so a fresh result can be read from it.
     */
    private static void seed(SpellLoomBlockEntity loom, ItemStack source, ItemStack scroll) {
        ItemStackHandler items = loom.getItems();
        items.setStackInSlot(0, source);
        items.setStackInSlot(1, scroll);
        items.setStackInSlot(2, ItemStack.EMPTY);
    }

    /**
     * Records item id, count and component patch for the three slots as one string. The tests
     * compare two snapshots for equality to prove a refused action moved or rewrote nothing.
     */
    private static String snapshot(SpellLoomBlockEntity loom) {
        StringBuilder sb = new StringBuilder();
        for (int slot = 0; slot < 3; slot++) {
            ItemStack stack = loom.getItems().getStackInSlot(slot);
            sb.append(slot).append('=')
                    .append(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                    .append('x').append(stack.getCount())
                    .append('/').append(stack.getComponentsPatch())
                    .append(';');
        }
        return sb.toString();
    }

    /**
     * Runs a command as the player with permission level 4 and no chat output, so the mod's
     * commands are not stopped by permission checks.
     */
    private static void run(GameTestHelper helper, ServerPlayer player, String command) {
        helper.getLevel().getServer().getCommands().performPrefixedCommand(
                player.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
                command);
    }

    // ---- The loom stores and applies the chosen school id ----

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_loomInscribesTheChosenSchool(GameTestHelper helper) {
        // Every test opens with this gate and returns early when Iron's Spellbooks is not loaded.
        // Nothing below it runs in that case.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        SpellLoomBlockEntity loom = placeLoom(helper);
        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());

        // The second argument false selects plain inscription; the refusal test also passes true
        // for Convert. Here the background is "fire" and the school is the bare name "ice", which
        // must be stored as the full id.
        helper.assertTrue("ok".equals(LoomInscription.apply(
                loom, false, "Frost Mend", "fire", "spell/heal", "ice")),
                "a supported school must inscribe");
        ItemStack chosen = loom.getItems().getStackInSlot(2);
        helper.assertTrue(ICE.equals(schoolOf(chosen)),
                "the bare name 'ice' must be stored as irons_spellbooks:ice, got " + schoolOf(chosen));
        // The background is independent of the school: a fire background on an ice
        // spell is a valid combination, and both must reach the carrier.
        helper.assertTrue("fire".equals(entryOf(chosen).nature().orElse("")),
                "the fire background is cosmetic and stored as chosen, separately from the " +
                "ice school");

        // 'auto' must write no field at all, exactly like a carrier made before schools.
        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        // The loom is seeded again because the first inscription used up the source and blank
        // scroll and left its result in the output slot.
        helper.assertTrue("ok".equals(LoomInscription.apply(
                loom, false, "Mend", "fire", "spell/heal", "auto")),
                "Automatic must inscribe");
        ItemStack automatic = loom.getItems().getStackInSlot(2);
        helper.assertTrue(entryOf(automatic).school().isEmpty(),
                "Automatic must write no school, exactly like a carrier made before schools " +
                "existed");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_loomRefusesUnknownSchoolAndMovesNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        SpellLoomBlockEntity loom = placeLoom(helper);
        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        // Taken once before the loop. Each refusal, in either mode, must leave the loom exactly as
        // seeded.
        String before = snapshot(loom);

        // An uninstalled addon's id, a malformed id, and the generic bucket.
        for (String bad : new String[] {"removed_addon:aqua", "not a school!", "generic"}) {
            helper.assertTrue("school unknown".equals(LoomInscription.apply(
                    loom, false, "X", "", "", bad)), "'" + bad + "' must be refused as unknown");
            helper.assertTrue("school unknown".equals(LoomInscription.apply(
                    loom, true, "X", "", "", bad)), "Convert must refuse '" + bad + "' too");
            helper.assertTrue(before.equals(snapshot(loom)),
                    "a refused school moved items: " + bad);
        }
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_loomAppliesSchoolInPlaceToACarrier(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        SpellLoomBlockEntity loom = placeLoom(helper);
        // Automatic carrier with a count of 3. The loom gets a copy, so the original stays as the
        // reference for the later comparisons.
        ItemStack original = carrier(helper, heal(), null);
        original.setCount(3);
        seed(loom, ItemStack.EMPTY, original.copy());

        // applySchoolChange works on the carrier in the target slot (slot 1) and needs no source.
        helper.assertTrue("ok".equals(LoomInscription.applySchoolChange(loom, FIRE)),
                "a carrier in the target slot must accept a supported school");
        ItemStack changed = loom.getItems().getStackInSlot(1);
        helper.assertTrue(changed.getCount() == 3,
                "the whole stack keeps its size; got " + changed.getCount());
        helper.assertTrue(FIRE.equals(schoolOf(changed)), "the school must now be fire");
        // Everything but the school survives: the glyph sequence, the name, the
        // background and the chosen slot icon.
        helper.assertTrue(entryOf(changed).withSchool(null).equals(entryOf(original)),
                "the spell, name, background and icon must be untouched by a school change");
        helper.assertTrue(loom.getItems().getStackInSlot(2).isEmpty()
                        && loom.getItems().getStackInSlot(0).isEmpty(),
                "a school change moves nothing into the source or output");

        String before = snapshot(loom);
        // The bare "fire" must be treated as the stored irons_spellbooks:fire, so the same school
        // given in its short form still counts as unchanged.
        helper.assertTrue("school unchanged".equals(LoomInscription.applySchoolChange(loom, "fire")),
                "re-applying the same school must be refused");
        helper.assertTrue(before.equals(snapshot(loom)),
                "a refused school change altered the loom");

        helper.assertTrue("ok".equals(LoomInscription.applySchoolChange(loom, "auto")),
                "returning to Automatic must be allowed");
        // Automatic must remove the field entirely. A leftover empty value would make the
        // components differ from the untouched original.
        helper.assertTrue(ItemStack.isSameItemSameComponents(loom.getItems().getStackInSlot(1), original),
                "Automatic again must restore the carrier exactly");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_failedSchoolChangesMoveNothing(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        SpellLoomBlockEntity loom = placeLoom(helper);

        // Not a loom carrier: both the real scroll item and a plain item are refused,
        // and nothing is created from them.
        for (ItemStack target : new ItemStack[] {
                IronsLoomFixtures.nativelyFilledScroll(),
                IronsLoomFixtures.blankScroll(),
                new ItemStack(Items.PAPER)}) {
            seed(loom, ItemStack.EMPTY, target);
            String before = snapshot(loom);
            helper.assertTrue("not a carrier".equals(LoomInscription.applySchoolChange(loom, FIRE)),
                    "only a Spell Loom carrier can change school: " + target);
            helper.assertTrue(before.equals(snapshot(loom)), "a refused change moved items");
        }

        // A school from an addon that is no longer installed cannot be written.
        seed(loom, ItemStack.EMPTY, carrier(helper, heal(), ICE));
        String before = snapshot(loom);
        helper.assertTrue("school unknown".equals(LoomInscription.applySchoolChange(loom, "removed_addon:aqua")),
                "an uninstalled school must be refused");
        helper.assertTrue(before.equals(snapshot(loom)), "a refused change rewrote the carrier");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 200, batch = "ans_school")
    public static void ironsLoaded_schoolChoice_loomRequestIsValidatedOnTheServer(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        SpellLoomBlockEntity loom = placeLoom(helper);
        ServerPlayer player = player(helper, "school_loom_request");
        // Moves the player beside the loom before the menu is opened for it.
        Vec3 near = helper.absoluteVec(new Vec3(1.5, 2.0, 1.5));
        player.moveTo(near.x, near.y, near.z);
        // Opens a loom menu with container id 7 and makes it the player's open menu. The request
        // handler is given this menu's id and session through context().
        SpellLoomMenu menu = new SpellLoomMenu(7, player.getInventory(), loom);
        player.containerMenu = menu;

        seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
        String before = snapshot(loom);
        // One request id is reused on purpose across the first two calls.
        UUID replayed = UUID.randomUUID();

        // The steps run as a timed sequence, 10 ticks apart, each checking the loom before the
        // next changes it.
        var sequence = helper.startSequence();

        // (1) An unknown school is refused by the request handler and moves nothing.
        sequence.thenExecute(() -> {
            // Mode 1 inscribes, as in LoomInscription.apply. The school is unknown, so the handler
            // must refuse it.
            String reason = LoomRequestHandler.execute(player,
                    context(menu, replayed, LoomInventoryRevision.of(menu)), 1,
                    "Bad", "", "", "removed_addon:aqua");
            helper.assertTrue("school unknown".equals(reason), "unknown school, got " + reason);
            helper.assertTrue(before.equals(snapshot(loom)), "a refused request moved items");

            // (2) A replayed request id is rejected - now with a valid payload, so the
            //     id, not the validation, is what stops it.
            String replay = LoomRequestHandler.execute(player,
                    context(menu, replayed, LoomInventoryRevision.of(menu)), 1,
                    "Replay", "", "", ICE);
            helper.assertTrue("request_rejected".equals(replay),
                    "a replayed request id must be rejected, got " + replay);
            helper.assertTrue(before.equals(snapshot(loom)), "a replayed request moved items");
        });

        // (3) So is a stale inventory revision, with the items again untouched.
        sequence.thenExecuteAfter(10, () -> {
            // A fixed 64-character string that differs from the menu's current revision, so the
            // handler sees the client's view as out of date.
            String stale = LoomRequestHandler.execute(player,
                    context(menu, UUID.randomUUID(), "0".repeat(64)), 1,
                    "Stale", "", "", ICE);
            helper.assertTrue("stale_request".equals(stale),
                    "a stale revision must be refused, got " + stale);
            helper.assertTrue(before.equals(snapshot(loom)), "a stale request moved items");
        });

        // (4) A valid request inscribes and stamps the school on the output.
        sequence.thenExecuteAfter(10, () -> {
            // Fresh id and current revision: this is the first request that may change the
            // inventory, and it inscribes with the ice school.
            String ok = LoomRequestHandler.execute(player,
                    context(menu, UUID.randomUUID(), LoomInventoryRevision.of(menu)), 1,
                    "Frost Mend", "water", "spell/heal", ICE);
            helper.assertTrue("ok".equals(ok), "a valid request must inscribe, got " + ok);
            ItemStack out = loom.getItems().getStackInSlot(2);
            helper.assertTrue(ICE.equals(schoolOf(out)), "the output must carry ice");
            // Moves a copy of the output into the target slot and clears the source and output, to
            // set up the school change in the next step.
            seed(loom, ItemStack.EMPTY, out.copy());
        });

        // (5) Choosing a school on the carrier in the target slot goes through the
        //     same request handler.
        sequence.thenExecuteAfter(10, () -> {
            // Mode 3 asks for a school change on the carrier in the target slot. The name,
            // background and icon are empty because only the school applies here.
            String set = LoomRequestHandler.execute(player,
                    context(menu, UUID.randomUUID(), LoomInventoryRevision.of(menu)), 3,
                    "", "", "", FIRE);
            helper.assertTrue("ok".equals(set), "set-school must succeed, got " + set);
            helper.assertTrue(FIRE.equals(schoolOf(loom.getItems().getStackInSlot(1))),
                    "the carrier must now be fire");
            // Puts the player's menu back to its own inventory, so the fake player does not keep
            // the loom menu open after the test.
            player.containerMenu = player.inventoryMenu;
        });
        sequence.thenSucceed();
    }

    /**
     * Builds the request context the handler checks: container id, menu session, request id,
     * inventory revision and the current school mapping digest.
     */
    private static LoomRequestContext context(SpellLoomMenu menu, UUID request, String revision) {
        return new LoomRequestContext(menu.containerId, menu.sessionId(), request, revision,
                SchoolMappings.get().digest());
    }

    // ---- Independent cosmetic background and scaling school ----

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_scrollCastUsesOnlyTheChosenSchool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_scroll_cast");
        // Baselines for both tracks. The carrier's glyphs are holy, and fire is the chosen school.
        int fire = affinity(player, FIRE);
        int holy = affinity(player, HOLY);
        int fireCasts = casts(player, FIRE);
        int holyCasts = casts(player, HOLY);

        // The glyphs are holy and self-targeting, the explicit school is fire: the heal
        // must land, and only fire may score any of it.
        castScroll(player, carrier(helper, heal(), FIRE));
        // The heal still comes from the glyphs, so health must rise above the starting 10 whatever
        // school is chosen.
        helper.assertTrue(player.getHealth() > 10F, "the scroll's heal must still resolve: the"
                + " glyphs are unchanged");
        helper.assertTrue(affinity(player, FIRE) == fire + 1, "fire affinity must rise by one");
        helper.assertTrue(affinity(player, HOLY) == holy,
                "the heal glyph's own holy school must gain nothing");
        helper.assertTrue(casts(player, FIRE) == fireCasts + 1 && casts(player, HOLY) == holyCasts,
                "progression must count the cast for fire only");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_wheelCastUsesOnlyTheChosenSchool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ItemStack book = boundBook(helper, heal(), FIRE);
        ServerPlayer player = player(helper, "school_wheel_cast");
        int fire = affinity(player, FIRE);
        int holy = affinity(player, HOLY);

        // Casts the entry bound under proxy pool id 1, the single entry boundBook added, through
        // the equipped spellbook as a spell wheel cast would.
        IronsProxyCastDriver.castViaEquippedSpellbook(player, book, 1);
        helper.assertTrue(player.getHealth() > 10F,
                "the wheel cast must resolve the bound heal");
        helper.assertTrue(affinity(player, FIRE) == fire + 1 && affinity(player, HOLY) == holy,
                "a wheel cast must train the bound entry's chosen school only");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_legacyNatureStaysAutomatic(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        // A carrier written before schools existed: the cosmetic 'nature' key is ice,
        // but every glyph is holy. No school was ever chosen, so Automatic must train
        // holy and award nothing to ice.
        ItemStack legacy = ArsSpellExportUtil.createIronsScrollCarrier(
                heal(), "Old", "ice", "spell/heal");
        helper.assertTrue(entryOf(legacy).school().isEmpty(), "the fixture must be a legacy entry");

        ServerPlayer player = player(helper, "school_legacy");
        int ice = affinity(player, ICE);
        int holy = affinity(player, HOLY);

        castScroll(player, legacy);
        helper.assertTrue(affinity(player, HOLY) == holy + 1, "a legacy entry must train its glyph school");
        helper.assertTrue(affinity(player, ICE) == ice,
                "the ice background must never act as a school");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_removedAddonSchoolCastsAutomatic(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ItemStack scroll = carrier(helper, heal(), null);
        // Stores an id from an addon that is not installed, which the loom and commands would
        // refuse.
        setSchool(scroll, "removed_addon:aqua");

        ServerPlayer player = player(helper, "school_removed");
        int holy = affinity(player, HOLY);

        // The stored choice must be kept but unusable: the spell casts, and the score
        // follows the glyphs.
        castScroll(player, scroll);
        helper.assertTrue(player.getHealth() > 10F, "the spell must still cast");
        helper.assertTrue(affinity(player, HOLY) == holy + 1,
                "an uninstalled school must fall back to the glyph school");
        // castScroll left the scroll in the main hand, so this reads the same stack after the cast
        // and checks that casting did not erase the stored id.
        helper.assertTrue("removed_addon:aqua".equals(schoolOf(player.getMainHandItem())),
                "the stored choice must be preserved, not erased");
        helper.succeed();
    }

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_nativeCastsAreUnaffected(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_native");
        // expected holds the level gain each school should show since its baseline. Each step
        // below adds to it, and checkTracks compares all tracked schools.
        Map<String, Integer> expected = new HashMap<>();
        Map<String, Integer> baseline = new HashMap<>();
        for (String school : new String[] {FIRE, HOLY}) {
            baseline.put(school, affinity(player, school));
        }

        // Iron's alone: read its own school from the event rather than assuming it.
        String ironsSchool = ironsHeal(helper, player, "before any Ars cast");
        // If that school is not tracked yet, its baseline is the level before this cast.
        baseline.putIfAbsent(ironsSchool, affinity(player, ironsSchool) - 1);
        expected.merge(ironsSchool, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a native Iron's heal");

        // A holy-glyph scroll run at fire: only fire may move.
        castScroll(player, carrier(helper, heal(), FIRE));
        expected.merge(FIRE, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a fire-school cast of a holy glyph");

        // A native Ars cast trains the glyph school only.
        ItemStack arsBook = arsBook(helper, heal());
        player.setItemInHand(InteractionHand.MAIN_HAND, arsBook);
        // Back to 10 so the native Ars heal can be seen, since the earlier heals raised health.
        player.setHealth(10F);
        // Casts through Ars Nouveau's own caster with no hit result, without any cross-mod
        // carrier, so only the glyph school should gain.
        new SpellCaster().setSpell(heal()).castSpell(player.level(), player, InteractionHand.MAIN_HAND, null, heal());
        helper.assertTrue(player.getHealth() > 10F, "the native Ars heal must resolve");
        // If Iron's heal itself reported holy, this brings holy's expected gain to 2, which the
        // merge adds up.
        expected.merge(HOLY, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a native Ars heal");

        // And Iron's again afterwards: nothing about an Ars cast may have leaked into
        // its school.
        helper.assertTrue(ironsSchool.equals(ironsHeal(helper, player, "after the Ars casts")),
                "Iron's heal must keep its own school after a chosen-school cast");
        expected.merge(ironsSchool, 1, Integer::sum);
        checkTracks(helper, player, baseline, expected, "after a second native Iron's heal");
        helper.succeed();
    }

    /**
     * Checks only schools that have a baseline. A school with no expected entry must show a gain
     * of 0, so a level showing up on the wrong school is caught as well as a missing one.
     */
    private static void checkTracks(GameTestHelper helper, ServerPlayer player,
            Map<String, Integer> baseline, Map<String, Integer> expected, String when) {
        for (String school : baseline.keySet()) {
            int gained = affinity(player, school) - baseline.get(school);
            helper.assertTrue(gained == expected.getOrDefault(school, 0),
                    school + " gained " + gained + " levels " + when
                            + ", expected " + expected.getOrDefault(school, 0));
        }
    }

    /** Casts Iron's own heal and returns the school its cast event reports. */
    private static String ironsHeal(GameTestHelper helper, ServerPlayer player, String when) {
        // Empty hand and health 10, so neither a held carrier nor full health can affect the
        // check.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setHealth(10F);
        // A one-element array, because the lambda cannot assign a local variable. It records
        // whether the hotkey cast started.
        boolean[] started = {false};
        // Collects the cast events Iron's posts while the hotkey cast of its own heal from a
        // native book runs.
        List<String> events = IronsProxyCastDriver.onCastEvents(player,
                () -> started[0] = IronsProxyCastDriver.hotkeyCast(
                        player, IronsProxyCastDriver.nativeBook("irons_spellbooks:heal"), 0));
        helper.assertTrue(started[0], "Iron's must start its own heal " + when);
        // Compare to the incoming 10 rather than the maximum: full health would make a
        // real heal indistinguishable from none at all.
        helper.assertTrue(player.getHealth() > 10F,
                "Iron's own heal must resolve " + when + ", health " + player.getHealth());
        // Each event string starts with the spell id and "@". Exactly one heal event is required,
        // so a doubled or missing event fails here and not as a later track mismatch.
        helper.assertTrue(events.size() == 1 && events.get(0).startsWith("irons_spellbooks:heal@"),
                "Iron's must post exactly one cast event for its heal " + when + ", saw " + events);
        // Returns what follows the "@" in the event. Callers use that text as the school id of the
        // native heal.
        return events.get(0).substring("irons_spellbooks:heal@".length());
    }

    @GameTest(template = "platform", timeoutTicks = 100, batch = "ans_school")
    public static void ironsLoaded_schoolChoice_chosenSchoolScalesDamage(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_damage");
        // One villager on each of three lines from the caster.
        Villager automatic = villager(helper, 4.5, 2.5);
        Villager ice = villager(helper, 0.5, 2.5);
        Villager fire = villager(helper, 2.5, 4.5);

        // Ice power 2.0 and fire power 1.5, measured against the Automatic control hit.
        boost(player, ICE, 1.0);
        boost(player, FIRE, 0.5);

        face(helper, player, -90.0F);
        castScroll(player, carrier(helper, projectileHarm(), null));
        face(helper, player, 90.0F);
        castScroll(player, carrier(helper, projectileHarm(), ICE));
        face(helper, player, 0.0F);
        castScroll(player, carrier(helper, projectileHarm(), FIRE));

        // Waits 20 ticks so all three projectiles can land before health is read.
        helper.startSequence().thenExecuteAfter(20, () -> {
            try {
                float base = automatic.getMaxHealth() - automatic.getHealth();
                float iceHit = ice.getMaxHealth() - ice.getHealth();
                float fireHit = fire.getMaxHealth() - fire.getHealth();

                helper.assertTrue(base > 0F, "the Automatic control hit must land");
                // The ratio must be within 0.05 of 2.0. For a base of 4.0, the ice hit must fall
                // between 7.8 and 8.2.
                helper.assertTrue(Math.abs(iceHit / base - 2.0F) < 0.05F,
                        "an ice scroll must scale with ice power 2 alone: base " + base
                                + ", ice " + iceHit);
                helper.assertTrue(Math.abs(fireHit / base - 1.5F) < 0.05F,
                        "a fire scroll must scale with fire power 1.5 alone: base " + base
                                + ", fire " + fireHit);
            } finally {
                // In finally, so the transient boosts are removed from the reused fake player even
                // when an assertion fails.
                clearBoosts(player);
            }
        }).thenSucceed();
    }

    /**
     * A separate batch, because game test batches run one after another. The global policy change
     * then cannot affect the tests of other batches.
     */
    @GameTest(template = "platform", timeoutTicks = 100, batch = "ans_school_policy")
    public static void ironsLoaded_schoolChoice_automaticKeepsMultiSchoolScaling(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        // Saved so the policy can be put back exactly as it was, not to a fixed value.
        String previous = AnsConfig.MULTI_SCHOOL_POWER_POLICY.get();
        ServerPlayer player = player(helper, "school_multi");
        Villager control = villager(helper, 4.5, 2.5);
        Villager automatic = villager(helper, 0.5, 2.5);
        Villager chosen = villager(helper, 2.5, 4.5);
        // Freeze and harm in one spell, which gives Automatic more than one glyph school to choose
        // between.
        Spell freezeHarm = new Spell(MethodProjectile.INSTANCE, EffectFreeze.INSTANCE, EffectHarm.INSTANCE);

        // Freeze is nature-schooled: under the max policy Automatic takes the stronger
        // glyph school, while a chosen school ignores the glyphs' schools.
        TestConfig.set(AnsConfig.MULTI_SCHOOL_POWER_POLICY, "max");
        try {
            // Only nature is boosted, to 2.0. The fire control and the ice-chosen cast both expect
            // power 1.0.
            boost(player, NATURE, 1.0);
            face(helper, player, -90.0F);
            // The control is a fire-school projectile harm with no fire boost, so it measures
            // damage at power 1.0.
            castScroll(player, carrier(helper, projectileHarm(), FIRE));
            face(helper, player, 90.0F);
            castScroll(player, carrier(helper, freezeHarm, null));
            face(helper, player, 0.0F);
            // Freeze and harm with ice chosen. Ice has no boost, so if the nature glyph's power
            // leaked in, the ratio would come to 2 and not 1.
            castScroll(player, carrier(helper, freezeHarm, ICE));
        } catch (RuntimeException setupFailed) {
            // If a cast throws, the policy and boost must not outlive the test.
            TestConfig.set(AnsConfig.MULTI_SCHOOL_POWER_POLICY, previous);
            clearBoosts(player);
            throw setupFailed;
        }

        helper.startSequence().thenExecuteAfter(20, () -> {
            try {
                float base = control.getMaxHealth() - control.getHealth();
                float auto = automatic.getMaxHealth() - automatic.getHealth();
                float ice = chosen.getMaxHealth() - chosen.getHealth();

                helper.assertTrue(base > 0F, "the unboosted fire control hit must land");
                // Under "max", Automatic uses the stronger glyph school, nature at 2.0, so its hit
                // must be about twice the control's.
                helper.assertTrue(Math.abs(auto / base - 2.0F) < 0.05F,
                        "Automatic must still take the stronger glyph school (nature 2) under "
                                + "max: base " + base + ", auto " + auto);
                // The chosen school replaces the glyph schools entirely, so the ice hit must match
                // the unboosted control.
                helper.assertTrue(Math.abs(ice / base - 1.0F) < 0.05F,
                        "a chosen ice school must not collect the nature glyph's power: base "
                                + base + ", ice " + ice);
            } finally {
                TestConfig.set(AnsConfig.MULTI_SCHOOL_POWER_POLICY, previous);
                clearBoosts(player);
            }
        }).thenSucceed();
    }

    @GameTest(template = "platform", timeoutTicks = 140, batch = "ans_school")
    public static void ironsLoaded_schoolChoice_delayedHitKeepsItsOriginatingSchool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_delay");
        // Four lines from the centre: delayed ice east (yaw -90), delayed Automatic control north
        // (yaw 180), immediate fire west (yaw 90), immediate Automatic control south (yaw 0).
        Villager delayedIce = villager(helper, 4.5, 2.5);
        Villager delayedControl = villager(helper, 2.5, 0.5);
        Villager latest = villager(helper, 0.5, 2.5);
        Villager control = villager(helper, 2.5, 4.5);
        Spell delayedHarm = new Spell(MethodProjectile.INSTANCE, EffectDelay.INSTANCE, EffectHarm.INSTANCE);

        // Ice power 2 and fire power 2.5. A delayed hit must keep the school of its
        // own ORIGINATING cast (ice) - not the later fire cast and not the held
        // scroll's school - and an Automatic delayed cast is the control.
        boost(player, ICE, 1.0);
        boost(player, FIRE, 1.5);

        face(helper, player, -90.0F);
        castScroll(player, carrier(helper, delayedHarm, ICE));
        face(helper, player, 180.0F);
        castScroll(player, carrier(helper, delayedHarm, null));
        face(helper, player, 90.0F);
        ItemStack fireScroll = carrier(helper, projectileHarm(), FIRE);
        // This fire cast comes after both delayed casts, so a hit that took its school from the
        // latest cast would scale by 2.5 instead of 2.0.
        castScroll(player, fireScroll);
        face(helper, player, 0.0F);
        castScroll(player, carrier(helper, projectileHarm(), null));
        // A switch of the held item AFTER the casts must equally not re-scale anything.
        player.setItemInHand(InteractionHand.MAIN_HAND, fireScroll);

        // At tick 12 the immediate projectiles have landed. The delayed ones must not have landed
        // yet, or the order being tested would not hold.
        helper.startSequence().thenExecuteAfter(12, () -> {
            float base = control.getMaxHealth() - control.getHealth();
            float latestHit = latest.getMaxHealth() - latest.getHealth();
            helper.assertTrue(base > 0F && latestHit > 0F, "the immediate projectile hits must land");
            // The tolerance is 0.06 here. For an immediate base of 4.0, the fire hit must fall
            // between 9.76 and 10.24.
            helper.assertTrue(Math.abs(latestHit / base - 2.5F) < 0.06F,
                    "the later fire scroll scales with fire power 2.5: base " + base + ", fire " + latestHit);
            helper.assertTrue(delayedIce.getHealth() == delayedIce.getMaxHealth()
                            && delayedControl.getHealth() == delayedControl.getMaxHealth(),
                    "the delayed hits must still be waiting on their Delay glyph");
        }).thenExecuteAfter(40, () -> {
            try {
                float delayedBase = delayedControl.getMaxHealth() - delayedControl.getHealth();
                float delayedHit = delayedIce.getMaxHealth() - delayedIce.getHealth();
                helper.assertTrue(delayedBase > 0F && delayedHit > 0F, "the delayed hits must land");
                // The delayed ice hit, divided by the delayed Automatic hit, must be about 2.0,
                // the power of its originating ice cast. A result of 2.5 would mean the later fire
                // cast or the held fire scroll set the scale.
                helper.assertTrue(Math.abs(delayedHit / delayedBase - 2.0F) < 0.06F,
                        "the delayed ice hit must scale with ice power 2, not the later fire cast "
                                + "or the held fire scroll: Automatic " + delayedBase + ", ice " + delayedHit);
            } finally {
                clearBoosts(player);
            }
        }).thenSucceed();
    }

    // ---- Every bind and table route keeps the school ----

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_tableAndCommandBindKeepTheSchool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_bind_routes");

        // Route 1: the Iron's table's own merge into its editable spell wheel.
        var menu = IronsTableDriver.openTable(player);
        IronsTableDriver.put(menu, 36, IronsTableDriver.freshBook());
        IronsTableDriver.put(menu, 37,
                carrier(helper, heal(), ICE));
        // A click with -1 asks the table to do the bind. The bound book is then read back from
        // slot 36.
        helper.assertTrue(IronsTableDriver.click(menu, player, -1),
                "the table must handle the bind");
        ItemStack tableBook = IronsTableDriver.item(menu, 36);
        helper.assertTrue(ICE.equals(bookSchool(tableBook)), "the table route must keep the ice school");

        // Route 2: the inventory bind command, with the book in the offhand.
        player.setItemInHand(InteractionHand.MAIN_HAND, carrier(helper, heal(), FIRE));
        player.setItemInHand(InteractionHand.OFF_HAND, IronsTableDriver.freshBook());
        run(helper, player, "ans bind_scroll_to_irons_book");
        ItemStack commandBook = player.getOffhandItem();
        // The command must consume the scroll. An empty main hand shows it ran, not only that it
        // matched.
        helper.assertTrue(player.getMainHandItem().isEmpty(), "the bind command must consume the scroll");
        helper.assertTrue(FIRE.equals(bookSchool(commandBook)), "the command route must keep the fire school");

        // The table-bound book must cast its entry with the chosen school.
        player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        int ice = affinity(player, ICE);
        // A wheel cast of the table-bound entry must train ice. This shows the stored school is
        // also used by that route, not only kept.
        IronsProxyCastDriver.castViaEquippedSpellbook(player, tableBook, 1);
        helper.assertTrue(affinity(player, ICE) == ice + 1,
                "the table-bound entry must cast with its ice school");
        helper.succeed();
    }

    @GameTest(template = "platform", timeoutTicks = 200, batch = "ans_school_ritual")
    public static void ironsLoaded_schoolChoice_ritualBindKeepsTheSchool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        // Drops the ice carrier and a fresh book one block north and one block south of the
        // brazier at (2, 1, 2).
        RitualLifecycleGameTests.dropNear(helper, new Vec3(2.5, 1.3, 1.5),
                carrier(helper, heal(), ICE));
        ItemEntity book = RitualLifecycleGameTests.dropNear(helper, new Vec3(2.5, 1.3, 3.5),
                IronsTableDriver.freshBook());

        RitualBrazierTile tile = RitualLifecycleGameTests.lightAnsBrazier(
                helper, new BlockPos(2, 1, 2), "spellbook_binding");
        // Starts the spellbook binding ritual as a fake player.
        tile.startRitual(player(helper, "school_ritual"));

        helper.startSequence().thenExecuteAfter(RITUAL_SETTLE_TICKS, () -> {
            // book.getItem() reads the dropped entity's current stack, which the ritual binds
            // into. A null result means no entry was bound at proxy pool id 1.
            String school = bookSchool(book.getItem());
            helper.assertTrue(school != null, "the ritual must bind the scroll");
            helper.assertTrue(ICE.equals(school),
                    "the ritual route must keep the ice school, got " + school);
        }).thenSucceed();
    }

    // ---- Dedup includes the school ----

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_dedupAllowsSchoolVariantsAndRefusesCosmeticCopies(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_dedup");
        ItemStack book = IronsTableDriver.freshBook();

        // Binds through the RITUAL caller path. The book is copied afterwards, so any change by a
        // later refused bind shows up.
        helper.assertTrue(IronsSpellbookBinder.bind(player, carrier(helper, heal(), ICE),
                book, IronsSpellbookBinder.Caller.RITUAL).wasAdded(), "the first ice bind must add");
        ItemStack bound = book.copy();

        // A different name, background and slot icon is cosmetic: the same school twice
        // is still a duplicate, and a refused bind must not touch the book.
        ItemStack cosmeticCopy = ArsSpellExportUtil.createIronsScrollCarrier(
                heal().withName("A different name"), "Other", "fire", "spell/fireball", ICE);
        helper.assertTrue(IronsSpellbookBinder.bind(player, cosmeticCopy, book,
                        IronsSpellbookBinder.Caller.RITUAL) == IronsSpellbookBinder.BindResult.DUPLICATE,
                "a cosmetic-only copy must be a duplicate");
        // Compares all components to the copy, so even a partial write by the refused bind fails
        // the test.
        helper.assertTrue(ItemStack.isSameItemSameComponents(book, bound),
                "a refused duplicate must not touch the book");

        // A different school is a different wheel entry, and Automatic a third: three
        // entries take three distinct wheel slots.
        helper.assertTrue(IronsSpellbookBinder.bind(player, carrier(helper, heal(), FIRE),
                book, IronsSpellbookBinder.Caller.RITUAL).wasAdded(), "the fire variant must add");
        helper.assertTrue(IronsSpellbookBinder.bind(player, carrier(helper, heal(), null),
                book, IronsSpellbookBinder.Caller.RITUAL).wasAdded(), "the Automatic variant must add");
        // Counts the distinct proxy pool ids in use: one each for ice, fire and Automatic.
        helper.assertTrue(CrossModSpellComponents.usedProxyPoolIds(
                        CrossModSpellComponents.get(book)).size() == 3,
                "three variants, three wheel slots");
        helper.succeed();
    }

    // ---- Every carrier creator and command keeps the school ----

    @GameTest(template = "platform", batch = "ans_school")
    public static void ironsLoaded_schoolChoice_exportCopySaveAndCommandsKeepTheSchool(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        ServerPlayer player = player(helper, "school_commands");
        // An empty inventory means the export's output is the only carrier the stream search below
        // can find.
        player.getInventory().clearContent();

        // Export route: an uninstalled id is refused before anything is created.
        player.setItemInHand(InteractionHand.MAIN_HAND, arsBook(helper, heal()));
        // Exports from the held Ars book with an uninstalled school, which must leave no carrier
        // anywhere in the inventory.
        run(helper, player, "ans export_to_irons_scroll removed_addon:aqua");
        helper.assertTrue(player.getInventory().items.stream().noneMatch(CrossModSpellComponents::has),
                "export must refuse an uninstalled school and create nothing");

        run(helper, player, "ans export_to_irons_scroll " + ICE);
        // Finds the exported carrier wherever the command put it, or an empty stack, which fails
        // the school check.
        ItemStack exported = player.getInventory().items.stream()
                .filter(CrossModSpellComponents::has).findFirst().orElse(ItemStack.EMPTY);
        helper.assertTrue(ICE.equals(schoolOf(exported)), "the exported scroll must carry ice");

        // Save/reload and copy: a file-loaded or duplicated item keeps its school.
        RegistryAccess registries = helper.getLevel().registryAccess();
        // Saves to NBT and parses it back with the level's registries, as a saved or loaded item
        // would be. copy() is then checked too.
        ItemStack reloaded = ItemStack.parseOptional(registries, (CompoundTag) exported.save(registries));
        helper.assertTrue(ItemStack.isSameItemSameComponents(reloaded, exported)
                && ICE.equals(schoolOf(reloaded.copy())),
                "save, reload and copy must keep the school");

        // Writer command: an unknown school is refused and rewrites nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, reloaded);
        // A refused set must leave the held item's ice school in place.
        run(helper, player, "ans school set removed_addon:aqua");
        helper.assertTrue(ICE.equals(schoolOf(player.getMainHandItem())),
                "a refused command must not change the item");
        run(helper, player, "ans school set " + FIRE);
        helper.assertTrue(FIRE.equals(schoolOf(player.getMainHandItem())), "the scroll must now be fire");
        // "auto" must clear the field, not store some Automatic marker.
        run(helper, player, "ans school set auto");
        helper.assertTrue(entryOf(player.getMainHandItem()).school().isEmpty(),
                "Automatic clears the field");
        helper.succeed();
    }

    // ---- A disabled server refuses the override but keeps stored choices ----

    @GameTest(template = "platform", batch = "ans_school_disabled")
    public static void ironsLoaded_schoolChoice_disabledServerRefusesAndCastsAutomatic(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }

        SpellLoomBlockEntity loom = placeLoom(helper);
        ServerPlayer player = player(helper, "school_disabled");
        try {
            // In try so the finally below turns the setting back on however the test ends.
            TestConfig.set(AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE, false);

            // Inscribing a chosen school is refused and moves nothing ...
            seed(loom, arsBook(helper, heal()), IronsLoomFixtures.blankScroll());
            String before = snapshot(loom);
            // A chosen school is refused with its own "school disabled" reason, which the client
            // can show differently from an unknown school.
            helper.assertTrue("school disabled".equals(LoomInscription.apply(
                    loom, false, "X", "", "", ICE)), "a chosen school must be refused while disabled");
            helper.assertTrue(before.equals(snapshot(loom)), "a refusal must move nothing");

            // ... 'auto' still works,
            helper.assertTrue("ok".equals(LoomInscription.apply(
                    loom, false, "X", "", "", "auto")), "Automatic must still inscribe while disabled");

            // and a carrier that already stores an override casts Automatic without
            // losing its stored choice.
            ItemStack scroll = carrier(helper, heal(), FIRE);
            int fire = affinity(player, FIRE);
            int holy = affinity(player, HOLY);
            castScroll(player, scroll);
            // The stored fire choice is ignored while disabled: holy, the heal glyph's school,
            // gains and fire does not.
            helper.assertTrue(affinity(player, HOLY) == holy + 1 && affinity(player, FIRE) == fire,
                    "a stored choice must cast as Automatic while disabled");
            helper.assertTrue(FIRE.equals(schoolOf(player.getMainHandItem())),
                    "the stored choice must survive for when the setting returns");
        } finally {
            // This sets the setting back to true and not to a saved value, so the other tests see
            // the override enabled.
            TestConfig.set(AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE, true);
        }
        helper.succeed();
    }
}
