package com.yy.myuko.shared.presentation.screen.membercenter

/**
 * Sealed, so implementations stay in this package and module, letting `when` be exhaustive.
 */
sealed interface MemberCenterAction {
    /**
     * Request to show the exchange sheet; [preferredLevelId] may be `null`.
     */
    data class ShowExchangeSheet(val preferredLevelId: String?)
}
