/*
 * Null-tolerant equality: true when both are null, or when either one equals the other.
 */
package com.cynorio.utils;

public class Objects {
    public static <T> boolean equals(T one, T two) {
        return (one != null && one.equals(two))
                || (two != null && two.equals(one))
                || (one == null && two == null);
    }
}
