package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory

/** A route entry's content, drawn in the entry's transition scope. */
interface ComposeContent {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry)
}

/** Back from a page opened over the main tabs: up one entry, or to the home tab when there is nothing to go up to. */
fun MyukoNavigator.handleBackOnMainRoot() {
    if (!navigateUp()) navigate(MainRouter.Home) { launchSingleTop = true }
}

fun MyukoNavigator.cardRedeemBackAction() {
    navigateUp()
}

fun MyukoNavigator.inviteBackAction() {
    navigateUp()
}

fun MyukoNavigator.welfareHubBackAction() {
    navigateUp()
}

internal fun notificationBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

internal fun platformNoticeBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** Opens the notice [id] from the notice list. */
internal fun platformNoticeItemClickAction(navigator: MyukoNavigator): (String) -> Unit =
    { id -> navigator.navigate(PlatformNoticeDetailRouter(id)) }

/** Back from a notice's detail. */
internal fun platformNoticeDetailBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** Back from the subscriptions list. */
internal fun subscriptionBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** A subscribed video: opens its detail. */
internal fun subscriptionOpenVideoAction(navigator: MyukoNavigator): (videoId: String, playerCode: String?) -> Unit =
    { videoId, _ -> navigator.navigate(EpisodeRouter(videoId = videoId)) }

/** Back from "my comments". */
internal fun myCommentsBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** Back from the likes list. */
internal fun likeListBackAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** A liked comment: opens the video it was written on. */
internal fun likeListCommentClickAction(navigator: MyukoNavigator): (commentId: String, videoId: String) -> Unit =
    { _, videoId -> navigator.navigate(EpisodeRouter(videoId = videoId, startsPlaybackOnEnter = false)) }

/** A liked video: opens its detail. */
internal fun likeListVideoClickAction(navigator: MyukoNavigator): (videoId: String) -> Unit =
    { videoId -> navigator.navigate(EpisodeRouter(videoId = videoId, startsPlaybackOnEnter = false)) }

/** Back from binding an e-mail address. */
internal class BindingEmailBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Back from editing the profile. */
internal class ProfileEditBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Back from the downloads list. */
internal class CacheListBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Plays a downloaded video: opens its detail. */
internal class CacheListPlayVideoAction(private val navigator: MyukoNavigator) : (Long) -> Unit {
    override fun invoke(videoId: Long) {
        navigator.navigate(EpisodeRouter(videoId = videoId.toString()))
    }
}

/** The downloaded episodes of a video. */
internal class CacheListOpenDetailAction(private val navigator: MyukoNavigator) : (Long) -> Unit {
    override fun invoke(videoId: Long) {
        navigator.navigate(DownloadedEpisodeDetailRouter(videoId.toString()))
    }
}

/** The episodes still downloading. */
internal class CacheListOpenCachingAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(CachingEpisodeDetailRouter)
    }
}

internal class FeedbackListOnBack(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Opens one feedback thread. */
internal class FeedbackListOnItemClick(private val navigator: MyukoNavigator) : (String) -> Unit {
    override fun invoke(id: String) {
        navigator.navigate(FeedbackDetailRouter(id))
    }
}

internal class FeedbackDetailOnBack(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Back from the play history. */
internal class HistoryBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** From an empty history to the home tab. */
internal class HistoryGoHomeAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(MainRouter.Home) { launchSingleTop = true }
    }
}

/** Resumes a history entry: its video, on the episode watched last. */
internal class HistoryEpisodePlayAction(private val navigator: MyukoNavigator) : (PlayHistory) -> Unit {
    override fun invoke(history: PlayHistory) {
        val preview = history.toEpisodeCardPreview()
        navigator.navigate(
            EpisodeRouter(
                videoId = history.videoId,
                initialEpisodeNum = history.episodeNum,
                coverUrl = preview.coverUrl,
                title = preview.title,
            ),
        )
    }
}

/** Opens a video from the release calendar. */
internal class CalendarEpisodeClickAction(private val navigator: MyukoNavigator) : (String) -> Unit {
    override fun invoke(videoId: String) {
        navigator.navigate(EpisodeRouter(videoId = videoId))
    }
}

/** Back from the release calendar. */
internal class CalendarBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.handleBackOnMainRoot()
    }
}

/** From the release calendar to the home tab. */
internal class CalendarHomeClickAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(MainRouter.Home) { launchSingleTop = true }
    }
}

/** Back from all films. */
internal class FilmsBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.handleBackOnMainRoot()
    }
}

/** From an empty film list to the home tab. */
internal class FilmsGoHomeAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(MainRouter.Home) { launchSingleTop = true }
    }
}

/** Opens a video from all films. */
internal class FilmsItemClickAction(private val navigator: MyukoNavigator) : (String) -> Unit {
    override fun invoke(videoId: String) {
        navigator.navigate(EpisodeRouter(videoId = videoId))
    }
}

/** From all films to search. */
internal class FilmsSearchAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigate(SearchRouter())
    }
}

/** Back from the device list. */
internal class DeviceManageBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Back from a template page. */
internal class TemplatePageBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}
