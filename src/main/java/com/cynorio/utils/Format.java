/*
 * Formats numbers in English locale with zero, one or two decimals as needed, optionally followed
 * by a space and a suffix.
 */
package com.cynorio.utils;

import java.util.Locale;

public class Format {

    public static String formatDouble(double value, String suffix) {
        String format = formatDouble(value);
        return String.format(Locale.ENGLISH, "%s %s", format, suffix);
    }

    public static String formatDouble(double value) {
        String format;

        // For example, 3.0 gives "3", 2.5 gives "2.5" because 25.0 is whole, and 1.234 gives
        // "1.23".
        if (value == (int)value) {
            format = "%.0f";
        } else if ((10 * value) == (int) (10 * value)) {
            format = "%.1f";
        } else {
            format = "%.2f";
        }

        return String.format(Locale.ENGLISH, format, value);
    }
}
