/*
 * Bundles the make-up dialog's strings, with the description split into prefix and highlight
 * parts.
 */
package com.yy.myuko.shared.presentation.screen.welfare.component

data class SignInMakeupDialogTexts(
    val title: String,
    val descriptionPrefix: String,
    val descriptionHighlight: String,
    val buttonText: String,
)
