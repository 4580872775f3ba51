package com.sf.flat.support.utils;

public class StringHelper {

    /**
     * True for null or blank text.
     */
    public static boolean isEmptyContent(String s) {
        return s == null || s.trim().isEmpty();
    }
}
