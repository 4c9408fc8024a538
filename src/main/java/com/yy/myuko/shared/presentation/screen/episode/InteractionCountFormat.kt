/*
 * Lets Long and Int counts call the formatter as extensions.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** Extension forms of [formatInteractionCount] (InteractionCountFormatter.kt). */
@JvmName("formatInteractionCountOf")
fun Long.formatInteractionCount(): String = formatInteractionCount(this)

/**
 * Widens to Long, so both receivers give the same text.
 */
@JvmName("formatInteractionCountOf")
fun Int.formatInteractionCount(): String = formatInteractionCount(this.toLong())
