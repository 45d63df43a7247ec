/*
 * Exposes Iron's Spellbooks spells to the glyph system through the IronGlyphBridge methods. Each
 * per-spell query resolves the id through spell() and returns a sentinel when no spell is found:
 * MISSING, null, NaN, -1, 0, an empty Optional or an empty stack. filledScroll and readScroll are
 * paired: one writes a single-spell container onto the item registered under IRONS_SCROLL, the
 * other sorts any stack into a ScrollReading kind. Player queries read MagicData cooldowns,
 * recasts and casting state, and invoke hands off to IronsGlyphInvoker; the class holds no state
 * of its own.
 */
package com.selradex.arsnspells.compat.irons.glyph;

import com.selradex.arsnspells.casting.IronsCastPayments;
import com.selradex.arsnspells.glyph.GlyphInvocation;
import com.selradex.arsnspells.glyph.behavior.LiveSpellFacts;
import com.selradex.arsnspells.glyph.recipe.GlyphPressPlanner;
import com.selradex.arsnspells.spell.CrossCastNbt;
import com.selradex.arsnspells.spell.irons.ArsCrossProxySpell;
import com.selradex.arsnspells.spell.irons.IronsSpellLookup;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.ISpellContainer;
import io.redspace.ironsspellbooks.api.spells.SpellSlot;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.config.ServerConfigs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/** The {@link IronGlyphBridge} used when Iron's Spellbooks is installed. */
public final class IronsGlyphRuntime implements IronGlyphBridge {
    /**
     * Taken from GlyphPressPlanner so that the scroll item built and recognised here is the same
     * one the press planner works with.
     */
    public static final ResourceLocation IRONS_SCROLL = GlyphPressPlanner.IRONS_SCROLL;

    @Override
    public boolean present() {
        // Returns true with no check, because this class is itself built on Iron's Spellbooks
        // types.
        return true;
    }

    /**
     * The one place in this class a spell id becomes a live {@link AbstractSpell}. Built on
     * {@link IronsSpellLookup#lookupExact(ResourceLocation)}.
     */
    static AbstractSpell spell(ResourceLocation id) {
        return IronsSpellLookup.lookupExact(id);
    }

    @Override
    public SpellState spellState(ResourceLocation id) {
        AbstractSpell spell = spell(id);
        // A failed lookup becomes MISSING, kept apart from a spell that is registered but
        // disabled.
        if (spell == null) return SpellState.MISSING;
        return spell.isEnabled() ? SpellState.ENABLED : SpellState.DISABLED;
    }

    @Override
    public LiveSpellFacts liveFacts(ResourceLocation id, int registeredMax) {
        AbstractSpell spell = spell(id);
        if (spell == null) return LiveSpellFacts.missing(id);

        // Rarities are listed up to the registration-time max, the level cap is the live one.
        int max = spell.getMaxLevel();
        // Example: registeredMax 5 and a live max of 3 give five rarity names for levels 1..5,
        // while the facts report 3 as the cap. A registeredMax of 0 or below leaves the list
        // empty.
        List<String> rarities = new ArrayList<>(Math.max(0, registeredMax));
        for (int level = 1; level <= registeredMax; level++) {
            rarities.add(spell.getRarity(level).name());
        }
        // The minimum level is raised to at least 1, so a spell reporting 0 is shown as starting
        // at level 1.
        return new LiveSpellFacts(
                true,
                spell.isEnabled(),
                Math.max(1, spell.getMinLevel()),
                max,
                spell.getSchoolType().getId(),
                spell.requiresLearning(),
                rarities);
    }

    @Override
    public String rarity(ResourceLocation id, int level) {
        AbstractSpell spell = spell(id);
        // Levels outside 1..max return null without asking the spell, so level 0 or max+1 both
        // give null.
        if (spell == null || level < 1 || level > spell.getMaxLevel()) return null;
        return spell.getRarity(level).name();
    }

    public static int maxLevel(ResourceLocation id) {
        AbstractSpell spell = spell(id);
        // 0 stands for an unknown id.
        return spell == null ? 0 : spell.getMaxLevel();
    }

    @Override
    public boolean meetsLearning(Player player, ResourceLocation id) {
        AbstractSpell spell = spell(id);
        // An unknown id never passes, and a spell that needs no learning passes for any player.
        return spell != null && (!spell.requiresLearning() || spell.isLearned(player));
    }

