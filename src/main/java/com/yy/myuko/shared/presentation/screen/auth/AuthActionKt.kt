/*
 * Derives send-code button state: only Ready states allow sending, and the label follows the
 * current state.
 */
@file:JvmName("AuthActionKt")

package com.yy.myuko.shared.presentation.screen.auth

val SendCodeUiState.canSend: Boolean
    get() = this is SendCodeUiState.Ready

val SendCodeUiState.buttonText: String
    get() = when (this) {
        is SendCodeUiState.Ready.Idle,
        is SendCodeUiState.Ready.EmailRegistered -> "发送验证码"
        is SendCodeUiState.Sending -> "发送中..."
        is SendCodeUiState.Cooldown -> "${remainingSeconds}s后重新发送"
        is SendCodeUiState.Ready.ReSend -> "重新发送"
    }
