package com.selradex.arsnspells.contract;

/** How a spell carrier is treated when it is cast. */
public enum CarrierPolicy {
    /** A book or focus, which stays after casting. */
    REUSABLE_BOOK_SEMANTICS,

    /** A scroll, which is used up by casting. */
    CONSUMABLE_SCROLL_SEMANTICS,

    /** A carrier that is billed only by its native mod. */
    NATIVE_ONLY
}