    @Override
    public double manaCost(ResourceLocation id, int level) {
        AbstractSpell spell = spell(id);
        // NaN marks an unknown id, so callers must test it with Double.isNaN, because NaN compares
        // unequal to everything.
        return spell == null ? Double.NaN : spell.getManaCost(level);
    }

    @Override
    public double lpCost(ServerPlayer player, ResourceLocation id, int level, double manaCost) {
        AbstractSpell spell = spell(id);
        // The resolved spell and the caller's mana cost are handed to IronsCastPayments, which
        // computes the LP figure.
        return spell == null ? Double.NaN : IronsCastPayments.lpCost(player, spell, level, manaCost);
    }

    @Override
    public int castTimeTicks(ResourceLocation id, int level) {
        AbstractSpell spell = spell(id);
        // -1 marks an unknown id and cannot be confused with a cast time of 0.
        return spell == null ? -1 : spell.getCastTime(level);
    }

    @Override
    public Optional<Component> spellName(ResourceLocation id) {
        AbstractSpell spell = spell(id);
        return spell == null ? Optional.empty() : Optional.of(Component.translatable(spell.getComponentId()));
    }

    @Override
    public ResourceLocation icon(ResourceLocation id) {
        AbstractSpell spell = spell(id);
        return spell == null ? null : spell.getSpellIconResource();
    }

    @Override
    public ItemStack filledScroll(ResourceLocation id, int level) {
        AbstractSpell spell = spell(id);
        // The scroll item is looked up on each call. If nothing is registered under that id, the
        // method returns an empty stack.
        Item item = ForgeRegistries.ITEMS.getValue(IRONS_SCROLL);
        // The level must lie in the spell's own min..max range, so a spell with levels 1..10 asked
        // for level 11 gives ItemStack.EMPTY.
        if (spell == null || item == null || level < spell.getMinLevel() || level > spell.getMaxLevel()) {
            return ItemStack.EMPTY;
        }
        ItemStack scroll = new ItemStack(item);
        ISpellContainer.set(scroll, ISpellContainer.createScrollContainer(spell, level, scroll));
        return scroll;
    }

    @Override
    public ScrollReading readScroll(ItemStack stack) {
        // The checks run in order. Any stack that is not the scroll item is rejected first, before
        // any tag is read.
        if (stack == null || stack.isEmpty() || !IRONS_SCROLL.equals(ForgeRegistries.ITEMS.getKey(stack.getItem()))) {
            return ScrollReading.of(ScrollReading.Kind.NOT_A_SCROLL);
        }
        // Scrolls carrying Ars cross-cast export markers are reported apart from Irons containers.
        if (stack.hasTag()
                && (stack.getTag().contains("arsnspells:cross_spells")
                || stack.getTag().contains("arsnspells:export_mode"))) {
            // The export markers are tested before the container, so a scroll with either key
            // reads as ARS_EXPORT even if it also holds a container.
            return ScrollReading.of(ScrollReading.Kind.ARS_EXPORT);
        }
        if (!ISpellContainer.isSpellContainer(stack)) {
            return ScrollReading.of(ScrollReading.Kind.EMPTY);
        }

        ISpellContainer container;
        // Reading the container can throw on malformed data, and that error is turned into
        // UNREADABLE instead of being passed on.
        try {
            container = ISpellContainer.get(stack);
        } catch (RuntimeException unreadable) {
            return ScrollReading.of(ScrollReading.Kind.UNREADABLE);
        }
        if (container == null) return ScrollReading.of(ScrollReading.Kind.UNREADABLE);
        // A container with a capacity other than one is MULTIPLE before its slots are looked at.
        if (container.getMaxSpellCount() != 1) return ScrollReading.of(ScrollReading.Kind.MULTIPLE);

        List<SpellSlot> active = container.getActiveSpells();
        if (active.isEmpty()) return ScrollReading.of(ScrollReading.Kind.EMPTY);
        if (active.size() != 1) return ScrollReading.of(ScrollReading.Kind.MULTIPLE);

        SpellSlot slot = active.get(0);
        AbstractSpell spell = slot.getSpell();
        // The registry's placeholder spell gets its own kind instead of being treated as a real
        // spell.
        if (spell == null || spell == SpellRegistry.none()) {
            return ScrollReading.of(ScrollReading.Kind.NONE_SPELL);
        }
        ResourceLocation id = spell.getSpellResource();
        // Registered proxies and bare cross-cast proxy ids are both refused.
        if (spell instanceof ArsCrossProxySpell || CrossCastNbt.isArsCrossProxyId(id.toString())) {
            return ScrollReading.of(ScrollReading.Kind.PROXY_SPELL);
        }

        int level = slot.getLevel();
        // INVALID_LEVEL still carries the id and level, so the caller can report what was found.
        if (level < spell.getMinLevel() || level > spell.getMaxLevel()) {
            return new ScrollReading(ScrollReading.Kind.INVALID_LEVEL, id, level);
        }
        return new ScrollReading(ScrollReading.Kind.OK, id, level);
    }

