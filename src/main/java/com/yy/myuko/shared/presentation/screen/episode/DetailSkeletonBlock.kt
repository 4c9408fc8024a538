/*
 * Skeleton blocks of the detail page; the entries hold no data or logic.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 详情骨架屏的各块，按自上而下的顺序。 */
enum class DetailSkeletonBlock {
    TabRow,
    TitleRow,
    ActionRow,
    SelectorTitle,
    EpisodeRow,
    RecommendTitle,
    RecommendGrid,
}
