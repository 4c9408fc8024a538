/*
 * Actions the invite screen sends to its view model, and the one-off effects it receives back to
 * show as toasts or to copy to the clipboard.
 */
package com.yy.myuko.shared.presentation.screen.welfare.invite

sealed interface InviteAction {
    data object Load : InviteAction

    data class UpdateInviteCodeInput(val code: String) : InviteAction

    data object CopyInviteCode : InviteAction

    data object BindInviteCode : InviteAction
}

sealed interface InviteEffect {
    data class ShowMessage(val message: String) : InviteEffect

    data class CopyToClipboard(val code: String) : InviteEffect

    data class BindSuccess(val message: String) : InviteEffect
}
