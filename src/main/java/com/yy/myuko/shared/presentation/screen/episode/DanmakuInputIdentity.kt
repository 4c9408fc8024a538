/*
 * Value identity for danmaku input: two instances are equal only when video id, load epoch, screen
 * mode, selection, playback generation, playable key and account session all match.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.feature.videoplayer.player.PlayableKey
import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot

data class DanmakuInputIdentity(
    private val videoId: String,
    private val loadEpoch: Int,
    private val screenMode: ScreenMode,
    private val selection: EpisodeSelection,
    private val playbackGeneration: Long,
    private val playableKey: PlayableKey,
    private val accountSession: AccountSessionSnapshot,
)
