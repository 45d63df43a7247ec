// Stand-in for the Iron's Spells 'n Spellbooks mod object as the host starts it: it registers its server config,
// items, entities' magic data attachment, mob effects and spells (each filled when the host posts that registry's
// RegisterEvent), runs the magic manager each server tick, and on a client adds its mana bar to the in-game GUI. A
// stand-in written from this mod's call sites; not Iron's Spells' code.
package io.redspace.ironsspellbooks;

import io.redspace.ironsspellbooks.api.magic.MagicHelper;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.config.ServerConfigs;
import io.redspace.ironsspellbooks.registries.DataAttachmentRegistry;
import io.redspace.ironsspellbooks.registries.ItemRegistry;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    /**
     * The GUI layer added last has an empty draw body, so no mana bar shows, unlike Iron's Spells,
     * which draws one there.
     */
    public IronsSpellbooks(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.SERVER, ServerConfigs.SPEC);
        ItemRegistry.ITEMS.register(modBus);
        DataAttachmentRegistry.ATTACHMENT_TYPES.register(modBus);
        MobEffectRegistry.MOB_EFFECTS.register(modBus);
        SpellRegistry.register(modBus);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class,
                event -> MagicHelper.MAGIC_MANAGER.tick(event.getServer()));
        // On a client, the mana bar is a layer of the in-game GUI.
        modBus.addListener(RegisterGuiLayersEvent.class, event -> event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath(MODID, "mana_overlay"), graphics -> {}));
    }
}
