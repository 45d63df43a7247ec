/*
 * Under hybrid mana mode, cancels the pre-render of one of two HUD mana layers so only the bar
 * named by the client policy is drawn; other modes draw both. Also offers a pure check for hiding
 * a contextual bar.
 */
package com.selradex.arsnspells.client;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.config.ManaUnificationMode;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

@EventBusSubscriber(modid = "ars_n_spells", value = Dist.CLIENT)
public final class ManaBarVisibility {
    /** The HUD layers that draw Ars's and Iron's mana bars. */
    public static final ResourceLocation ARS_MANA_BAR = ResourceLocation.fromNamespaceAndPath("ars_nouveau", "mana_hud");
    public static final ResourceLocation IRONS_MANA_BAR =
            ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "mana_overlay");

    private ManaBarVisibility() {}

    public static boolean shouldHideContextualBar(boolean contextual, boolean holdingCastingItem, int syncedMana,
                                                  double maxMana) {
        // Example: contextual, not holding a casting item, 100 mana and max 100.9 gives true,
        // since the cast truncates max to 100. A NaN, infinite or negative max always gives false.
        return contextual && !holdingCastingItem && Double.isFinite(maxMana) && maxMana >= 0
                && syncedMana >= (int) maxMana;
    }

    /** Under hybrid one pool pays for both mods, so only the bar the server's policy names is drawn. */
    @SubscribeEvent
    public static void onRenderLayer(RenderGuiLayerEvent.Pre event) {
        if (BridgeManager.getCurrentMode() != ManaUnificationMode.HYBRID) {
            return;
        }
        // hybridShowsIrons true hides the Ars layer; false hides the Iron's layer.
        ResourceLocation hidden = ClientSettings.policy().hybridShowsIrons() ? ARS_MANA_BAR : IRONS_MANA_BAR;
        if (event.getName().equals(hidden)) {
            event.setCanceled(true);
        }
    }
}
