package com.yy.myuko.shared.presentation.screen.episode.danmaku.airdrop

import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction

/**
 * 弹幕 [text] 中第一个落在片长 [durationMs] 之内的空降点，转为跳转动作；
 * 片长未知（≤0）或没有可用位置时为 null。
 */
internal fun danmakuAirdropSeekOrNull(text: String, durationMs: Long): EpisodeAction.SeekTo? =
    DanmakuAirdropParser.parse(text, durationMs)?.let { EpisodeAction.SeekTo(positionMs = it.positionMs) }
