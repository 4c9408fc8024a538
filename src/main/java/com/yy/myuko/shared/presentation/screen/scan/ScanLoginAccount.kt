/*
 * Pairs an account's nickname with its avatar URL for display.
 */
package com.yy.myuko.shared.presentation.screen.scan

data class ScanLoginAccount(
    val nickname: String,
    val avatarUrl: String,
)
