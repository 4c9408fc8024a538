/*
 * Generates random lowercase hex strings and checks for hex digits in either case.
 */
package com.yy.myuko.feature.telemetry.context

import kotlin.random.Random

fun randomHex(byteCount: Int): String {
    return buildString(byteCount * 2) {
        // Masking turns a byte of -1 into ff rather than a negative number.
        ByteArray(byteCount).also { Random.nextBytes(it) }.forEach { value ->
            append((value.toInt() and 0xFF).toString(16).padStart(2, '0'))
        }
    }
}

fun isHexDigit(char: Char): Boolean =
    char in '0'..'9' || char in 'a'..'f' || char in 'A'..'F'
