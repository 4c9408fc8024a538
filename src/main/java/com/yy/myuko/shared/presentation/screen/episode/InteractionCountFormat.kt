package com.yy.myuko.shared.presentation.screen.episode

/**
 * Like, reply and rating counts: below 10000 as they are, from 10000 in 万 with one decimal cut
 * (not rounded) and a trailing ".0" dropped, e.g. 12345 gives "1.2万" and 99999 "9.9万".
 */
fun formatInteractionCount(count: Long): String {
    if (count < 10_000L) return count.coerceAtLeast(0L).toString()
    val tenths = count / 1_000L
    return if (tenths % 10L == 0L) "${tenths / 10L}万" else "${tenths / 10L}.${tenths % 10L}万"
}

fun formatInteractionCount(count: Int): String = formatInteractionCount(count.toLong())

@JvmName("formatInteractionCountOf")
fun Long.formatInteractionCount(): String = formatInteractionCount(this)

@JvmName("formatInteractionCountOf")
fun Int.formatInteractionCount(): String = formatInteractionCount(this.toLong())
