/*
 * Converts a Float to a whole-cent string through its decimal text, rounding half up: 19.99 gives
 * "1999"; null, NaN or infinity gives "0".
 */
package com.melleto.poslinklib.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class PaxAmount {
    private PaxAmount() {
    }

    public static String toCents(Float amount) {
        if (amount == null || amount.isNaN() || amount.isInfinite()) {
            return "0";
        }
        return new BigDecimal(Float.toString(amount)).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }
}
