/*
 * Pairs the diagnostic extra map with the rendered startup summary text.
 */
package com.yy.myuko.shared.domain.playback.usecase

data class PlaybackStartupDescription(val extra: Map<String, String>, val summary: String)
