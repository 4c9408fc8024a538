/*
 * Describes an overlay button: its label, click action and primary flag.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

data class OverlayButton(
    val text: String,
    val onClick: () -> Unit,
    val primary: Boolean,
)
