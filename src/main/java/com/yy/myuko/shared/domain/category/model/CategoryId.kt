/*
 * Validates category ids as trimmed, strictly positive whole numbers.
 */
package com.yy.myuko.shared.domain.category.model

fun String.toPositiveCategoryIdOrNull(): String? {
    val normalized = trim()
    // " 42 " yields "42"; "0", "-3", "4a", or a value past Long.MAX_VALUE yields null.
    return normalized.takeIf { it.toLongOrNull()?.let { value -> value > 0 } == true }
}
