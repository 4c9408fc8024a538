/*
 * Bundles five display strings: a title, a headline, confirm and cancel labels, and an account
 * row.
 */
package com.yy.myuko.shared.presentation.screen.scan

data class ScanConfirmTexts(
    val title: String,
    val headline: String,
    val confirm: String,
    val cancel: String,
    val accountRow: String,
)
