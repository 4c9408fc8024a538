package com.yy.myuko.shared.presentation.screen.episode.player

import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import org.openani.mediamp.MediampPlayer

/**
 * Seeks by [deltaMs] from the current position through the view model: the target is clamped to
 * the media length (when known) and dispatched as [EpisodeAction.SeekTo].
 */
internal fun MediampPlayer.seekByViaAction(deltaMs: Long, onAction: (EpisodeAction) -> Unit) {
    val durationMs = mediaProperties.value?.durationMillis ?: 0L
    val target = (getCurrentPositionMillis() + deltaMs).coerceAtLeast(0L)
    onAction(EpisodeAction.SeekTo(if (durationMs > 0L) target.coerceAtMost(durationMs) else target))
}
