package com.selradex.arsnspells.contract;

/** Computes what a carrier will cost. */
public interface QuotePolicy {

    /**
     * Apply the cost rules to a pre-modifier table cost, under the carrier's policy, given the
     * largest amount one transaction may take from each pool.
     */
    CostQuote quote(ResourceAmount preModifierTableCost, CostRules rules, CarrierPolicy carrierPolicy,
                    double arsTransactionMax, double ironsTransactionMax);
}
