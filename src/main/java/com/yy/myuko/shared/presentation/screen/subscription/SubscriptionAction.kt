/*
 * Actions the subscription screen sends to its view model, and the one-shot message it sends back
 * for a toast.
 */
package com.yy.myuko.shared.presentation.screen.subscription

/** 订阅页动作：滚动到底加载下一页、重试、回到前台检查首页。 */
sealed interface SubscriptionAction {
    data object LoadMore : SubscriptionAction

    data object Retry : SubscriptionAction

    data object Foreground : SubscriptionAction
}

sealed interface SubscriptionEffect {
    data class ShowMessage(val message: String) : SubscriptionEffect
}
