/*
 * Abbreviates counts to thousands or millions using truncating integer division.
 */
package com.alvetix.dukiplayer.util;

import java.math.BigInteger;

public abstract class NumberFormatter {
    private static final BigInteger THOUSAND = new BigInteger("1000");
    private static final BigInteger MILLION = new BigInteger("1000000");

    /**
     * (number/1000)K
     * (number/1000000)M
     */
    public static String formatCount(final BigInteger number) {
        // E.g. 999 gives '999', 1500 gives '1K', 2500000 gives '2M'; null gives '0'.
        return number == null ? "0" : number.compareTo(THOUSAND) == -1 ? number + "" : number.compareTo(MILLION) == -1
                ? number.divide(THOUSAND) + "K" : number.divide(MILLION) + "M";
    }
}
