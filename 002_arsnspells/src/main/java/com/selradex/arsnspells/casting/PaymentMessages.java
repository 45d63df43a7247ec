/*
 * Formats a double to at most one decimal, rounding half up, for messages and debug lines.
 */
package com.selradex.arsnspells.casting;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Formats amounts for payment messages and debug lines. */
public final class PaymentMessages {
    private PaymentMessages() {
    }

    /** One decimal at most, without a trailing zero: 15.0 reads "15" and 7.25 reads "7.3". */
    public static String amount(double value) {
        // BigDecimal.valueOf works from the double's decimal string, so 7.25 rounds to 7.3.
        // toPlainString avoids exponent form: 1200.0 becomes "1200", not "1.2E+3". NaN or an
        // infinite value throws NumberFormatException.
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
