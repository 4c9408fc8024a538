/*
 * Turns a page name plus string arguments into a route, and navigates to routes with the launch
 * options each route kind needs. appPageRouter maps names to routes and returns null for unknown
 * names. navigateToAppPageRoute dispatches by type. Main tabs reset the main stack, and the skin
 * store opens single top. Any other route opens single top unless an entry of the same class but
 * with different arguments is on top, and then a new entry is pushed.
 */
package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.core.ui.navigation.NavigatorEngine

/**
 * For "films", a missing categoryId becomes an empty string rather than null.
 */
fun appPageRouter(page: String, args: Map<String, String>): NavRouter? =
  when (page) {
    "home" -> MainRouter.Home
    "new_film" -> MainRouter.NewFilm
    "task" -> MainRouter.Task
    "welfare_hub" -> WelfareHubRouter
    "likes" -> LikeListRouter
    "messages" -> MsgRouter
    "profile_edit" -> ProfileEditRouter
    "theme" -> SettingThemeRouter
    "cache_list" -> CacheListRouter
    "about" -> AboutUsRouter
    "feedback" -> FeedbackRouter()
    "subscriptions" -> SubscriptionRouter
    "favorites" -> FavoriteListRouter
    "feedback_list" -> FeedbackListRouter
    "gold_coins" -> GoldCoinDetailRouter
    "card_redeem" -> CardRedeemRouter
    "device_manage" -> DeviceManageRouter
    "history" -> HistoryRouter
    "interactions" -> InteractionRouter
    "invite" -> InviteRouter
    "my_comments" -> MyCommentsRouter
    "notifications" -> NotificationRouter
    "platform_notices" -> PlatformNoticeListRouter
    "search" -> SearchRouter()
    "skin_store" -> SkinStoreRouter()
    "films" -> FilmsRouter(args["categoryId"] ?: "")
    else -> null
  }

/**
 * True only when the top entry has the route's class and the last such entry is not equal to
 * route, so equal arguments give false; a failing lookup also counts as false.
 */
fun isSameKindWithOtherArgsOnTop(engine: NavigatorEngine, route: NavRouter): Boolean {
  val type = route::class
  if (!engine.isTopRoute(type)) return false
  val last = runCatching { engine.findLastRoute(type) }.getOrNull() ?: return false
  return last != route
}

fun navigateExternalSingleTop(navigator: MyukoNavigator, route: NavRouter) {
  // Single top is turned off when the top entry has the same class but other arguments, so a
  // separate entry is pushed instead of reusing it.
  val singleTop = !isSameKindWithOtherArgsOnTop(navigator.engine, route)
  navigator.navigate(route) { launchSingleTop = singleTop }
}

fun navigateToAppPageRoute(navigator: MyukoNavigator, route: NavRouter) {
  when (route) {
    is MainRouter -> navigateToMainPage(navigator, route)
    is SkinStoreRouter ->
      navigator.navigateToSkinStore(route)
    else -> navigateExternalSingleTop(navigator, route)
  }
}

/**
 * A main tab opens on the main stack: everything above and including the current main page is
 * popped, so the main screen starts again on the page the route names.
 */
fun navigateToMainPage(navigator: MyukoNavigator, route: MainRouter) {
  navigator.navigate(route) {
    popUpTo(MainRouter::class) { inclusive = true }
    launchSingleTop = true
  }
}
