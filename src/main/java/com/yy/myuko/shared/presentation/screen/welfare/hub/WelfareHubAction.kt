package com.yy.myuko.shared.presentation.screen.welfare.hub

import com.yy.myuko.shared.domain.welfare.model.WelfareActivity

sealed interface WelfareHubAction {
    data object Load : WelfareHubAction

    /** A tap on an activity card: claims it, or opens the code dialog for a promo-code activity. */
    data class ClickActivity(val activity: WelfareActivity) : WelfareHubAction

    data class ShowPromoCodeDialog(val activity: WelfareActivity) : WelfareHubAction

    data object DismissPromoCodeDialog : WelfareHubAction

    /**
     * Pairs the entered code with the id of its activity.
     */
    data class SubmitPromoCode(
        val activityId: String,
        val code: String
    ) : WelfareHubAction
}
