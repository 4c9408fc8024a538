/*
 * One subtitle entry: text shown from startMs to endMs.
 */
package com.garlenex.player.subtitle

data class SubtitleCue(val startMs: Long, val endMs: Long, val text: String)
