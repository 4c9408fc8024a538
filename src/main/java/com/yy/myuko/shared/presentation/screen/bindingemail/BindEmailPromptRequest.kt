/*
 * Pairs a prompt source and a session snapshot with a success callback.
 */
package com.yy.myuko.shared.presentation.screen.bindingemail

data class BindEmailPromptRequest(
    private val source: BindEmailPromptSource,
    val session: BindEmailSessionSnapshot,
    val onSuccess: () -> Unit,
)
