package com.yy.myuko.shared.domain.common

/**
 * Keeps only the length, so "abc" becomes "***(len=3)". Null gives the literal "null", not a
 * length.
 */
fun String?.redactedWithLength(): String {
    if (this == null) {
        return "null"
    }
    return "***(len=" + length + ")"
}
