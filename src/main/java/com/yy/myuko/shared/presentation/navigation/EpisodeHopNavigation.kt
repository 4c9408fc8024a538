/*
 * Decides whether and how to push the episode detail screen, and tracks which video the top detail
 * entry is playing. recordEpisodeNowPlaying stores a video id and optional episode number in a
 * back-stack entry's saved state, and topEpisodeNowPlaying reads them back from the current entry.
 * isSameEpisodeOnTop compares that record with an incoming route, so
 * navigateToEpisodeFromExternalEntry can drop a push that would repeat what is already showing.
 * Every accepted push goes through navigateToEpisodeCapped, which logs, runs both warm-ups and
 * caps how many details pile up.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.NavBackStackEntry

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavigationCompose2xEngine
import com.yy.myuko.core.ui.navigation.NavigatorEngine
import com.yy.myuko.shared.domain.playback.usecase.LuaResolvePrewarm
import com.yy.myuko.shared.presentation.screen.episode.EpisodeVmCtorWarmup

/** 仅当首页位于栈顶时放行；否则丢弃本次跳转并记录。 */
fun homeIsTopOrDrop(navigator: MyukoNavigator, videoId: String): Boolean {
    if (navigator.engine.isTopRoute(MainRouter::class)) return true
    episodePerfLogger.i { "event=nav_drop_not_top videoId=$videoId" }
    return false
}

/** 栈顶详情是否已在播放 [route] 指向的同一视频（指定集数时还须同一集）。 */
fun isSameEpisodeOnTop(engine: NavigatorEngine, route: EpisodeRouter): Boolean {
    if (!engine.isTopRoute(EpisodeRouter::class)) return false
    // A lookup that throws or finds nothing counts as not the same, so the push goes ahead.
    val topRoute = runCatching { engine.findLastRoute(EpisodeRouter::class) }.getOrNull() ?: return false
    val playing = topEpisodeNowPlaying(engine)
    val initialEpisodeNum = route.initialEpisodeNum
    // With a requested episode, only the recorded now-playing state can match. If nothing is
    // recorded, the result is false even when the route's video matches. For example, a route for
    // video a, episode 3, while a/2 plays, gives false and pushes.
    if (initialEpisodeNum != null) {
        return playing != null && playing.videoId == route.videoId && playing.episodeNum == initialEpisodeNum
    }
    // Without a requested episode, the top route's own videoId stands in when no now-playing
    // record exists.
    return (playing?.videoId ?: topRoute.videoId) == route.videoId
}

internal fun navigateToEpisodeCapped(navigator: MyukoNavigator, route: EpisodeRouter) {
    val engine = navigator.engine
    if (route.transitionKey != null) {
        // Only routes with a transition key go through RapidCardNavGuard, which is told whether a
        // detail is already on top.
        if (!RapidCardNavGuard.tryPass(engine.isTopRoute(EpisodeRouter::class))) {
            episodePerfLogger.i { "event=nav_drop_rapid videoId=${route.videoId}" }
            return
        }
    }
    episodePerfLogger.i {
        "event=nav_start videoId=${route.videoId} cover=${route.coverUrl != null} transition=${route.transitionKey != null}"
    }
    LuaResolvePrewarm.ensureStarted(trigger = "detail_nav")
    EpisodeVmCtorWarmup.ensureStarted("detail_nav")
    // With no detail on top, the push uses default options, with no cap and no state restore.
    if (!engine.isTopRoute(EpisodeRouter::class)) {
        navigator.navigate(route)
        return
    }
    // Counted before navigating, so the new route is not included. At 5 existing details the pop
    // runs; at 4 it does not.
    val episodeRouteCount = engine.countRoutes(EpisodeRouter::class)
    navigator.navigate(route) {
        // 栈内 Episode 达到 5 条时弹掉既有详情，限制回栈深度
        if (episodeRouteCount >= 5) {
            popUpTo<EpisodeRouter> {
                this.inclusive = true
            }
        }
        this.restoreState = true
    }
}

internal fun navigateToEpisodeFromExternalEntry(navigator: MyukoNavigator, route: EpisodeRouter): Boolean {
    if (isSameEpisodeOnTop(navigator.engine, route)) {
        episodePerfLogger.i { "event=nav_external_same_top_dropped videoId=${route.videoId} ep=${route.initialEpisodeNum}" }
        return false
    }
    navigateToEpisodeCapped(navigator, route)
    return true
}

internal fun recordEpisodeNowPlaying(owner: ViewModelStoreOwner?, videoId: String, episodeNum: Int?) {
    // Owners that are not back-stack entries are ignored, and runCatching discards any saved-state
    // failure.
    val entry = owner as? NavBackStackEntry ?: return
    runCatching {
        entry.savedStateHandle["episode_now_playing_video_id"] = videoId
        if (episodeNum == null) {
            // Clearing the key keeps the previous episode's number from being paired with a new
            // video.
            entry.savedStateHandle.remove<Int>("episode_now_playing_episode_num")
        } else {
            entry.savedStateHandle["episode_now_playing_episode_num"] = episodeNum
        }
    }
}

internal fun topEpisodeNowPlaying(engine: NavigatorEngine): EpisodeNowPlaying? {
    // Only the Navigation-Compose 2.x engine exposes a controller; any other engine yields null.
    val nav2x = engine as? NavigationCompose2xEngine ?: return null
    return runCatching {
        val entry = nav2x.navController.currentBackStackEntry ?: return null
        val videoId = entry.savedStateHandle.get<String>("episode_now_playing_video_id") ?: return null
        EpisodeNowPlaying(
            videoId = videoId,
            episodeNum = entry.savedStateHandle["episode_now_playing_episode_num"],
        )
    }.getOrNull()
}
