package com.yy.myuko.shared.presentation.screen.welfare.hub

/** One-off effects of the welfare hub: a toast, or the message of a successful claim. */
sealed interface WelfareHubEffect {
    data class ShowMessage(val message: String) : WelfareHubEffect

    data class ClaimSuccess(val message: String) : WelfareHubEffect
}
