// Stand-in for Iron's Spells' SpellRegistry: the registry irons_spellbooks:spells, listed among the game's
// registries, and the spells that fill it when its RegisterEvent is posted: the empty spell, Teleport and
// the spells this mod's catalog names, with plain data and no native effect. A stand-in written from this
// mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.spells.NoneSpell;
import io.redspace.ironsspellbooks.spells.ender.TeleportSpell;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpellRegistry {
    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spells"));
    public static final Registry<AbstractSpell> REGISTRY =
            Registry.register(BuiltInRegistries.REGISTRY, SPELL_REGISTRY_KEY.location(), new MappedRegistry<>(SPELL_REGISTRY_KEY));
    private static final DeferredRegister<AbstractSpell> SPELLS = DeferredRegister.create(SPELL_REGISTRY_KEY, "irons_spellbooks");
    private static final NoneSpell NONE = new NoneSpell();

    static {
        SPELLS.register("none", () -> NONE);
        SPELLS.register("teleport", TeleportSpell::new);
        //    id                           school                    cast type            min max rarity               base /lvl cast cooldown learn
        plain("firebolt",              SchoolRegistry.FIRE,      CastType.INSTANT,    1, 10, SpellRarity.COMMON,   15,  2,   0,   15,  false);
        plain("fireball",              SchoolRegistry.FIRE,      CastType.LONG,       1, 6,  SpellRarity.EPIC,     50,  15,  40,  600, false);
        plain("heal",                  SchoolRegistry.HOLY,      CastType.INSTANT,    1, 10, SpellRarity.COMMON,   10,  5,   0,   50,  false);
        plain("cleanse",               SchoolRegistry.HOLY,      CastType.INSTANT,    1, 1,  SpellRarity.RARE,     35,  0,   0,   200, false);
        plain("cloud_of_regeneration", SchoolRegistry.HOLY,      CastType.CONTINUOUS, 1, 5,  SpellRarity.RARE,     10,  5,   200, 700, false);
        plain("slow",                  SchoolRegistry.EVOCATION, CastType.LONG,       1, 8,  SpellRarity.UNCOMMON, 25,  5,   30,  300, false);
        plain("summon_vex",            SchoolRegistry.EVOCATION, CastType.LONG,       1, 4,  SpellRarity.RARE,     50,  10,  20,  300, false);
        plain("touch_dig",             SchoolRegistry.EVOCATION, CastType.INSTANT,    1, 1,  SpellRarity.COMMON,   10,  0,   0,   10,  false);
        plain("eldritch_blast",        SchoolRegistry.ELDRITCH,  CastType.INSTANT,    1, 5,  SpellRarity.EPIC,     50,  10,  0,   300, true);
        plain("abyssal_shroud",        SchoolRegistry.ELDRITCH,  CastType.INSTANT,    1, 3,  SpellRarity.EPIC,     100, 20,  0,   600, true);
        plain("oakskin",               SchoolRegistry.NATURE,    CastType.INSTANT,    1, 10, SpellRarity.UNCOMMON, 35,  5,   0,   300, false);
        plain("evasion",               SchoolRegistry.ENDER,     CastType.INSTANT,    1, 5,  SpellRarity.RARE,     40,  10,  0,   400, false);
        plain("cone_of_cold",          SchoolRegistry.ICE,       CastType.CONTINUOUS, 1, 10, SpellRarity.COMMON,   5,   1,   100, 240, false);
        plain("icicle",                SchoolRegistry.ICE,       CastType.INSTANT,    1, 10, SpellRarity.COMMON,   15,  2,   0,   20,  false);
        plain("chain_lightning",       SchoolRegistry.LIGHTNING, CastType.INSTANT,    1, 10, SpellRarity.RARE,     50,  10,  0,   200, false);
        plain("lightning_bolt",        SchoolRegistry.LIGHTNING, CastType.INSTANT,    1, 10, SpellRarity.UNCOMMON, 40,  8,   0,   150, false);
    }

    private SpellRegistry() {}

    public static NoneSpell none() {
        return NONE;
    }

    /** Fills the registry when the host posts its RegisterEvent on {@code modBus}. */
    public static void register(IEventBus modBus) {
        SPELLS.register(modBus);
    }

    private static void plain(String path, SchoolType school, CastType castType, int minLevel, int maxLevel,
                              SpellRarity minRarity, int baseManaCost, int manaCostPerLevel, int castTime,
                              int cooldownTicks, boolean requiresLearning) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
        SPELLS.register(path, () -> new AbstractSpell(id, school, castType, minLevel, maxLevel, minRarity, baseManaCost,
                manaCostPerLevel, castTime, cooldownTicks, requiresLearning) {});
    }
}
