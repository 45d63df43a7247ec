package com.selradex.arsnspells.contract;

/** What happens when payment for opening a carrier fails. */
public enum PaymentOpenFailurePolicy {
    /**
     * Three fixed choices; code switching over them needs a branch for each.
     */
    LEGACY_OPEN,
    REFUSE,
    NATIVE_FALLBACK
}
