package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * Video detail page for [videoId], opened on [initialEpisodeNum] when given. [transitionKey] is the
 * container-transform token of the card it was opened from; [coverUrl], [title] and [score] preview
 * the video until its detail loads.
 */
@Serializable
data class EpisodeRouter(
    val videoId: String,
    val initialEpisodeNum: Int? = null,
    val transitionKey: String? = null,
    val coverUrl: String? = null,
    val title: String? = null,
    val score: String? = null,
    val startsPlaybackOnEnter: Boolean = false,
) : NavRouter

/** What the detail on top of the stack is playing, as it recorded in its back stack entry. */
data class EpisodeNowPlaying(val videoId: String, val episodeNum: Int?)
