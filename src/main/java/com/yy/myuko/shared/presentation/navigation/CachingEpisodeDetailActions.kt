package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.MyukoNavigator

/** Back from the episodes being cached. */
internal class CachingEpisodeDetailBackAction(private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() {
        navigator.navigateUp()
    }
}

/** Plays an episode of the caching list: the detail page picks the local cache when it is there. */
internal class CachingEpisodeDetailPlayAction(private val navigator: MyukoNavigator) : (String, Int) -> Unit {
    override fun invoke(videoId: String, episodeNum: Int) {
        navigator.navigate(EpisodeRouter(videoId = videoId, initialEpisodeNum = episodeNum))
    }
}

/** A part picked in the list: the screen's own view model handles the tap, so there is no navigation. */
internal class CachingEpisodeDetailPartSelectedAction(@Suppress("unused") private val navigator: MyukoNavigator) : (Long) -> Unit {
    override fun invoke(partId: Long) = Unit
}

/** The exchange sheet closed: the screen already hid it, so there is no navigation. */
internal class CachingEpisodeDetailExchangeCloseAction(@Suppress("unused") private val navigator: MyukoNavigator) : () -> Unit {
    override fun invoke() = Unit
}
