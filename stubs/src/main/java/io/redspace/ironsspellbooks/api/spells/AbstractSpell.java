// Stand-in for Iron's Spells' AbstractSpell: one spell's plain data (id, school, levels, rarity, cast type,
// mana cost per level, cast time, cooldown, learning) and the cast hooks a cast runs through. The native
// spell effects are Iron's engine and are not rebuilt: the hooks do nothing here unless a spell overrides
// them. A player's cast from a spell book or scroll runs through attemptInitiateCast. A stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks.api.spells;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellPreCastEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.magic.MagicHelper;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

public abstract class AbstractSpell {
    private final ResourceLocation id;
    private final SchoolType school;
    private final CastType castType;
    private final int minLevel;
    private final int maxLevel;
    private final SpellRarity minRarity;
    private final int baseManaCost;
    private final int manaCostPerLevel;
    private final int castTime;
    private final int cooldownTicks;
    private final boolean requiresLearning;

    protected AbstractSpell(ResourceLocation id, SchoolType school, CastType castType, int minLevel, int maxLevel,
                            SpellRarity minRarity, int baseManaCost, int manaCostPerLevel, int castTime,
                            int cooldownTicks, boolean requiresLearning) {
        this.id = id;
        this.school = school;
        this.castType = castType;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.minRarity = minRarity;
        this.baseManaCost = baseManaCost;
        this.manaCostPerLevel = manaCostPerLevel;
        this.castTime = castTime;
        this.cooldownTicks = cooldownTicks;
        this.requiresLearning = requiresLearning;
    }

    public ResourceLocation getSpellResource() {
        return id;
    }

    public String getSpellId() {
        return id.toString();
    }

    public String getSpellName() {
        return id.getPath();
    }

    public String getComponentId() {
        return "spell." + id.getNamespace() + "." + id.getPath();
    }

    public MutableComponent getDisplayName(Player player) {
        return Component.translatable(getComponentId());
    }

    public ResourceLocation getSpellIconResource() {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/gui/spell_icons/" + id.getPath() + ".png");
    }

    public SchoolType getSchoolType() {
        return school;
    }

    public CastType getCastType() {
        return castType;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** The rarity climbs evenly from the spell's lowest rarity at its minimum level to legendary past its maximum. */
    public SpellRarity getRarity(int level) {
        SpellRarity[] rarities = SpellRarity.values();
        int span = Math.max(1, maxLevel - minLevel + 1);
        int steps = (Math.max(level, minLevel) - minLevel) * (rarities.length - minRarity.ordinal()) / span;
        return rarities[Math.min(rarities.length - 1, minRarity.ordinal() + steps)];
    }

    public int getManaCost(int level) {
        return baseManaCost + manaCostPerLevel * (level - 1);
    }

    public int getCastTime(int level) {
        // Cast time is fixed here, whatever the level.
        return castTime;
    }

    public int getEffectiveCastTime(int level, LivingEntity entity) {
        // The entity is ignored here, unlike Iron's Spells, which shortens the cast by the
        // caster's cast-time-reduction attribute.
        return getCastTime(level);
    }

    /** Cooldown in ticks. */
    public int getSpellCooldown() {
        // A fixed value here, unlike Iron's Spells, which reads the cooldown from the server's
        // spell config.
        return cooldownTicks;
    }

    public int getRecastCount(int level, LivingEntity entity) {
        return 0;
    }

    /** The level a caster casts at: the base level, as the listeners of ModifySpellLevelEvent change it. */
    public int getLevelFor(int level, LivingEntity caster) {
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new io.redspace.ironsspellbooks.api.events.ModifySpellLevelEvent(this, caster, level)).getLevel();
    }

    /** Works the rarity of each level out again after the level range changed; nothing is cached here. */
    public void resetRarityWeights() {
    }

    public boolean requiresLearning() {
        return requiresLearning;
    }

    public boolean isLearned(Player player) {
        return MagicData.getPlayerMagicData(player).getSyncedData().isSpellLearned(this);
    }

    /** Whether the spell is on: the enabled default it is registered with, on unless the spell says otherwise. */
    public boolean isEnabled() {
        // Always true here, unlike Iron's Spells, which reads the enabled flag from the server's
        // spell config.
        return true;
    }

    public boolean allowCrafting() {
        // Always true here, unlike Iron's Spells, where the server's spell config decides.
        return true;
    }

    public boolean allowLooting() {
        // Always true here, unlike Iron's Spells, where the server's spell config decides.
        return true;
    }

    /** Only long casts can be broken off by damage. */
    public boolean canBeInterrupted(Player player) {
        return castType == CastType.LONG;
    }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return true;
    }

    public void onServerPreCast(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {}

    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {}

    /**
     * A player's cast of this spell from {@code stack}, as the cast key starts it: refused on cooldown, without the
     * mana (outside creative), when the pre-cast conditions fail or the pre-cast event is cancelled. An instant
     * spell then goes off ({@link #castSpell}); a longer one starts casting. True when the cast began.
     */
    public boolean attemptInitiateCast(ItemStack stack, int spellLevel, Level level, Player player, CastSource castSource,
                                       boolean triggerCooldown, String castingEquipmentSlot) {
        MagicData data = MagicData.getPlayerMagicData(player);
        int mana = getManaCost(spellLevel);
        if (level.isClientSide() || data.getPlayerCooldowns().isOnCooldown(this)
                || !player.isCreative() && data.getMana() < mana
                || !checkPreCastConditions(level, spellLevel, player, data)
                || NeoForge.EVENT_BUS.post(new SpellPreCastEvent(player, getSpellId(), spellLevel, school, castSource)).isCanceled()) {
            return false;
        }
        if (castType != CastType.INSTANT) {
            data.initiateCast(this, spellLevel, getEffectiveCastTime(spellLevel, player), castSource, castingEquipmentSlot);
            return true;
        }
        onServerPreCast(level, spellLevel, player, data);
        if (player instanceof ServerPlayer serverPlayer) {
            castSpell(level, spellLevel, serverPlayer, castSource, triggerCooldown);
        }
        return true;
    }

    /**
     * The spell goes off: its cast event is posted with the spell's cost, the cost the event leaves is taken
     * (outside creative, down to 0), then the spell runs and, when asked, its cooldown starts.
     */
    public void castSpell(Level level, int spellLevel, ServerPlayer player, CastSource castSource, boolean triggerCooldown) {
        MagicData data = MagicData.getPlayerMagicData(player);
        SpellOnCastEvent cast = NeoForge.EVENT_BUS.post(
                new SpellOnCastEvent(player, getSpellId(), spellLevel, getManaCost(spellLevel), school, castSource));
        if (!player.isCreative()) data.setMana(Math.max(0, data.getMana() - cast.getManaCost()));
        onCast(level, spellLevel, player, castSource, data);
        if (triggerCooldown) {
            MagicHelper.MAGIC_MANAGER.addCooldown(player, this, castSource);
        }
    }

    public void onServerCastTick(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {}

    @Override
    public String toString() {
        return getSpellId();
    }
}
