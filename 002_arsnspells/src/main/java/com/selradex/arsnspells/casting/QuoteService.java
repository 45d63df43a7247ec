/*
 * Builds the cost rules from the live bridge mode and the mod config, then prices a cast by
 * reading each mana bridge's per-transaction limit for the player. It passes both limits, the
 * rules and the carrier policy to StandardQuotePolicy. currentRules reads the config again on
 * every call, so a caller takes one snapshot and passes that same CostRules into quote; nothing is
 * cached here.
 */
package com.selradex.arsnspells.casting;

import com.selradex.arsnspells.bridge.BridgeManager;
import com.selradex.arsnspells.bridge.IManaBridge;
import com.selradex.arsnspells.config.AnsConfig;
import com.selradex.arsnspells.contract.CarrierPolicy;
import com.selradex.arsnspells.contract.ConversionKind;
import com.selradex.arsnspells.contract.CostQuote;
import com.selradex.arsnspells.contract.CostRules;
import com.selradex.arsnspells.contract.ResourceAmount;
import com.selradex.arsnspells.contract.ResourceUnit;
import com.selradex.arsnspells.contract.StandardQuotePolicy;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

/** The cost rules in force, and the price of a cast under them. */
public final class QuoteService {
    private QuoteService() {
    }

    /** A snapshot of the rules now: the live unification mode and the configured prices. */
    public static CostRules currentRules() {
        return new CostRules(
                BridgeManager.getCurrentMode(),
                ConversionKind.valueOf(AnsConfig.CONVERSION_POLICY.get().toUpperCase(Locale.ROOT)),
                AnsConfig.CONVERSION_RATE_ARS_TO_IRON.get(),
                AnsConfig.CONVERSION_RATE_IRON_TO_ARS.get(),
                AnsConfig.CROSS_CAST_COST_MULTIPLIER.get(),
                AnsConfig.DUAL_COST_ARS_PERCENTAGE.get(),
                AnsConfig.DUAL_COST_ISS_PERCENTAGE.get(),
                "free".equals(AnsConfig.SCROLL_COST_MODE.get()));
    }

    /** The price of a cast whose own cost is {@code cost} in {@code unit}, on a carrier billed as {@code carrier} says. */
    public static CostQuote quote(ServerPlayer player, ResourceUnit unit, int cost, CostRules rules,
                                  CarrierPolicy carrier) {
        double arsMax = BridgeManager.getNativeArsBridge().transactionMax(player);
        IManaBridge irons = BridgeManager.getNativeIronsBridge();
        // Without an Iron's bridge the Ars limit stands for both, as for imported glyphs.
        double ironsMax = irons == null ? arsMax : irons.transactionMax(player);
        return StandardQuotePolicy.INSTANCE.quote(
                new ResourceAmount(unit, Math.max(0, cost)), rules, carrier, arsMax, ironsMax);
    }
}
