/*
 * Wraps an ImportedIronEffect as its Ars glyph item. It adds two server-side refusals before the
 * inherited use behaviour runs, and extra tooltip lines before the inherited ones. Both use and
 * appendHoverText read the effect's VariantBehavior on every call, so availability and dormancy
 * follow whatever GlyphBehavior reports at that moment rather than a value fixed at construction.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.selradex.arsnspells.glyph.behavior.VariantBehavior;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * The glyph <em>item</em> for one imported variant. Its tooltip shows the source
 * spell, level, target restriction, any dormancy notice and whether the spell
 * must be learned first.
 */
public final class ImportedGlyphItem extends Glyph {

    /**
     * The variant this item stands for; the same effect is handed to the Glyph super constructor.
     */
    private final ImportedIronEffect effect;

    public ImportedGlyphItem(ImportedIronEffect effect) {
        super(effect);
        this.effect = effect;
    }

    public ImportedIronEffect effect() {
        return effect;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns pass without running either check or the inherited use, so refusal
        // messages are only ever sent from the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.pass(stack);
        }
        VariantBehavior behavior = effect.behavior();
        // Dormancy is checked before learning, so a dormant variant that also needs learning
        // reports only the dormancy reason.
        if (!behavior.available()) {
            player.displayClientMessage(
                    Component.translatable("ars_n_spells.glyph.learn.dormant", Component.translatable(behavior.dormancy().translationKey())).withStyle(ChatFormatting.RED), false);
            return InteractionResultHolder.fail(stack);
        }
        // Refuse when the source spell must be learned first and the player has not learned it.
        if (effect.entry().requiresLearning() && player instanceof ServerPlayer sp
                && !IronGlyphBridges.get().hasLearned(sp, effect.entry().spellId())) {
            // A player that is not a ServerPlayer skips the learning check entirely and falls
            // through to the inherited use.
            player.displayClientMessage(Component.translatable("ars_n_spells.glyph.learn.unlearned", effect.spellName()).withStyle(ChatFormatting.RED), false);
            return InteractionResultHolder.fail(stack);
        }
        // Reached only when the variant is available and any learning requirement is met.
        return super.use(level, player, hand);
    }

    @Override
    public void appendHoverText(@NotNull ItemStack stack, @NotNull Item.TooltipContext context, @NotNull List<Component> tooltips, @NotNull TooltipFlag flags) {
        VariantBehavior behavior = effect.behavior();
        // The level shows as a Roman numeral for 1 to 10, e.g. base level 4 gives "IV"; higher
        // levels show as digits.
        tooltips.add(Component.translatable("ars_n_spells.glyph.tooltip.spell", effect.spellName(), ImportedIronEffect.roman(effect.key().baseLevel()))
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        tooltips.add(Component.translatable(effect.restrictionKey()).withStyle(ChatFormatting.GRAY));
        if (!behavior.available()) {
            tooltips.add(Component.translatable("ars_n_spells.glyph.tooltip.dormant", Component.translatable(behavior.dormancy().translationKey())).withStyle(ChatFormatting.RED));
        }
        if (effect.entry().requiresLearning()) {
            tooltips.add(Component.translatable("ars_n_spells.glyph.tooltip.requires_learning").withStyle(ChatFormatting.DARK_PURPLE));
        }
        // The inherited glyph lines come after the imported-spell lines.
        super.appendHoverText(stack, context, tooltips, flags);
    }

}
