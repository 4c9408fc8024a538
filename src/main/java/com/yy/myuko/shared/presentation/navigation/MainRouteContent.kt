/*
 * Draws the main tabs destination. It decodes MainRouter from the back stack entry, applies the
 * route's optional compose effect, then calls MainScreen on that route, with callbacks that each
 * open a route through the navigator. mainEpisodePlayAction builds the card-to-detail callback: it
 * copies the card's preview fields into EpisodeRouter, so the detail can show them before it
 * loads, and ignores its third argument.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.main.MainScreen

/** The main tabs ([MainRouter]): each page's clicks open their routes through [navigator]. */
@Composable
fun MainRouteContent(entry: NavBackStackEntry, navigator: MyukoNavigator) {
    NavEntryBackInterceptor(entry)
    // The route is rebuilt from this entry's arguments, and its effect runs only when the route
    // implements RouteComposeEffect.
    val router = entry.toRoute<MainRouter>()
    (router as? RouteComposeEffect)?.ApplyEffect()
    // Remembered with navigator as the key, so the same callback instance survives recompositions
    // until the navigator changes. The inline lambdas below are created again on each composition.
    val toEpisodePlay = remember(navigator) { mainEpisodePlayAction(navigator) }
    // MainScreen takes the decoded route as its receiver. The login callback uses launchSingleTop,
    // so a repeated tap reuses a login entry already on top instead of stacking another.
    router.MainScreen(
        onSearchQuery = { navigator.navigate(SearchRouter()) },
        onCalendarOpen = { navigator.navigate(CalendarRouter) },
        onWelfareOpen = { navigator.navigate(WelfareRouter) },
        onMeLogin = { navigator.navigate(AuthRouter.Login) { launchSingleTop = true } },
        onMeSettings = { phone, email -> navigator.navigate(SettingRouter(phone, email)) },
        onMeHistory = { navigator.navigate(HistoryRouter) },
        toEpisodePlay = toEpisodePlay,
        onTagSelected = { categoryId, tag -> navigator.navigate(FilmsRouter(categoryId, tag)) },
        onMeFavorites = { navigator.navigate(FavoriteListRouter) },
        onMeDownloads = { navigator.navigate(CacheListRouter) },
        onMeFeedback = { navigator.navigate(FeedbackListRouter) },
        onMeAbout = { navigator.navigate(AboutUsRouter) },
        // The Me page's own entries (MainScreenContent hands these to MePage by position).
        onMeProfileEdit = { navigator.navigate(ProfileEditRouter) },
        onMeMemberCenter = { navigator.navigate(MemberCenterRouter) },
        onSkinStore = { navigator.navigate(SkinStoreRouter()) },
        onWelfareHub = { navigator.navigate(WelfareHubRouter) },
        onMeCardRedeem = { navigator.navigate(CardRedeemRouter) },
        onMeMessages = { navigator.navigate(MsgRouter) },
        onMeBindEmail = { navigator.navigate(BindingEmailRouter) },
        onMeScan = { navigator.navigate(ScanRouter) },
        onMeDarkMode = { navigator.navigate(SettingThemeRouter) },
        onTaskGoldCoinDetail = { navigator.navigate(GoldCoinDetailRouter) },
    )
}

/** Opens a video's detail from a card, carrying the card's preview until the detail loads. */
internal fun mainEpisodePlayAction(navigator: MyukoNavigator): (String, Int?, String?, EpisodeCardPreview?) -> Unit =
    { videoId, episodeNum, _, preview ->
        navigator.navigate(
            EpisodeRouter(
                videoId = videoId,
                initialEpisodeNum = episodeNum,
                coverUrl = preview?.coverUrl,
                title = preview?.title,
                score = preview?.score,
            ),
        )
    }
