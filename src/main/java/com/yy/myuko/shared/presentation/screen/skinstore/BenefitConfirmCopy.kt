/*
 * Holds confirm-dialog text: a title, body lines and the confirm-button label.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

internal data class BenefitConfirmCopy(
    val title: String,
    val lines: List<String>,
    val confirmText: String,
)
