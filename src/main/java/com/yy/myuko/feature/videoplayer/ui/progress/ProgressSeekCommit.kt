package com.yy.myuko.feature.videoplayer.ui.progress

/**
 * A seek the progress bar committed on release: the target [positionMillis], and [settle] to call
 * once the player has taken (or dropped) it, so the bar stops showing the pending target.
 */
class ProgressSeekCommit(
    val positionMillis: Long,
    private val onSettled: (ProgressSeekCommit) -> Unit = {},
) {
    fun settle() = onSettled(this)
}
