/*
 * Wires the mod into the loader, and all of it runs once, in the constructor. It registers the
 * server and client config specs, the deferred registries, the payload and capability listeners
 * and the two Inscription ritual variants. It also puts the cooldown and damage handlers on the
 * game bus. Config load and reload events both pass through accepted, which hands the file to
 * AnsConfig and, for the server spec, refreshes BridgeManager's live mana mode; only a reload of
 * the server file also tells AnsSettingsService. On the physical client alone it hooks up the
 * config screen, the glyph icon sprite source, the two menu screens and the item properties.
 */
package com.selradex.arsnspells;

import com.hollingsworth.arsnouveau.api.registry.RitualRegistry;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;
import com.selradex.arsnspells.block.GlyphPressBlockEntity;
import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.client.icons.IronGlyphIconSource;
import com.selradex.arsnspells.client.ClientGlyphEvents;
import com.selradex.arsnspells.client.screen.ConfigScreenFactory;
import com.selradex.arsnspells.client.screen.GlyphPressScreen;
import com.selradex.arsnspells.client.screen.SpellLoomScreen;
import com.selradex.arsnspells.combat.ArsDamageBridge;
import com.selradex.arsnspells.compat.IronsCompat;
import com.selradex.arsnspells.config.AnsClientConfig;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.config.AnsSettingsService;
import com.selradex.arsnspells.data.AttachmentTypes;
import com.selradex.arsnspells.events.CooldownHandler;
import com.selradex.arsnspells.glyph.ImportedGlyphRegistration;
import com.selradex.arsnspells.glyph.RegistrationOrderProbe;
import com.selradex.arsnspells.network.PacketHandler;
import com.selradex.arsnspells.registry.ModBlockEntities;
import com.selradex.arsnspells.registry.ModBlocksRegistry;
import com.selradex.arsnspells.registry.ModItemsRegistry;
import com.selradex.arsnspells.registry.ModMenus;
import com.selradex.arsnspells.registry.ModSounds;
import com.selradex.arsnspells.rituals.InscriptionInputs;
import com.selradex.arsnspells.rituals.InscriptionRitual;
import com.selradex.arsnspells.spell.ModDataComponents;
import com.selradex.arsnspells.spell.irons.ArsCrossProxyRegistry;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod class the loader constructs. It registers what no {@code @EventBusSubscriber} picks up:
 * the config specs, the payloads, the registries and the mod-bus listeners.
 */
@Mod(ArsNSpells.MOD_ID)
public final class ArsNSpells {
    public static final String MOD_ID = "ars_n_spells";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public ArsNSpells(IEventBus modBus, ModContainer container) {
        // The server spec is loaded per world, so its values cannot be read before a server loads
        // the file; BridgeManager.refreshMode catches that case and keeps its current mode.
        container.registerConfig(ModConfig.Type.SERVER, AnsConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, AnsClientConfig.SPEC);
        modBus.addListener(ArsNSpells::onConfigLoading);
        modBus.addListener(ArsNSpells::onConfigReloading);
        // PacketHandler.register is only added as a listener here, so payloads are registered when
        // the loader fires that event, not during construction.
        modBus.addListener(PacketHandler::register);
        // Each DeferredRegister must be attached to the mod bus, or its entries are never created
        // and later lookups such as ModBlockEntities.GLYPH_PRESS.get() in registerCapabilities
        // have nothing to return.
        ModDataComponents.DATA_COMPONENTS.register(modBus);
        ModBlocksRegistry.BLOCKS.register(modBus);
        ModItemsRegistry.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModSounds.register(modBus);
        modBus.addListener(ArsNSpells::registerCapabilities);
        AttachmentTypes.ATTACHMENT_TYPES.register(modBus);
        // The cross-proxy registrations are added only when Iron's Spellbooks is present, the same
        // guard AnsFeatureCleanup and BridgeManager use before touching Iron's types.
        if (IronsCompat.isLoaded()) {
            ArsCrossProxyRegistry.register(modBus);
        }
        // Two ritual registrations, one per Inscription operation; each supplier builds a fresh
        // InscriptionRitual bound to its operation.
        RitualRegistry.registerRitual(() -> new InscriptionRitual(InscriptionInputs.Operation.BINDING));
        RitualRegistry.registerRitual(() -> new InscriptionRitual(InscriptionInputs.Operation.UNINSCRIPTION));
        // These handlers are registered as instances, so the bus subscribes their non-static
        // @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(new CooldownHandler());
        NeoForge.EVENT_BUS.register(new ArsDamageBridge());
        modBus.addListener(RegistrationOrderProbe::onRegister);
        // Ars registers the glyph items it holds on the item RegisterEvent, which mods that load
        // before this one see first, so every catalogued variant is put there now.
        ImportedGlyphRegistration.register();
        // Client-only classes such as the screens and the sprite source are only referenced behind
        // this dist check, so a dedicated server never registers them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            container.registerExtensionPoint(IConfigScreenFactory.class,
                    (IConfigScreenFactory) (client, parent) -> ConfigScreenFactory.createConfigScreen(parent));
            modBus.addListener((RegisterSpriteSourceTypesEvent event) ->
                    IronGlyphIconSource.setType(event.register(IronGlyphIconSource.ID, IronGlyphIconSource.CODEC)));
            modBus.addListener((RegisterMenuScreensEvent event) -> {
                event.register(ModMenus.SPELL_LOOM.get(), SpellLoomScreen::new);
                event.register(ModMenus.GLYPH_PRESS.get(), GlyphPressScreen::new);
            });
            // Client setup listeners can run off the main thread, so enqueueWork defers the
            // item-property registration to the main thread.
            modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(ClientGlyphEvents::registerItemProperties));
        }
        LOGGER.info("Ars 'n' Spells loaded");
    }

    /** The Glyph Press's item handler, one view per side, and its receive-only Ars Source handler. */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // GlyphPressBlockEntity::automation receives the queried side, so each face can get its
        // own item view.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.GLYPH_PRESS.get(),
                GlyphPressBlockEntity::automation);
        // The Source handler ignores the side: every face, and a null-side query, gets
        // press.source().
        event.registerBlockEntity(CapabilityRegistry.SOURCE_CAPABILITY, ModBlockEntities.GLYPH_PRESS.get(),
                (press, side) -> press.source());
    }

    private static void onConfigLoading(ModConfigEvent.Loading event) {
        accepted(event.getConfig());
    }

    private static void onConfigReloading(ModConfigEvent.Reloading event) {
        accepted(event.getConfig());
        // Only a reload tells the settings service; the first load of the server file goes through
        // accepted alone.
        if (event.getConfig().getSpec() == AnsConfig.SPEC) {
            AnsSettingsService.onFileReloaded();
        }
    }

    /**
     * AnsConfig.onConfigLoaded is handed every config, client and server alike, so it has to tell
     * the specs apart itself.
     */
    private static void accepted(ModConfig config) {
        AnsConfig.onConfigLoaded(config);
        // The live mana mode follows the file: at load, and when it is edited by hand.
        if (config.getSpec() == AnsConfig.SPEC) {
            BridgeManager.refreshMode();
        }
        if (config.getSpec() == AnsClientConfig.SPEC) {
            AnsClientConfig.onConfigAccepted();
        }
    }
}
