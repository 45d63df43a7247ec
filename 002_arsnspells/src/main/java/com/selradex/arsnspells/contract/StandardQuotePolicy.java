/*
 * Prices a cast from its table cost, the rules snapshot, the carrier's billing kind, and the two
 * pools' maxima for one transaction. quote first returns an empty quote for a free consumable
 * scroll. It then applies the cross multiplier to non-native carriers and passes non-mana
 * resources straight through. Finally the mode picks which pool or pools pay. rate converts a cost
 * from its own pool into the other pool, either through the pools' maxima or through the flat
 * rates. leg rounds each amount, and quoteOf drops legs that are zero.
 */
package com.selradex.arsnspells.contract;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard price of a cast. A carrier that its native mod does not bill alone (a book or scroll
 * carrying the other mod's spell, or an imported glyph) pays the cross-cast premium; the mana
 * unification mode then decides which pool pays, and a leg paid from the other pool is converted
 * into that pool's unit. Every leg is rounded half up on its own, and a leg of zero is left out.
 */
public final class StandardQuotePolicy implements QuotePolicy {
    public static final StandardQuotePolicy INSTANCE = new StandardQuotePolicy();

    private StandardQuotePolicy() {
    }

    @Override
    public CostQuote quote(ResourceAmount preModifierTableCost, CostRules rules, CarrierPolicy carrierPolicy,
                           double arsTransactionMax, double ironsTransactionMax) {
        // A scroll that is used up by its cast is its own price when scrolls are free.
        if (carrierPolicy == CarrierPolicy.CONSUMABLE_SCROLL_SEMANTICS && rules.freeScrolls()) {
            // The quote is empty rather than holding a zero leg, so total gives 0 in every unit.
            return new CostQuote(List.of());
        }
        // Every carrier kind other than NATIVE_ONLY counts as cross, including a consumable scroll
        // when scrolls are not free. With a multiplier of 1.5, a table cost of 20 becomes 30.
        boolean cross = carrierPolicy != CarrierPolicy.NATIVE_ONLY;
        double amount = preModifierTableCost.amount() * (cross ? rules.crossMultiplier() : 1.0D);
        ResourceUnit own = preModifierTableCost.unit();
        // Only the two mana pools are joined; any other resource is paid as it is.
        if (own != ResourceUnit.ARS_MANA && own != ResourceUnit.IRONS_MANA) {
            return quoteOf(leg(own, amount));
        }
        // Both own and other are mana units here, because any other resource has already been
        // returned above.
        ResourceUnit other = own == ResourceUnit.ARS_MANA ? ResourceUnit.IRONS_MANA : ResourceUnit.ARS_MANA;
        // The rate is worked out once, in the direction from own to other. SEPARATE and payer both
        // apply it in that direction.
        double rate = rate(own, rules, arsTransactionMax, ironsTransactionMax);
        // Worked example for SEPARATE: a cross Ars cost of 20 with shares of 0.5 and 0.5 and a
        // rate of 2 gives an Ars leg of 10 and an Iron's leg of 20.
        return switch (rules.mode()) {
            // Disabled pools charge the cost in its own unit with no conversion. The cross
            // multiplier has already been applied.
            case DISABLED -> quoteOf(leg(own, amount));
            // Separate pools: a native cost stays whole in its own pool, while a cross cost is split
            // by the dual-cost shares and the other pool's share is converted.
            case SEPARATE -> cross
                    ? quoteOf(leg(own, amount * share(own, rules)), leg(other, amount * share(other, rules) * rate))
                    : quoteOf(leg(own, amount));
            // Ars primary example: an Iron's cost of 20 at a rate of 2 becomes one Ars leg of 40.
            // An Ars cost is charged as it is.
            case ARS_PRIMARY -> payer(ResourceUnit.ARS_MANA, own, amount, rate);
            // Hybrid pays from one pool, as Iron's primary does.
            case ISS_PRIMARY, HYBRID -> payer(ResourceUnit.IRONS_MANA, own, amount, rate);
        };
    }

    /** What one unit of {@code from} is worth in the other pool. */
    static double rate(ResourceUnit from, CostRules rules, double arsMax, double ironsMax) {
        // Worked example: with an Ars maximum of 200 and an Iron's maximum of 100, one Ars point
        // is worth 0.5 Iron's points. One Iron's point is worth 2 Ars points. A cost is therefore
        // the same fraction of each maximum.
        boolean fromArs = from == ResourceUnit.ARS_MANA;
        // Equal percent: a cost is the same share of each pool's maximum. Without two usable
        // maxima the flat rate stands.
        if (rules.conversion() == ConversionKind.EQUAL_PERCENT
                && arsMax > 0.0D && ironsMax > 0.0D && Double.isFinite(arsMax + ironsMax)) {
            return fromArs ? ironsMax / arsMax : arsMax / ironsMax;
        }
        // The flat rates apply under flat conversion, and also when either maximum is 0, negative
        // or NaN, or when the two sum to infinity.
        return fromArs ? rules.arsToIrons() : rules.ironsToArs();
    }

    private static double share(ResourceUnit unit, CostRules rules) {
        // This is called only with the two mana units. Anything that is not Ars mana gets the
        // Iron's share.
        return unit == ResourceUnit.ARS_MANA ? rules.arsShare() : rules.ironsShare();
    }

    /** The whole cost paid from {@code payer}, converted when it comes from the other pool. */
    private static CostQuote payer(ResourceUnit payer, ResourceUnit own, double amount, double rate) {
        // The cost is converted only when the paying pool differs from its own unit. The rate
        // already runs from own to the other pool, which in that case is the payer.
        return quoteOf(leg(payer, own == payer ? amount : amount * rate));
    }

    /**
     * Each leg is rounded on its own, so two split legs of 7.5 each charge 16 in total rather than
     * 15.
     */
    private static ResourceAmount leg(ResourceUnit unit, double amount) {
        // Half up: 7.5 is charged as 8.
        return new ResourceAmount(unit, Math.round(amount));
    }

    private static CostQuote quoteOf(ResourceAmount... legs) {
        List<ResourceAmount> owed = new ArrayList<>();
        for (ResourceAmount leg : legs) {
            // A quote whose legs all round to zero ends up empty, the same as a free scroll's
            // quote.
            if (!leg.isZero()) owed.add(leg);
        }
        return new CostQuote(owed);
    }
}
