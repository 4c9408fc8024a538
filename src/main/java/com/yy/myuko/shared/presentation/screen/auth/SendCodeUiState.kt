/*
 * Models the send-code control: Sending while a request runs, Cooldown while a resend waits, and
 * Ready for the outcomes after that.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Stable

@Stable
sealed interface SendCodeUiState {
    data object Sending : SendCodeUiState
    data class Cooldown(val remainingSeconds: Int) : SendCodeUiState

    sealed interface Ready : SendCodeUiState {
        data class EmailRegistered(val message: String) : Ready
        data object ReSend : Ready
        data object Idle : Ready
    }
}
