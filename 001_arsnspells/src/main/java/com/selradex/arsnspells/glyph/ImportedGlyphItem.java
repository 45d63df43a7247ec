/*
 * Glyph item for one imported Iron's effect that adds gates before the base glyph use, gives a
 * "glyph of" display name and adds tooltip lines. On use, the definition's availability is checked
 * first, then the Iron's learning requirement through IronGlyphBridges. The parent Glyph behaviour
 * runs only if both pass, or directly when m_5776_ is true. Tooltips always get the shared
 * definition lines and, on a client level, extra knowledge lines.
 */
package com.selradex.arsnspells.glyph;

import com.hollingsworth.arsnouveau.common.items.Glyph;
import com.selradex.arsnspells.client.ImportedGlyphClientTooltip;
import com.selradex.arsnspells.compat.irons.glyph.IronGlyphBridges;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.Nullable;

/** Glyph item for an imported Iron's effect. */
public final class ImportedGlyphItem extends Glyph {
    /**
     * The same effect is handed to the parent constructor, so the name, definition and parent
     * behaviour all refer to one glyph.
     */
    private final ImportedIronEffect effect;

    public ImportedGlyphItem(ImportedIronEffect effect) {
        super(effect);
        this.effect = effect;
    }

    public ImportedIronEffect effect() {
        return effect;
    }

    public ImportedGlyphDefinition definition() {
        return effect.definition();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(
            Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The gates run only when m_5776_ returns false, so in the other case the call passes
        // straight to the parent.
        if (!level.m_5776_()) {
            GlyphAvailability.Status status =
                    GlyphAvailability.status(definition());
            // An unavailable glyph sends its red status message and returns the held stack through
            // m_19100_ without reaching the parent use.
            if (!status.available()) {
                player.m_5661_(status.message(definition()).m_6881_()
                        .m_130940_(ChatFormatting.RED), false);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Learning is checked after availability, so a dormant glyph only ever shows the
            // dormancy message.
            if (!IronGlyphBridges.get().meetsLearning(player, definition().spell())) {
                player.m_5661_(Component.m_237110_(
                        "message.ars_n_spells.glyph.requires_irons_learning",
                        effect.displayName()).m_130940_(ChatFormatting.RED), false);
                return InteractionResultHolder.m_19100_(stack);
            }
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237110_("ars_nouveau.glyph_of", effect.displayName());
    }

    @Override
    public void m_7373_(
            ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        ImportedGlyphTooltip.append(definition(), tooltip);
        // The client tooltip class is reached only through DistExecutor on the client dist, and
        // only when a level is given and m_5776_ is true.
        if (level != null && level.m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ImportedGlyphClientTooltip.appendKnowledge(
                            effect, tooltip));
        }
    }
}
