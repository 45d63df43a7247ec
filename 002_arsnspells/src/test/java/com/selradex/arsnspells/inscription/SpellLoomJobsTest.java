/*
 * Drives the Spell Loom end to end on a started example server, the way a player and the loom's
 * screen would. A helper places and opens a loom and fills its source and target slots. Requests
 * then go in as export packets, and the reason code of the result packet comes back as a string.
 * One test chains preview, inscribe, convert and set school on a single menu. The other checks
 * that each refusal names its reason and leaves the three loom slots as they were. Both tests
 * share one server, one level and one player, so each places its loom at its own position.
 */
package com.selradex.arsnspells.inscription;

import static com.selradex.arsnspells.block.GlyphPressJobsTest.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hollingsworth.arsnouveau.api.spell.Spell;
import com.hollingsworth.arsnouveau.api.spell.SpellCaster;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.selradex.arsnspells.block.SpellLoomBlockEntity;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.example.ExampleServer;
import com.selradex.arsnspells.menu.SpellLoomMenu;
import com.selradex.arsnspells.network.LoomInventoryRevision;
import com.selradex.arsnspells.network.LoomRequestContext;
import com.selradex.arsnspells.network.SpellLoomExportPacket;
import com.selradex.arsnspells.network.SpellLoomResultPacket;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossModSpellComponents;
import com.selradex.arsnspells.util.SchoolMappings;

import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Spell Loom job as the player in the example's level does it, the requests sent as the screen sends them. */
class SpellLoomJobsTest {
    /**
     * Full school id as a carrier stores it; the tests also send the short form "ice", which
     * inscribe stores as this id.
     */
    static final String ICE = "irons_spellbooks:ice";

    /**
     * Static so that JUnit fills it before the static start() runs, and one directory serves the
     * whole class.
     */
    @TempDir
    static Path dir;
    static ExampleServer example;
    static ServerPlayer player;

    @BeforeAll
    static void start() throws Exception {
        // One server for the class, so blocks and config changed by one test are still there for
        // the next.
        example = ExampleServer.start(0, dir);
        player = example.player;
    }

    /** Places a loom on top of the block under pos, opens it and puts the two stacks in its source and target. */
    static SpellLoomMenu open(BlockPos pos, ItemStack source, ItemStack target) {
        // Using the loom item on the block under pos places the loom at pos; the empty-handed use
        // then right-clicks it, which leaves the loom's menu in player.containerMenu for the cast
        // below.
        use(player, new ItemStack(ModBlocksRegistry.SPELL_LOOM_ITEM.get()), pos.below());
        use(player, ItemStack.EMPTY, pos);
        SpellLoomMenu menu = (SpellLoomMenu) player.containerMenu;
        // Slots 0 and 1 are source and target; slot 2 is the output the tests read back.
        menu.getSlot(0).set(source);
        menu.getSlot(1).set(target);
        return menu;
    }

    /**
     * An Ars Nouveau novice spellbook holding a Touch and Harm spell, the source whose spell the
     * loom copies.
     */
    static ItemStack book() {
        ItemStack book = new ItemStack(ItemsRegistry.NOVICE_SPELLBOOK.get());
        new SpellCaster().setSpell(new Spell(MethodTouch.INSTANCE, EffectHarm.INSTANCE)).saveToStack(book);
        return book;
    }

    static ItemStack blankScroll() {
        return new ItemStack(ItemRegistry.SCROLL.get());
    }

    /**
     * Built fresh for each send, so the inventory revision matches the slots as they are at that
     * moment; a revision that does not match is refused as stale in the refusal test.
     */
    static LoomRequestContext context(SpellLoomMenu menu, UUID request) {
        return new LoomRequestContext(menu.containerId, menu.sessionId(), request, LoomInventoryRevision.of(menu),
                SchoolMappings.get().digest());
    }

    /** Sends the request as the screen does; the reason of the result the player gets. */
    static String send(int action, String name, String school, LoomRequestContext context) {
        // Clearing first means the result packet found below answers this request and not an
        // earlier one.
        player.connection.clearSent();
        // Nature "fire" and icon "spell/frost_bolt" are the same for every send; the inscribe test
        // reads them back off the carrier.
        NetworkRegistry.handleFromClient(player, new SpellLoomExportPacket(action, name, "fire", "spell/frost_bolt",
                school, context));
        // Packet handling is queued on the server, so running its tasks makes the result packet be
        // sent before the connection is read.
        example.server.runAllTasks();
        // orElseThrow fails the test when no result packet went out, so every request, refusals
        // included, must be answered.
        return player.connection.sent().stream().filter(SpellLoomResultPacket.class::isInstance)
                .map(result -> ((SpellLoomResultPacket) result).reasonCode()).findFirst().orElseThrow();
    }

    static String send(SpellLoomMenu menu, int action, String name, String school) {
        return send(action, name, school, context(menu, UUID.randomUUID()));
    }

    /**
     * Reads the first spell entry of a carrier; get(0) needs at least one entry.
     */
    static CrossModSpell entry(ItemStack carrier) {
        return CrossModSpellComponents.get(carrier).spells().get(0);
    }

    /**
     * Each slot is rendered as item plus its data components, so two snapshots differ on any
     * change of count, item or stored spell.
     */
    static List<String> slots(SpellLoomMenu menu) {
        return List.of(0, 1, 2).stream().map(slot -> menu.getSlot(slot).getItem().toString()
                + menu.getSlot(slot).getItem().getComponents()).toList();
    }

