package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.favorite.usecase.FavoriteEntryTarget

// Callbacks the route entries hand to their screens, each built from the navigator.

/** Back from the episode selection for download. */
internal class DownloadSelectBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** From the download selection to the downloads list. */
internal class DownloadSelectCacheListAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(CacheListRouter)
    }
}

/** From the download selection to the welfare page (download quota). */
internal class DownloadSelectWelfareAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(WelfareRouter)
    }
}

/** Plays [episodeNum] of the video being downloaded. */
internal class DownloadSelectEpisodeAction(
    private val navigator: MyukoNavigator,
    private val videoId: String,
) : (Int) -> Unit {
    override fun invoke(episodeNum: Int) {
        navigator.navigate(EpisodeRouter(videoId = videoId, initialEpisodeNum = episodeNum))
    }
}

/** From the download selection to login. */
internal class DownloadSelectLoginAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(AuthRouter.Login) { launchSingleTop = true }
    }
}

/** Back from the favorites. */
internal class FavoriteListBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** From the favorites to the settings. */
internal class FavoriteListOpenSettingsAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(SettingRouter())
    }
}

/** Opens a favorite: its video, on the episode it points at. */
internal class FavoriteListOpenDetailAction(private val navigator: MyukoNavigator) : (FavoriteEntryTarget) -> Unit {
    override fun invoke(target: FavoriteEntryTarget) {
        navigator.navigate(
            EpisodeRouter(
                videoId = target.videoId,
                initialEpisodeNum = target.initialEpisodeNum,
                coverUrl = target.coverUrl,
                title = target.title,
            ),
        )
    }
}

/** From the favorites to the play history. */
internal class FavoriteListOpenHistoryAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(HistoryRouter)
    }
}

/** Back from the interaction messages. */
internal class InteractionBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** A comment interaction: opens the video it was written on. */
internal class InteractionCommentClickAction(private val navigator: MyukoNavigator) : (String, String) -> Unit {
    override fun invoke(videoId: String, commentId: String) {
        navigator.navigate(EpisodeRouter(videoId = videoId, startsPlaybackOnEnter = false))
    }
}

/** A video interaction: opens its detail. */
internal class InteractionVideoClickAction(private val navigator: MyukoNavigator) : (String) -> Unit {
    override fun invoke(videoId: String) {
        navigator.navigate(EpisodeRouter(videoId = videoId, startsPlaybackOnEnter = false))
    }
}

/** From resetting the password to the forgotten-password flow. */
internal class ResetPasswordForgetPasswordAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(ForgetPasswordRouter)
    }
}

/** From resetting the password to login, in its place: logging in goes back past it. */
internal class ResetPasswordLoginAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(AuthRouter.Login) {
            launchSingleTop = true
            popUpTo<ResetPasswordRouter> { inclusive = true }
        }
    }
}

/** Back from resetting the password. */
internal class ResetPasswordBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Back from the forgotten-password flow. */
internal class ForgetPasswordBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** The password was changed: back to the login it was opened from. */
internal class ForgetPasswordChangedAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Back from the member center. */
internal class MemberCenterBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Coins were exchanged for membership: to the profile ("me" tab), which shows it. */
internal class MemberCenterExchangeDoneAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(MainRouter.Me) { launchSingleTop = true }
    }
}

/** Welfare sign-in needs an account: to login. */
internal class WelfareSignInAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(AuthRouter.Login) { launchSingleTop = true }
    }
}

/** From welfare to the gold coin detail. */
internal class WelfareGoldCoinDetailAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(GoldCoinDetailRouter)
    }
}

/** From welfare to the mall (skin store). */
internal class WelfareMallAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(SkinStoreRouter())
    }
}

/** From welfare to the task hub. */
internal class WelfareOpenHubAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(WelfareHubRouter)
    }
}

/** From welfare to registering an account. */
internal class WelfareRegisterAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(AuthRouter.Login) { launchSingleTop = true }
    }
}

/** From welfare to the home tab. */
internal class WelfareHomeAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(MainRouter.Home) { launchSingleTop = true }
    }
}

/** From welfare to the task tab. */
internal class WelfareTaskAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(MainRouter.Task) { launchSingleTop = true }
    }
}

/** Back from the search. */
internal class SearchOnBack(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** The query changed: the search view model handles it; the page stays. */
internal class SearchOnQueryChange(private val navigator: MyukoNavigator) : (String) -> Unit {
    override fun invoke(query: String) {
    }
}

/** The query was cleared: the search view model handles it; the page stays. */
internal class SearchOnClear(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
    }
}

/** A search was submitted: the results show on the same page. */
internal class SearchOnSubmit(private val navigator: MyukoNavigator) : (String) -> Unit {
    override fun invoke(keyword: String) {
    }
}

/** Opens a search result or hot film, carrying the card's preview until the detail loads. */
internal class SearchOnItemClick(private val navigator: MyukoNavigator) : (String, EpisodeCardPreview, EpisodePlayEntry) -> Unit {
    override fun invoke(videoId: String, preview: EpisodeCardPreview, entry: EpisodePlayEntry) {
        navigator.navigate(
            EpisodeRouter(
                videoId = videoId,
                coverUrl = preview.coverUrl,
                title = preview.title,
                score = preview.score,
                startsPlaybackOnEnter = entry.startsPlaybackOnEnter,
            ),
        )
    }
}
