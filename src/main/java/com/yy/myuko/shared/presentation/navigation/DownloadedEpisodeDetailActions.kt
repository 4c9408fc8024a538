package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator

/** Back from the downloaded-episode detail. */
class DownloadedEpisodeDetailBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Plays a downloaded episode: the detail page picks the local cache when it is there. */
class DownloadedEpisodeDetailPlayAction(private val navigator: MyukoNavigator) : (String, Int) -> Unit {
    override fun invoke(videoId: String, episodeNum: Int) {
        navigator.navigate(EpisodeRouter(videoId = videoId, initialEpisodeNum = episodeNum))
    }
}

/** Opens episode selection for the route's video, to cache more episodes. */
class DownloadedEpisodeDetailDownloadMoreAction(
    private val navigator: MyukoNavigator,
    private val router: DownloadedEpisodeDetailRouter,
) : () -> Unit {
    override fun invoke() {
        navigator.navigate(DownloadSelectRouter(videoId = router.videoId))
    }
}
