/*
 * Lists the three tabs below the player, in the order Detail, Comments, Reviews.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 播放页下方的标签页：详情、评论、评价。 */
enum class EpisodeTab {
    Detail,
    Comments,
    Reviews,
}
