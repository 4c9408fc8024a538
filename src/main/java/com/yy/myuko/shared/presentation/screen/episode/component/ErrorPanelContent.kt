/*
 * Holds an error panel's message and its optional primary, secondary and footer buttons.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

data class ErrorPanelContent(
    val message: String,
    val primary: OverlayButton?,
    val secondary: OverlayButton?,
    val footerLink: OverlayButton?,
    val essentialIsSecondary: Boolean = false,
)
