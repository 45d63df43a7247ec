/*
 * Bundles what StandardQuotePolicy reads when pricing a cast: the mana mode, conversion kind, flat
 * rates, cross multiplier, split shares and the free-scroll flag. All legs of one quote are
 * therefore priced under one consistent set of rules.
 */
package com.selradex.arsnspells.contract;

import com.selradex.arsnspells.config.ManaUnificationMode;

/**
 * The cost rules in force when a cast was admitted. A snapshot: a setting changed later does not
 * move the price of a cast quoted under these rules.
 *
 * @param arsToIrons  Iron's mana per point of Ars mana, under the flat conversion
 * @param ironsToArs  Ars mana per point of Iron's mana, under the flat conversion
 * @param arsShare    the share of a split cross-cast cost the Ars pool pays (0 to 1)
 * @param ironsShare  the share of a split cross-cast cost the Iron's pool pays (0 to 1)
 * @param freeScrolls whether a scroll that is used up by its cast costs no mana
 */
public record CostRules(ManaUnificationMode mode, ConversionKind conversion, double arsToIrons, double ironsToArs,
                        double crossMultiplier, double arsShare, double ironsShare, boolean freeScrolls) {

    /**
     * Gives the mode's config-file spelling, for example iss_primary for ISS_PRIMARY.
     */
    public String modeName() {
        return mode.getConfigName();
    }
}
