package com.selradex.arsnspells.contract;

/** Player-free facts about one inscription candidate. */
public interface InscriptionView {

    InscriptionSourceKind sourceKind();

    InscriptionSourceKind targetKind();

    /** Whether the target carries no native spell, independent of its kind. */
    boolean targetIsNativelyEmpty();

    /**
     * A count below 1 makes the planner refuse with "insufficient stack".
     */
    int sourceStackCount();
}
