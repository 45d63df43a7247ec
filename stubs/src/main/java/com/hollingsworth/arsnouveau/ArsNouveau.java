// Stand-in for the Ars Nouveau mod object as the host starts it: it registers its server config, puts its own
// glyphs into the glyph registry, registers its blocks, its players' attachments, its items (the spell books and
// the Source Gem), every glyph item of the registry when items register, and its glyph recipe's serializer, ticks
// the server event queue and, every regeneration interval, sets each player's Ars maximum and adds its
// regeneration; its mana-regeneration effect adds to that regeneration while it is active; on a client it adds its
// mana bar to the in-game GUI. A stand-in written from this mod's call sites; not Ars Nouveau's code.
package com.hollingsworth.arsnouveau;

import com.hollingsworth.arsnouveau.api.documentation.ReloadDocumentationEvent;
import com.hollingsworth.arsnouveau.api.event.EventQueue;
import com.hollingsworth.arsnouveau.api.perk.PerkAttributes;
import com.hollingsworth.arsnouveau.api.registry.GlyphRegistry;
import com.hollingsworth.arsnouveau.api.util.ManaUtil;
import com.hollingsworth.arsnouveau.common.capability.ManaCap;
import com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAOE;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAccelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentAmplify;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDampen;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDecelerate;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentDurationDown;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentExtendTime;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSensitive;
import com.hollingsworth.arsnouveau.common.spell.augment.AugmentSplit;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectBreak;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectDelay;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectFreeze;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHarm;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectHeal;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectInvisibility;
import com.hollingsworth.arsnouveau.common.spell.effect.EffectLight;
import com.hollingsworth.arsnouveau.common.spell.method.MethodProjectile;
import com.hollingsworth.arsnouveau.common.spell.method.MethodSelf;
import com.hollingsworth.arsnouveau.common.spell.method.MethodTouch;
import com.hollingsworth.arsnouveau.setup.config.ServerConfig;
import com.hollingsworth.arsnouveau.setup.registry.BlockRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.hollingsworth.arsnouveau.setup.registry.ItemsRegistry;
import com.hollingsworth.arsnouveau.setup.registry.RecipeRegistry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

@Mod(ArsNouveau.MODID)
public class ArsNouveau {
    public static final String MODID = "ars_nouveau";

    public ArsNouveau(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfig.SPEC);
        // This stub registers only these nineteen glyphs; Ars Nouveau itself registers a far
        // larger set of methods, effects and augments.
        GlyphRegistry.registerSpell(MethodProjectile.INSTANCE);
        GlyphRegistry.registerSpell(AugmentAmplify.INSTANCE);
        GlyphRegistry.registerSpell(AugmentDampen.INSTANCE);
        GlyphRegistry.registerSpell(AugmentExtendTime.INSTANCE);
        GlyphRegistry.registerSpell(AugmentDurationDown.INSTANCE);
        GlyphRegistry.registerSpell(AugmentAccelerate.INSTANCE);
        GlyphRegistry.registerSpell(AugmentDecelerate.INSTANCE);
        GlyphRegistry.registerSpell(AugmentSensitive.INSTANCE);
        GlyphRegistry.registerSpell(MethodTouch.INSTANCE);
        GlyphRegistry.registerSpell(MethodSelf.INSTANCE);
        GlyphRegistry.registerSpell(EffectBreak.INSTANCE);
        GlyphRegistry.registerSpell(EffectHarm.INSTANCE);
        GlyphRegistry.registerSpell(EffectHeal.INSTANCE);
        GlyphRegistry.registerSpell(AugmentSplit.INSTANCE);
        GlyphRegistry.registerSpell(AugmentAOE.INSTANCE);
        GlyphRegistry.registerSpell(EffectDelay.INSTANCE);
        GlyphRegistry.registerSpell(EffectLight.INSTANCE);
        GlyphRegistry.registerSpell(EffectInvisibility.INSTANCE);
        GlyphRegistry.registerSpell(EffectFreeze.INSTANCE);
        ItemsRegistry.ITEMS.register(modBus);
        modBus.addListener(ArsNouveau::onRegister);
        BlockRegistry.BLOCKS.register(modBus);
        BlockRegistry.BLOCK_ENTITIES.register(modBus);
        CapabilityRegistry.ATTACHMENT_TYPES.register(modBus);
        NeoForge.EVENT_BUS.addListener(ArsNouveau::onServerTick);
        // On a client, the worn notebook's entries are built at setup, where addons add theirs.
        modBus.addListener(FMLClientSetupEvent.class, event -> NeoForge.EVENT_BUS.post(new ReloadDocumentationEvent.AddEntries()));
        // On a client, the mana bar is a layer of the in-game GUI.
        modBus.addListener(RegisterGuiLayersEvent.class, event -> event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath(MODID, "mana_hud"), graphics -> {}));
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        EventQueue.getServerInstance().tick(true);
        if (event.getServer().getTickCount() % ServerConfig.REGEN_INTERVAL.get() != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            ManaCap mana = CapabilityRegistry.getMana(player);
            mana.setMaxMana(ManaUtil.calcMaxMana(player).getRealMax());
            mana.addMana(ManaUtil.getManaRegen(player));
        }
    }

    /** The mana-regeneration effect; the glyph recipe's serializer; and every glyph item in the registry at this moment, under the glyph's id. */
    private static void onRegister(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.MOB_EFFECT)) {
            event.register(Registries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath(MODID, "mana_regen"), ManaRegenEffect::new);
        }
        if (event.getRegistryKey().equals(Registries.RECIPE_SERIALIZER)) {
            event.register(Registries.RECIPE_SERIALIZER, RecipeRegistry.GLYPH_ID, () -> GlyphRecipe.SERIALIZER);
        }
        if (!event.getRegistryKey().equals(Registries.ITEM)) return;
        GlyphRegistry.getGlyphItemMap().forEach((id, glyph) -> event.register(Registries.ITEM, id, glyph::get));
    }

    /** The mana-regeneration effect: each level adds one point to the player's Ars regeneration. */
    private static final class ManaRegenEffect extends MobEffect {
        ManaRegenEffect() {
            super(MobEffectCategory.BENEFICIAL, 0x9933FF);
            addAttributeModifier(PerkAttributes.MANA_REGEN_BONUS, ResourceLocation.fromNamespaceAndPath(MODID, "mana_regen_effect"),
                    1.0, AttributeModifier.Operation.ADD_VALUE);
        }
    }
}
