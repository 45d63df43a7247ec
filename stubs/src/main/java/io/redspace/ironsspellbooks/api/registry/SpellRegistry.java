// Stand-in for Iron's Spells' SpellRegistry: the registry irons_spellbooks:spells, listed among the game's
// registries, and the spells that fill it when its RegisterEvent is posted: the empty spell, Teleport and
// the spells this mod's catalog names, with plain data and their enabled default (Cloud of Regeneration is off).
// Four of them do plain, visible work when cast: Firebolt launches a firebolt, Heal heals its caster, Touch Dig
// breaks the block aimed at and Lightning Bolt strikes where the caster aims; the others have no native effect. A
// stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.SchoolType;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.RaycastBuilder;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.entity.spells.FireboltProjectile;
import io.redspace.ironsspellbooks.spells.NoneSpell;
import io.redspace.ironsspellbooks.spells.ender.TeleportSpell;

import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class SpellRegistry {
    public static final ResourceKey<Registry<AbstractSpell>> SPELL_REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spells"));
    public static final Registry<AbstractSpell> REGISTRY =
            Registry.register(BuiltInRegistries.REGISTRY, SPELL_REGISTRY_KEY.location(), new MappedRegistry<>(SPELL_REGISTRY_KEY));
    private static final DeferredRegister<AbstractSpell> SPELLS = DeferredRegister.create(SPELL_REGISTRY_KEY, "irons_spellbooks");
    private static final NoneSpell NONE = new NoneSpell();
    /** The spells registered with their enabled default off. */
    private static final Set<String> OFF_BY_DEFAULT = Set.of("cloud_of_regeneration");

    static {
        SPELLS.register("none", () -> NONE);
        SPELLS.register("teleport", TeleportSpell::new);
        //    id                           school                    cast type            min max rarity               base /lvl cast cooldown learn
        plain("firebolt",              SchoolRegistry.FIRE,      CastType.INSTANT,    1, 10, SpellRarity.COMMON,   15,  2,   0,   15,  false, SpellRegistry::firebolt);
        plain("fireball",              SchoolRegistry.FIRE,      CastType.LONG,       1, 6,  SpellRarity.EPIC,     50,  15,  40,  600, false);
        plain("heal",                  SchoolRegistry.HOLY,      CastType.INSTANT,    1, 10, SpellRarity.COMMON,   10,  5,   0,   50,  false, SpellRegistry::heal);
        plain("cleanse",               SchoolRegistry.HOLY,      CastType.INSTANT,    1, 1,  SpellRarity.RARE,     35,  0,   0,   200, false);
        plain("cloud_of_regeneration", SchoolRegistry.HOLY,      CastType.CONTINUOUS, 1, 5,  SpellRarity.RARE,     10,  5,   200, 700, false);
        plain("slow",                  SchoolRegistry.EVOCATION, CastType.LONG,       1, 8,  SpellRarity.UNCOMMON, 25,  5,   30,  300, false);
        plain("summon_vex",            SchoolRegistry.EVOCATION, CastType.LONG,       1, 4,  SpellRarity.RARE,     50,  10,  20,  300, false);
        plain("touch_dig",             SchoolRegistry.EVOCATION, CastType.INSTANT,    1, 1,  SpellRarity.COMMON,   10,  0,   0,   10,  false, SpellRegistry::touchDig);
        plain("eldritch_blast",        SchoolRegistry.ELDRITCH,  CastType.INSTANT,    1, 5,  SpellRarity.EPIC,     50,  10,  0,   300, true);
        plain("abyssal_shroud",        SchoolRegistry.ELDRITCH,  CastType.INSTANT,    1, 3,  SpellRarity.EPIC,     100, 20,  0,   600, true);
        plain("oakskin",               SchoolRegistry.NATURE,    CastType.INSTANT,    1, 10, SpellRarity.UNCOMMON, 35,  5,   0,   300, false);
        plain("evasion",               SchoolRegistry.ENDER,     CastType.INSTANT,    1, 5,  SpellRarity.RARE,     40,  10,  0,   400, false);
        plain("cone_of_cold",          SchoolRegistry.ICE,       CastType.CONTINUOUS, 1, 10, SpellRarity.COMMON,   5,   1,   100, 240, false);
        plain("icicle",                SchoolRegistry.ICE,       CastType.INSTANT,    1, 10, SpellRarity.COMMON,   15,  2,   0,   20,  false);
        plain("chain_lightning",       SchoolRegistry.LIGHTNING, CastType.INSTANT,    1, 10, SpellRarity.RARE,     50,  10,  0,   200, false);
        plain("lightning_bolt",        SchoolRegistry.LIGHTNING, CastType.INSTANT,    1, 10, SpellRarity.UNCOMMON, 40,  8,   0,   150, false, SpellRegistry::lightningBolt);
    }

    private SpellRegistry() {}

    /** The spell registered under {@code id}; the empty spell for an id nothing registers. */
    public static AbstractSpell getSpell(ResourceLocation id) {
        AbstractSpell spell = REGISTRY.get(id);
        return spell != null ? spell : NONE;
    }

    /** The spell registered under the id written as {@code "namespace:path"}. */
    public static AbstractSpell getSpell(String id) {
        return getSpell(ResourceLocation.parse(id));
    }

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
        plain(path, school, castType, minLevel, maxLevel, minRarity, baseManaCost, manaCostPerLevel, castTime,
                cooldownTicks, requiresLearning, (level, spellLevel, caster) -> {});
    }

    private static void plain(String path, SchoolType school, CastType castType, int minLevel, int maxLevel,
                              SpellRarity minRarity, int baseManaCost, int manaCostPerLevel, int castTime,
                              int cooldownTicks, boolean requiresLearning, Effect effect) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", path);
        SPELLS.register(path, () -> new AbstractSpell(id, school, castType, minLevel, maxLevel, minRarity, baseManaCost,
                manaCostPerLevel, castTime, cooldownTicks, requiresLearning) {
            @Override
            public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData data) {
                effect.cast(level, spellLevel, entity);
            }

            @Override
            public boolean isEnabled() {
                // A fixed answer here, whatever the server config holds; Iron's Spells reads each
                // spell's enabled flag from its server config.
                return !OFF_BY_DEFAULT.contains(path);
            }
        });
    }

    /** What a spell does when it goes off. */
    private interface Effect {
        void cast(Level level, int spellLevel, LivingEntity caster);
    }

    /** A firebolt along the caster's look, hurting what it hits by 5 and a point a level. */
    private static void firebolt(Level level, int spellLevel, LivingEntity caster) {
        // The damage ignores fire spell power here; in Iron's Spells the caster's spell power
        // scales it.
        level.addFreshEntity(new FireboltProjectile(level, caster, 5 + spellLevel));
    }

    /** Two points of health a level. */
    private static void heal(Level level, int spellLevel, LivingEntity caster) {
        // Holy spell power plays no part here, unlike Iron's Spells, where spell power scales the
        // healing.
        caster.heal(2.0F * spellLevel);
    }

    /** Breaks the block aimed at within six blocks. */
    private static void touchDig(Level level, int spellLevel, LivingEntity caster) {
        BlockHitResult block = Utils.getTargetBlock(level, caster, ClipContext.Fluid.NONE, 6);
        if (block.getType() == HitResult.Type.BLOCK) {
            level.removeBlock(block.getBlockPos(), false);
        }
    }

    /** Strikes the first living entity or block aimed at, hurting every living entity within 1.5 blocks but the caster. */
    private static void lightningBolt(Level level, int spellLevel, LivingEntity caster) {
        Vec3 strike = new RaycastBuilder(caster, 48).filter(LivingEntity.class::isInstance).performRaycast().getLocation();
        for (Entity struck : level.getEntities(caster, new AABB(strike, strike).inflate(1.5), LivingEntity.class::isInstance)) {
            // The damage ignores lightning spell power here; in Iron's Spells the caster's spell
            // power scales it.
            struck.hurt(level.damageSources().magic(), 5 + 2 * spellLevel);
        }
    }
}
