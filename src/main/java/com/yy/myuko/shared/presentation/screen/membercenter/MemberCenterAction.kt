package com.yy.myuko.shared.presentation.screen.membercenter

/**
 * Sealed, so implementations stay in this package and module, letting `when` be exhaustive.
 */
sealed interface MemberCenterAction {
    /** Loads the member centre (a logged-out session does not load). */
    data object Load : MemberCenterAction

    /** The stale-data bar was tapped, or the page came back while data was stale. */
    data object RefreshFromStaleBar : MemberCenterAction

    /**
     * Request to show the exchange sheet; [preferredLevelId] may be `null`.
     */
    data class ShowExchangeSheet(val preferredLevelId: String?) : MemberCenterAction

    data object DismissExchangeSheet : MemberCenterAction
}
