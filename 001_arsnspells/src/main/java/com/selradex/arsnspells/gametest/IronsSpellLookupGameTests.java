/*
 * Game tests check that an Iron's spell id with no registered spell is treated as unavailable
 * rather than mapped onto Iron's none sentinel. The single test skips unless Iron's is loaded,
 * then hands off to a nested class. That class first checks the raw registry and the lookup, then
 * the validator and the registry descriptor, and finally a full server cast on a held carrier. The
 * last stage compares both mana pools and the carrier's saved tag before and after the cast.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.network.CrossCastRequestPacket;
import com.selradex.arsnspells.spell.CrossCastValidator;
import com.selradex.arsnspells.spell.CrossCastingHandler;
import com.selradex.arsnspells.spell.CrossSpellType;
import com.selradex.arsnspells.spell.IronsRegistrySpellDescriptor;
import com.selradex.arsnspells.spell.irons.IronsSpellLookup;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.NoneSpell;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Uninstall safety of {@link IronsSpellLookup}: an id naming a removed Iron's spell must resolve
 * to nothing rather than to the none sentinel, and a cross-cast entry naming it must be refused
 * without spending mana or rewriting the carrier. Each test returns early unless Iron's is loaded.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class IronsSpellLookupGameTests {

    /**
     * A private constructor: the class only holds static test methods.
     */
    private IronsSpellLookupGameTests() {
    }

    /** An Iron's spell id that is not registered. */
    private static final ResourceLocation REMOVED = new ResourceLocation("audit_missing", "spell");

    /** A registered Iron's spell. */
    private static final ResourceLocation HEAL = new ResourceLocation("irons_spellbooks", "heal");

    /**
     * Runs on the shared "platform" structure, since the test needs no blocks of its own.
     */
    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_lookup_removedSpellIdIsUnavailableNotTheNoneSpell(GameTestHelper helper) {
        // The gate reports true when Iron's is missing, and the test returns before any Iron's
        // type is touched.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Loaded is initialized only when run is first called, which happens after the gate has
        // passed.
        Loaded.run(helper);
        // Reached only if no check in Loaded.run has failed, because a failing check ends the test
        // before this call.
        helper.m_177412_();
    }

    private static final class Loaded {

        static void run(GameTestHelper helper) {
            // The sentinel is read once so that each comparison below is by identity against this
            // same object.
            NoneSpell none = SpellRegistry.none();

            // The fixture itself: with the mod present and the id unregistered, the native API
            // answers the sentinel.
            helper.m_246336_(SpellRegistry.getSpell(REMOVED) == none, "fixture: Iron's answers its none sentinel for an unknown id");
            helper.m_246336_(IronsSpellLookup.lookupExact(REMOVED) == null, "an unknown id is unavailable");
            // Asking for the sentinel's own id must also give null, so the lookup cannot hand back
            // none under its real name.
            helper.m_246336_(IronsSpellLookup.lookupExact(none.getSpellResource()) == null,
                    "the none sentinel itself is never a cross-cast spell");

            AbstractSpell found = IronsSpellLookup.lookupExact(HEAL);
            // The check requires both a non-null result and an id equal to HEAL, so a lookup that
            // returned some other spell would fail here.
            helper.m_246336_(found != null && HEAL.equals(found.getSpellResource()), "a registered spell keeps its exact id");

            // Validation refuses an entry naming the removed spell.
            CompoundTag entry = entry(REMOVED);
            CrossCastValidator.ValidationResult result = CrossCastValidator.validate(null, entry, 0, 1);
            // The reason key must match exactly. Any other refusal reason fails the check, and so
            // does an ok result.
            helper.m_246336_(!result.ok() && "arsnspells.crosscast.invalid.iron_unresolved".equals(result.reasonKey()),
                    "validation refuses the removed spell, got " + (result.ok() ? "ok" : result.reasonKey()));

            // A spell that is really there still validates - the gate is not refusing everything.
            helper.m_246336_(CrossCastValidator.validate(null, entry(HEAL), 0, 1).ok(), "a real spell validates");

            IronsRegistrySpellDescriptor descriptor = new IronsRegistrySpellDescriptor(REMOVED, 1, "");
            // The descriptor is checked on its own as well as through the validator.
            helper.m_246336_(!descriptor.validate(1, null).ok(), "the descriptor is unavailable");
            helper.m_246336_(descriptor.resolve() == null, "and resolves to nothing, not the none sentinel");
            helper.m_246336_(new IronsRegistrySpellDescriptor(HEAL, 1, "").resolve() == found,
                    "a real descriptor resolves to its own spell");

            // Full-object final assertions: the saved carrier is unchanged and the player's real
            // pools are untouched.
            ServerPlayer player = CrossCastGameTests.scenarioPlayer(helper, "lookup_missing");
            player.m_143403_(GameType.SURVIVAL);
            IronsProxyCastDriver.setIronsMana(player, 100.0f);
            TouchRegressionGameTests.fundArs(player);

            // The carrier gets a copy of the entry under the cross-spell list key.
            ItemStack carrier = new ItemStack(Items.f_42398_);
            ListTag list = new ListTag();
            list.add(entry.m_6426_());
            carrier.m_41784_().m_128365_("arsnspells:cross_spells", list);
            CompoundTag saved = carrier.m_41783_().m_6426_();

            player.m_21008_(InteractionHand.MAIN_HAND, carrier);
            float ironsBefore = IronsProxyCastDriver.ironsMana(player);
            // Both pools are read after the carrier is in hand and before the cast, so any change
            // can only come from serverHandleCast.
            float arsBefore = BridgeManager.getNativeArsBridge().getMana(player);

            boolean attempted = CrossCastingHandler.serverHandleCast(player, carrier, InteractionHand.MAIN_HAND,
                    CrossCastRequestPacket.Action.CAST, UUID.randomUUID());
            // Emptying the hand afterwards leaves the scenario player without the carrier.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);

            helper.m_246336_(!attempted, "the removed spell's entry is not cast");
            // Exact float equality holds because nothing may be deducted at all.
            helper.m_246336_(IronsProxyCastDriver.ironsMana(player) == ironsBefore
                    && BridgeManager.getNativeArsBridge().getMana(player) == arsBefore, "nothing is spent");
            helper.m_246336_(saved.equals(carrier.m_41783_()),
                    "the saved id and payload are not rewritten, so reinstalling restores it");
        }

        /**
         * Builds the smallest entry shape the validator reads. For example, REMOVED gives
         * spell_type IRONS_SPELLBOOKS, spell_id "audit_missing:spell" and spell_level 1.
         */
        private static CompoundTag entry(ResourceLocation spell) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("spell_type", CrossSpellType.IRONS_SPELLBOOKS.name());
            entry.m_128359_("spell_id", spell.toString());
            entry.m_128405_("spell_level", 1);
            return entry;
        }
    }
}
