/*
 * Exports the inventory of spells in the loaded Iron's build as JSON to a file, and reports the
 * test as failed if producing or writing it throws.
 */
package com.selradex.arsnspells.gametest;

import com.selradex.arsnspells.compat.irons.glyph.IronsSpellInventory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Exports the spell inventory of the loaded Iron's build.
 *
 * <p>The file is written to the server process working directory as
 * {@code ans-iron-spell-inventory.json}.
 */
@GameTestHolder("ars_n_spells")
@PrefixGameTestTemplate(false)
public final class GlyphCatalogInventoryGameTests {

    @GameTest(m_177046_ = "platform")
    public static void ironsLoaded_writeLoadedSpellInventory(GameTestHelper helper) {
        // Without the mod, nothing is exported and no file is written.
        if (OptionalModGate.skipIfAbsent(helper, "irons_spellbooks")) return;
        try {
            String json = IronsSpellInventory.toJson();
            // A relative path resolves against the working directory, and writeString replaces any
            // existing file.
            Files.writeString(Path.of("ans-iron-spell-inventory.json"), json, StandardCharsets.UTF_8);
        } catch (Exception failure) {
            helper.m_177284_("could not write the Iron's spell inventory: " + failure);
            // Returning here keeps the success call below from running after a failure was
            // reported.
            return;
        }
        helper.m_177412_();
    }
}
