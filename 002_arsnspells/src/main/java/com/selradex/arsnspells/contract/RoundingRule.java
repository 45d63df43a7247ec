package com.selradex.arsnspells.contract;

/** How a fractional cost is turned into a whole number. */
public enum RoundingRule {

    /** {@code floor(value + 0.5)}. */
    HALF_UP {
        @Override
        public long apply(double preNativeRounding) {
            // 2.5 gives 3, 2.49 gives 2, and -2.5 gives -2. Values beyond long range saturate in
            // the cast.
            return (long) Math.floor(preNativeRounding + 0.5D);
        }
    },

    /** Rounds down, so the result never exceeds the input. */
    FLOOR {
        @Override
        public long apply(double preNativeRounding) {
            // 2.99 gives 2 and -2.01 gives -3.
            return (long) Math.floor(preNativeRounding);
        }
    };

    public abstract long apply(double preNativeRounding);
}
