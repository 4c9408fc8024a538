/*
 * Keeps EpisodeFoldCounts registration matched to composition, so counts are registered only while
 * this Composable is present.
 */
@file:JvmName("FoldMarkDecoratorKt")

package com.yy.myuko.shared.presentation.screen.episode.danmaku.fold

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import com.yy.myuko.feature.danmaku.ui.DanmakuRenderHost

/**
 * 把折叠总数登记进 [EpisodeFoldCounts]，随 Composable 生命周期注销。
 */
@Composable
fun RegisterEpisodeFoldCounts(
    host: DanmakuRenderHost,
    counts: Map<String, Int>,
) {
    // A new host or counts map disposes the old effect first, releasing the old pair before the
    // new one is registered.
    DisposableEffect(host, counts) {
        EpisodeFoldCounts.register(host, counts)
        onDispose { EpisodeFoldCounts.release(host, counts) }
    }
}
