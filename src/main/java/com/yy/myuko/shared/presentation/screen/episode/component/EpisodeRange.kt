/*
 * Holds an episode span with its display label, and a remembered sort direction.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/** 分集分段：按列表位置从 1 计的首尾，标签形如 `1–50`。 */
data class EpisodeRange(val start: Int, val end: Int) {
    val label: String get() = "$start–$end"
}

/** 记住上一次的排序方向，用于在组合中发现方向变化。 */
internal class EpisodeSortMemo(var isDesc: Boolean)
