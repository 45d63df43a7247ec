package com.selradex.arsnspells.contract;

public enum InscriptionSourceKind {
    /** Reusable: the spell is copied. */
    REUSABLE_BOOK,
    /** Reusable, focus variant. */
    REUSABLE_FOCUS,
    /** Consumable: the spell is moved out. */
    CONSUMABLE_SCROLL,
    /** Imprint medium. */
    BLANK_PARCHMENT,
    /** Already inscribed; never a valid target. */
    FILLED_SCROLL;

    /**
     * Only books and focuses count. Parchment and scrolls are not reusable, so the planner
     * consumes one of them.
     */
    public boolean isReusable() {
        return this == REUSABLE_BOOK || this == REUSABLE_FOCUS;
    }
}
