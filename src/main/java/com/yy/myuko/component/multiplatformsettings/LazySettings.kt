package com.yy.myuko.component.multiplatformsettings

/**
 * 预热名单的纯文本编解码：SP 名以换行分隔。
 */
internal fun formatPrewarmNames(names: List<String>): String =
    names.sanitizePrewarmNames().joinToString("\n")

/**
 * Null text gives an empty list.
 */
internal fun parsePrewarmNames(text: String?): List<String> =
    (text?.lines() ?: emptyList()).sanitizePrewarmNames()

/**
 * Trims names, drops blanks and any containing a path separator, removes duplicates keeping first
 * order, and keeps at most 32.
 */
private fun List<String>.sanitizePrewarmNames(): List<String> =
    asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() && '/' !in it && '\\' !in it }
        .distinct()
        .take(32)
        .toList()