    @Test
    void previewThenInscribeMakesTheNamedCarrierAndKeepsTheBookConvertAndSetSchoolRewriteIt() {
        SpellLoomMenu menu = open(new BlockPos(0, 0, 2), book(), blankScroll());
        SpellLoomBlockEntity loom = menu.loom();
        // The menu wraps the very block entity in the level, so reading loom items sees what the
        // server stored.
        assertSame(example.overworld.getBlockEntity(new BlockPos(0, 0, 2)), loom);
        // 3 loom slots plus the player's 27 inventory and 9 hotbar slots.
        assertEquals(39, menu.slots.size());

        List<String> before = slots(menu);
        // Preview answers ok but must leave every slot untouched.
        assertEquals("ok", send(menu, LoomFeedback.PREVIEW, "Frost Mend", "ice"));
        assertEquals(before, slots(menu));
        assertEquals("ok", send(menu, LoomFeedback.INSCRIBE, "Frost Mend", "ice"));
        ItemStack carrier = loom.getItems().getStackInSlot(2);
        assertEquals("1 irons_spellbooks:scroll", carrier.toString());
        assertEquals(List.of(Optional.of("Frost Mend"), Optional.of("fire"), Optional.of("spell/frost_bolt"),
                Optional.of(ICE)), List.of(entry(carrier).customName(), entry(carrier).nature(),
                entry(carrier).iconSymbol(), entry(carrier).school()));
        // Inscribe keeps the source book and uses up the blank scroll in the target.
        assertEquals(before.get(0), slots(menu).get(0), "the book stays");
        assertEquals("0 minecraft:air", loom.getItems().getStackInSlot(1).toString());

        // Convert: the carrier goes into the source, is used up, and its spell comes out on a new scroll.
        menu.getSlot(0).set(carrier);
        menu.getSlot(1).set(blankScroll());
        // The output slot is emptied so that the stack read after the request can only be the
        // converted one.
        menu.getSlot(2).set(ItemStack.EMPTY);
        // School "auto" stores no school, while the Ars spell tag is carried over unchanged.
        assertEquals("ok", send(menu, LoomFeedback.CONVERT, "Frost Ward", "auto"));
        ItemStack converted = loom.getItems().getStackInSlot(2);
        assertEquals(entry(carrier).arsSpellTag(), entry(converted).arsSpellTag());
        assertEquals(List.of(Optional.of("Frost Ward"), Optional.empty()),
                List.of(entry(converted).customName(), entry(converted).school()));
        assertEquals("0 minecraft:air", loom.getItems().getStackInSlot(0).toString());

        // Set school changes the school of the carrier in the target slot and nothing else.
        menu.getSlot(1).set(converted);
        menu.getSlot(2).set(ItemStack.EMPTY);
        // Set school sends an empty name; the expected entry is the old one with only its school
        // replaced, so any other changed field fails the check.
        assertEquals("ok", send(menu, LoomFeedback.SET_SCHOOL, "", ICE));
        assertEquals(entry(converted).withSchool(ICE), entry(loom.getItems().getStackInSlot(1)));
    }

    @Test
    void refusalsChangeNothingAndSayWhy() {
        // A different spot from the first test, since both share the level.
        SpellLoomMenu menu = open(new BlockPos(4, 0, 2), book(), blankScroll());
        List<String> before = slots(menu);
        // A school from an uninstalled namespace is refused with its own reason.
        assertEquals("school unknown", send(menu, LoomFeedback.INSCRIBE, "X", "removed_addon:aqua"));
        // A 51-character name is refused while the 10-character "Frost Mend" passed, so the length
        // limit lies between the two.
        assertEquals("name invalid", send(menu, LoomFeedback.INSCRIBE, "X".repeat(51), ICE));
        // Set school needs a carrier in the target and Convert one in the source; here those hold
        // a blank scroll and a book.
        assertEquals("not a carrier", send(menu, LoomFeedback.SET_SCHOOL, "", ICE));
        assertEquals("not a carrier", send(menu, LoomFeedback.CONVERT, "X", ICE));
        // With school choices off, even an installed school is refused; the flag is set back at
        // once because the config is shared with the rest of the run.
        AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.set(false);
        assertEquals("school disabled", send(menu, LoomFeedback.INSCRIBE, "X", ICE));
        AnsConfig.ALLOW_SPELL_SCHOOL_OVERRIDE.set(true);

        // An inventory revision that differs from the menu's current one makes the request stale.
        LoomRequestContext stale = new LoomRequestContext(menu.containerId, menu.sessionId(), UUID.randomUUID(),
                "0".repeat(64), SchoolMappings.get().digest());
        assertEquals("stale_request", send(LoomFeedback.INSCRIBE, "X", ICE, stale));
        // One request id used twice: the preview with it succeeds, and the inscribe with the same
        // id is rejected, so an id is good for one request whatever the action.
        LoomRequestContext replayed = context(menu, UUID.randomUUID());
        assertEquals("ok", send(LoomFeedback.PREVIEW, "X", ICE, replayed));
        assertEquals("request_rejected", send(LoomFeedback.INSCRIBE, "X", ICE, replayed));
        // Neither the refusals nor the preview changed a slot.
        assertEquals(before, slots(menu));

        // A carrier is no blank target; and its school, once set, is unchanged by setting it again.
        assertEquals("ok", send(menu, LoomFeedback.INSCRIBE, "X", ICE));
        ItemStack carrier = menu.getSlot(2).getItem();
        // The finished carrier moves into the target, where inscribe refuses it as not blank.
        menu.getSlot(1).set(carrier);
        menu.getSlot(2).set(ItemStack.EMPTY);
        assertEquals("not blank", send(menu, LoomFeedback.INSCRIBE, "X", ICE));
        // The carrier already stores the full ice id; "ice" resolves to that same id, so nothing
        // would change and the request is refused.
        assertEquals("school unchanged", send(menu, LoomFeedback.SET_SCHOOL, "", "ice"));
    }
}
