/*
 * Lets the episode picker switch between its two layouts.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

/** 选集的排列方式：列表或宫格。 */
enum class EpisodeDisplayMode {
    List,
    Grid,
}
