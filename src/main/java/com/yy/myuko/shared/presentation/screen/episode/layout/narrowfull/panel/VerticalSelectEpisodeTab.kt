/*
 * Names the two tabs of the portrait select-episode panel; their order sets the label order.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

/** 竖屏选集面板的标签：简介、选集。 */
enum class VerticalSelectEpisodeTab {
    Intro,
    Episodes,
}
