package com.yy.myuko.shared.presentation.screen.welfare.hub

interface WelfareHubAction {
    /**
     * Pairs the entered code with the id of its activity.
     */
    data class SubmitPromoCode(
        val activityId: String,
        val code: String
    )
}
