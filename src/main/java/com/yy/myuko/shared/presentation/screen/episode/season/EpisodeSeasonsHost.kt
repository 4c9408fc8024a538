/*
 * Pairs the season tabs with a selection callback for a host screen. None is an empty, invisible
 * default, and visibility needs at least two tabs.
 */
package com.yy.myuko.shared.presentation.screen.episode.season

import androidx.compose.runtime.Immutable

/**
 * 宿主传入的多季信息：季 tab 列表与切季回调。
 */
@Immutable
internal class EpisodeSeasonsHost(
    val tabs: List<SeasonTabUiModel>,
    val onSelectSeason: (videoId: String) -> Unit,
) {
    val isVisible: Boolean get() = tabs.size >= 2

    companion object {
        val None = EpisodeSeasonsHost(tabs = emptyList(), onSelectSeason = {})
    }
}
