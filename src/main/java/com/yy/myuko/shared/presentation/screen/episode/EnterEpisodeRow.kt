package com.yy.myuko.shared.presentation.screen.episode

/**
 * 入场占位的集数行：按集数排序后的各集标签、选中的下标，以及最新一集的集数（至少为 1）。
 */
data class EnterEpisodeRow(
    val labels: List<String>,
    val selectedIndex: Int,
    val latestEpisodeNum: Int,
)
