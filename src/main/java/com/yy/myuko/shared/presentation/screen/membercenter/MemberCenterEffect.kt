package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.presentation.widget.staleBarRefreshFailedTip
import kotlinx.coroutines.flow.FlowCollector

/** One-off effects of the member centre. */
sealed interface MemberCenterEffect {
    data class ShowMessage(val message: String) : MemberCenterEffect

    /** A refresh from the stale-data bar brought fresh account data. */
    data object MemberCenterStaleRefreshSucceeded : MemberCenterEffect

    /** A refresh from the stale-data bar left the account data stale. */
    data object MemberCenterStaleRefreshFailed : MemberCenterEffect
}

/** Shows the member centre's messages as toasts; a successful stale refresh shows nothing. */
internal class ToasterSideEffectCollector(private val toaster: Toaster) : FlowCollector<MemberCenterEffect> {
    override suspend fun emit(value: MemberCenterEffect) {
        when (value) {
            is MemberCenterEffect.ShowMessage -> toaster.show(value.message)
            MemberCenterEffect.MemberCenterStaleRefreshFailed -> toaster.show(staleBarRefreshFailedTip())
            MemberCenterEffect.MemberCenterStaleRefreshSucceeded -> Unit
        }
    }
}
