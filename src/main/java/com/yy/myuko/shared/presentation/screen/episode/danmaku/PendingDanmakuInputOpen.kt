/*
 * Pairs a danmaku input request token with the callback that opens input.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku

import com.yy.myuko.shared.presentation.screen.episode.DanmakuInputRequestToken

internal data class PendingDanmakuInputOpen(
    val token: DanmakuInputRequestToken,
    val openInput: () -> Unit,
)
