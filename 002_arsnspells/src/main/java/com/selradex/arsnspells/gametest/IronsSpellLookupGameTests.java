package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.spell.CrossCastValidator;
import com.selradex.arsnspells.spell.CrossModSpell;
import com.selradex.arsnspells.spell.CrossSpellType;
import com.selradex.arsnspells.spell.irons.IronsSpellLookup;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.spells.NoneSpell;

import java.util.Optional;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * {@link IronsSpellLookup#lookupExact} against the real registry.
 *
 * <p>Pins the native behaviour the lookup relies on: Iron's registry answers
 * its none sentinel for an unknown id, and neither an unknown id nor the
 * sentinel itself is treated as a valid cross-cast spell.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class IronsSpellLookupGameTests {

    private IronsSpellLookupGameTests() {
    }

    @GameTest(template = "platform")
    public static void ironsLoaded_lookup_removedSpellIdIsUnavailableNotTheNoneSpell(GameTestHelper helper) {
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) {
            return;
        }
        // Iron's classes such as NoneSpell are referenced only inside Loaded, which is reached
        // only after the gate confirms the mod is present.
        Loaded.run(helper);
        helper.succeed();
    }

    /** Separate class so Iron's classes are only loaded once the mod is known to be present. */
    private static final class Loaded {
        static void run(GameTestHelper helper) {
            // A namespace nothing registers.
            ResourceLocation missing = ResourceLocation.fromNamespaceAndPath("audit_missing", "spell");
            ResourceLocation heal = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "heal");
            NoneSpell none = SpellRegistry.none();

            // Iron's answers its none sentinel for an unknown id.
            helper.assertTrue(SpellRegistry.getSpell(missing) == none,
                    "fixture: Iron's answers its none sentinel for an unknown id");
            helper.assertTrue(IronsSpellLookup.lookupExact(missing) == null,
                    "an unknown id is unavailable");
            // The sentinel has an id of its own, yet looking that id up must still yield null, the
            // same as an unknown id.
            helper.assertTrue(IronsSpellLookup.lookupExact(none.getSpellResource()) == null,
                    "the none sentinel itself is never a cross-cast spell");

            AbstractSpell found = IronsSpellLookup.lookupExact(heal);
            helper.assertTrue(found != null && heal.equals(found.getSpellResource()),
                    "a registered spell keeps its exact id");

            // The validator refuses an unresolved Iron's id with the specific
            // reason key and leaves the saved entry unchanged.
            for (ResourceLocation id : new ResourceLocation[]{missing, none.getSpellResource()}) {
                CrossModSpell entry = entry(id);
                CrossCastValidator.ValidationResult result = CrossCastValidator.validate(entry, 0, 1);
                helper.assertTrue(!result.ok() && "message.ars_n_spells.crosscast.invalid.iron_unresolved"
                                .equals(result.reasonKey()),
                        "validation refuses " + id + ", got "
                                + (result.ok() ? "ok" : result.reasonKey()));
                // The entry is compared with a fresh one built from the same id, so any change
                // validate made to it fails this assertion.
                helper.assertTrue(entry.equals(entry(id)),
                        "the saved entry is not rewritten");
            }
            helper.assertTrue(CrossCastValidator.validate(entry(heal), 0, 1).ok(),
                    "a real spell validates");
        }

        private static CrossModSpell entry(ResourceLocation spell) {
            // Only the spell id, the value 1 and the Iron's type are set. Every optional field is
            // left empty and the tag is new, so two calls give comparable entries.
            return new CrossModSpell(spell, 1, CrossSpellType.IRONS_SPELLBOOKS.name(),
                    Optional.empty(), Optional.empty(), -1, Optional.empty(), Optional.empty(),
                    Optional.empty(), new CompoundTag());
        }
    }
}
