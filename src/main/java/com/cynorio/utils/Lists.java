package com.cynorio.utils;

import java.util.List;

public class Lists {

    /**
     * True if both lists hold equal elements in the same order (two nulls are equal).
     */
    public static <T> boolean equalLists(List<T> one, List<T> two) {
        if (one == two) {
            return true;
        }
        if (one == null || two == null || one.size() != two.size()) {
            return false;
        }
        for (int i = 0; i < one.size(); i++) {
            if (!Objects.equals(one.get(i), two.get(i))) {
                return false;
            }
        }
        return true;
    }
}
