/*
 * Pairs a player code with its display title for one play-source panel entry.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel

data class VerticalPlaySourcePanelItem(
    val playerCode: String,
    val title: String,
)
