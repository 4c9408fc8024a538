package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

import androidx.compose.runtime.internal.StabilityInferred

import com.yy.myuko.shared.presentation.report.AccountSessionSnapshot

/**
 * qualities 预取 key：videoId + playerCode + episodeName + episodeNum + accountSession。
 *
 * accountSession 入 key：账号会话不同时同集也不复用预取结果。
 */
@StabilityInferred(parameters = 1)
public data class QualitiesPrefetchKey(
    val videoId: String,
    val playerCode: String,
    val episodeName: String,
    val episodeNum: Int,
    val accountSession: AccountSessionSnapshot,
)
