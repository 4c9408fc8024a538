/*
 * Defines the closed set of intents the welfare screen can dispatch: loading, task completion,
 * sign-in with makeup and double-reward ads, exchange sheets, navigation, and visibility changes.
 * Because the interface is sealed, a `when` over it can be exhaustive, so a new case has to be
 * handled everywhere it is matched.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import com.yy.myuko.shared.domain.welfare.model.WelfareTask

sealed interface WelfareAction {
    data object Load : WelfareAction
    data object Refresh : WelfareAction
    /**
     * The nonce defaults to null, so callers without one can omit it.
     */
    data class CompleteTask(
        val task: WelfareTask,
        val nonce: String? = null,
    ) : WelfareAction
    data object WatchSignInMakeupAd : WelfareAction
    data object WatchSignInDoubleAd : WelfareAction
    data object ShowSignInDoubleDialogFromTaskRow : WelfareAction
    data object ShowSignInDoubleDialog : WelfareAction
    data object DismissSignInDoubleDialog : WelfareAction
    data object DismissSignInMakeupDialog : WelfareAction
    data object SignIn : WelfareAction
    data object SignInFromPage : WelfareAction
    data object ShowSignInDialog : WelfareAction
    data object DismissSignInDialog : WelfareAction
    data object ShowSignInResult : WelfareAction
    data object DismissSignInResult : WelfareAction
    data class SelectSignInCell(val day: Int) : WelfareAction
    data class SelectSignInCellFromPage(val day: Int) : WelfareAction
    data object RetryLoadSignIn : WelfareAction
    /**
     * The level id defaults to null, so the sheet can be opened without naming one.
     */
    data class ShowExchangeSheet(val preferredLevelId: String? = null) : WelfareAction
    data object DismissExchangeSheet : WelfareAction
    data object RefreshAfterExchange : WelfareAction
    data object OpenMall : WelfareAction
    data object NavigateToHome : WelfareAction
    data object NavigateToRegister : WelfareAction
    data object NavigateToGoldCoinDetail : WelfareAction
    /**
     * Both directions share one action, carried by the boolean flag.
     */
    data class ChangeScreenActive(val active: Boolean) : WelfareAction
    data class ChangeAppForeground(val foreground: Boolean) : WelfareAction
    data class ReportShare(val platform: String) : WelfareAction
}
