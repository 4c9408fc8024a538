/*
 * Builds the app's navigation host. Each route type is bound with composable<T> to the entry that
 * draws its screen, and every entry gets the same navigator. Transitions come from an
 * AppNavTransitionProvider made from the current navigation motion scheme. Routes with enum
 * arguments are registered with an enumNavType map, so the library stores those arguments by name.
 * Each route type bound here is also listed in appNavRouteSerializers, whose descriptors
 * prewarmAppNavRoutes reads ahead of time.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.foundation.animate.LocalNavigationMotionScheme
import com.yy.myuko.core.ui.navigation.MyukoNavHost
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.shared.presentation.screen.auth.AuthTabUiState
import com.yy.myuko.shared.presentation.screen.main.MainPage

/**
 * The app's NavHost: every route opens its screen through its route entry in this package.
 */
@Composable
fun AppNavigation(
    rootNavigator: MyukoNavigator,
    startRoute: NavRouter,
    modifier: Modifier = Modifier,
) {
    // The root navigator is used as it is, and every destination lambda below captures this one
    // reference.
    val navigator = rootNavigator
    val motionScheme = LocalNavigationMotionScheme.current
    // Because it is keyed on the motion scheme, the provider is rebuilt only when
    // LocalNavigationMotionScheme supplies a different scheme. Plain recompositions reuse it.
    val transitions = remember(motionScheme) { AppNavTransitionProvider(motionScheme) }
    MyukoNavHost(
        navigator = navigator,
        startRoute = startRoute,
        transitionProvider = transitions,
        modifier = modifier,
        map = mapOf(enumNavType<MainPage>()),
    ) {
        // The MainPage typeMap gives that enum a NavType that writes the constant's name and reads
        // it back with enumValueOf. Without it, the library has no NavType for that argument.
        composable<MainRouter>(typeMap = mapOf(enumNavType<MainPage>())) { MainNavEntry(this, it, navigator) }
        // Destinations come in two shapes: some are built from the navigator and then invoked with
        // the animated scope and the entry, and others take scope, entry and navigator in one
        // call. A step between two EpisodeRouter entries plays EpisodePush, as
        // resolveTransitionKind decides.
        composable<EpisodeRouter> { EpisodeComposableDestination(navigator)(this, it) }
        composable<ScanRouter> { ScanDestination(navigator)(this, it) }
        // AuthRouter's initialTab is an AuthTabUiState, so this entry needs its own enum typeMap.
        // A stored name that matches no constant, for example "Foo", makes enumValueOf throw.
        composable<AuthRouter>(typeMap = mapOf(enumNavType<AuthTabUiState>())) { AuthRouteContent(navigator)(this, it) }
        composable<ForgetPasswordRouter> { ForgetPasswordNavContent(navigator)(this, it) }
        composable<ResetPasswordRouter> { ResetPasswordNavEntry(this, it, navigator) }
        composable<AgreementRouter> { AgreementNavContent(navigator)(this, it) }
        // Only the back stack entry and the navigator are passed in, not the animated content
        // scope.
        composable<BindingEmailRouter> { BindingEmailEntry(it, navigator).Content() }
        composable<FilmsRouter> { FilmsNavEntry(this, it, navigator) }
        composable<CalendarRouter> { CalendarComposableDestination(navigator)(this, it) }
        composable<MsgRouter> { MsgComposableDestination(navigator)(this, it) }
        composable<InteractionRouter> { InteractionComposableDestination(navigator)(this, it) }
        composable<LikeListRouter> { LikeListComposable(navigator)(this, it) }
        composable<NotificationRouter> { NotificationRouteContent(navigator)(this, it) }
        // This entry is built from the back stack entry and the navigator, then invoked with no
        // arguments.
        composable<PlatformNoticeListRouter> { PlatformNoticeListRouteContent(it, navigator)() }
        composable<PlatformNoticeDetailRouter> { PlatformNoticeDetailDestination(navigator)(this, it) }
        composable<SubscriptionRouter> { SubscriptionDestination(navigator)(this, it) }
        composable<MyCommentsRouter> { MyCommentsDestination(navigator)(this, it) }
        composable<FeedbackRouter> { FeedbackNavContent(navigator)(this, it) }
        composable<FeedbackListRouter> { FeedbackListDestination(navigator)(this, it) }
        composable<FeedbackDetailRouter> { FeedbackDetailDestination(navigator)(this, it) }
        composable<SearchRouter> { SearchDestination(navigator)(this, it) }
        composable<GoldCoinDetailRouter> { GoldCoinDetailNavContent(navigator)(this, it) }
        composable<SettingRouter> { SettingRouteEntry(navigator)(this, it) }
        composable<SettingThemeRouter> { DarkModeRouteEntry(navigator)(this, it) }
        composable<AboutUsRouter> { AboutUsRouteEntry(navigator)(this, it) }
        // The route is decoded here with toRoute and handed over, so a null tab or subTab reaches
        // the content unchanged.
        composable<SkinStoreRouter> { SkinStoreRouteContent(navigator, it.toRoute())() }
        composable<SkinDetailRouter> { SkinDetailRouteContent(navigator)(this, it) }
        composable<CastRouter> { CastNavEntry(this, it, navigator) }
        composable<FavoriteListRouter> { FavoriteListNavEntry(this, it, navigator) }
        composable<HistoryRouter> { HistoryNavEntry(this, it, navigator) }
        composable<DownloadSelectRouter> { DownloadSelectNavContent(navigator)(this, it) }
        composable<CacheListRouter> { CacheListComposableContent(navigator)(this, it) }
        composable<CachingEpisodeDetailRouter> { CachingEpisodeDetailNavEntry(this, it, navigator) }
        composable<DownloadedEpisodeDetailRouter> { DownloadedEpisodeDetailComposableContent(navigator)(this, it) }
        composable<DeviceManageRouter> { DeviceManageComposableContent(navigator)(this, it) }
        composable<TemplatePageRouter> { TemplatePageNavContent(navigator)(this, it) }
        composable<WelfareRouter> { WelfareEntryContent(navigator).invoke(this, it) }
        composable<WelfareHubRouter> { WelfareHubComposable(navigator)(this, it) }
        composable<MemberCenterRouter> { MemberCenterEntryContent(navigator).invoke(this, it) }
        composable<ProfileEditRouter> { ProfileEditEntryContent(navigator).invoke(this, it) }
        composable<InviteRouter> { InviteComposable(navigator)(this, it) }
        composable<CardRedeemRouter> { CardRedeemComposable(navigator)(this, it) }
        // Both scan confirm routes receive scope and entry through a Content method rather than
        // through invoke.
        composable<ScanLoginConfirmRouter> { ScanLoginConfirmContent(navigator).Content(this, it) }
        composable<PcScanSceneConfirmRouter> { PcScanSceneConfirmContent(navigator).Content(this, it) }
    }
}