    @Override
    public InvocationOutcome invoke(GlyphInvocation invocation) {
        return IronsGlyphInvoker.invoke(invocation);
    }

    @Override
    public boolean onCooldown(Player player, ResourceLocation id) {
        AbstractSpell spell = spell(id);
        // An unknown id never counts as on cooldown.
        return spell != null && MagicData.getPlayerMagicData(player).getPlayerCooldowns().isOnCooldown(spell);
    }

    @Override
    public boolean hasRecast(Player player, ResourceLocation id) {
        AbstractSpell spell = spell(id);
        // Recasts are keyed by the spell's id string, not by the spell object.
        return spell != null
                && MagicData.getPlayerMagicData(player).getPlayerRecasts().hasRecastForSpell(spell.getSpellId());
    }

    @Override
    public int levelFor(ResourceLocation id, int level, Player player) {
        AbstractSpell spell = spell(id);
        // For an unknown id the requested level comes back unchanged; otherwise the spell adjusts
        // it for the player.
        return spell == null ? level : spell.getLevelFor(level, player);
    }

    @Override
    public boolean creativeFree(Player player) {
        // A cast is free only for a creative player when the server config turns off creative mana
        // cost; creativeNoCooldown uses the same rule for cooldowns.
        return player.isCreative() && !ServerConfigs.CREATIVE_MANA_COST.get();
    }

    @Override
    public boolean creativeNoCooldown(Player player) {
        return player.isCreative() && !ServerConfigs.CREATIVE_COOLDOWN.get();
    }

    @Override
    public List<NativeSpell> nativeSpells() {
        List<NativeSpell> out = new ArrayList<>();
        // Every registry value is listed, including the placeholder and proxy spells, which are
        // flagged instead of filtered out.
        for (AbstractSpell spell : SpellRegistry.REGISTRY.get().getValues()) {
            ResourceLocation id = spell.getSpellResource();
            boolean none = spell == SpellRegistry.none();
            boolean proxy = spell instanceof ArsCrossProxySpell;
            // The version comes from the mod that owns the spell's namespace, and is "?" when no
            // mod container matches.
            String version = ModList.get().getModContainerById(id.getNamespace())
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse("?");
            // The placeholder gets max level 0 and a fixed irons_spellbooks:none school, so its
            // school is never looked up.
            out.add(new NativeSpell(
                    id,
                    id.getNamespace(),
                    version,
                    none ? 0 : spell.getMaxLevel(),
                    none ? new ResourceLocation("irons_spellbooks", "none") : spell.getSchoolType().getId(),
                    spell.getCastType().name(),
                    !none && spell.isEnabled(),
                    proxy,
                    none));
        }
        // Sorting by id string makes the order independent of how the registry iterates.
        out.sort(Comparator.comparing(spell -> spell.id().toString()));
        return out;
    }

    @Override
    public void cancelChildCast(ServerPlayer player, ResourceLocation id, String slotTag) {
        // A null or removed player, or a null slot tag, returns at once without cancelling.
        if (player == null || player.isRemoved() || slotTag == null) return;
        MagicData data = MagicData.getPlayerMagicData(player);
        // The cast is cancelled only when both the spell id and the equipment slot match, so the
        // same spell cast from another slot keeps running.
        if (data.isCasting()
                && id.toString().equals(data.getCastingSpellId())
                && slotTag.equals(data.getCastingEquipmentSlot())) {
            Utils.serverSideCancelCast(player);
        }
    }

    @Override
    public boolean nativeCastInProgress(Player player) {
        // Non-server players always report false.
        return player instanceof ServerPlayer && MagicData.getPlayerMagicData(player).isCasting();
    }
}
