package com.yy.myuko.shared.domain.common;

public final class LogRedactionKt {
    /**
     * Keeps only the length, so "abc" becomes "***(len=3)". Null gives the literal "null", not a
     * length.
     */
    public static final String redactedWithLength(String str) {
        if (str == null) {
            return "null";
        }
        return "***(len=" + str.length() + ")";
    }
}
