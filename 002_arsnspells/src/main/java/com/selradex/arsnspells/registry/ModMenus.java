/*
 * Registers the Glyph Press and Spell Loom menu types. Each is built through the NeoForge
 * extension, so the client's constructor also receives the extra buffer the server wrote when
 * opening it.
 */
package com.selradex.arsnspells.registry;

import com.selradex.arsnspells.menu.GlyphPressMenu;
import com.selradex.arsnspells.menu.SpellLoomMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** This mod's menu types; the client builds each from the buffer its opener wrote. */
public final class ModMenus {
    /**
     * Menus registered here use the "ars_n_spells" namespace.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "ars_n_spells");

    /** Opened with the press's position and the session id, in that order. */
    public static final DeferredHolder<MenuType<?>, MenuType<GlyphPressMenu>> GLYPH_PRESS =
            MENUS.register("glyph_press", () -> IMenuTypeExtension.create(GlyphPressMenu::new));

    /** Opened with the loom's position and the session id, in that order. */
    public static final DeferredHolder<MenuType<?>, MenuType<SpellLoomMenu>> SPELL_LOOM =
            MENUS.register("spell_loom", () -> IMenuTypeExtension.create(SpellLoomMenu::new));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private ModMenus() {}
}
