/*
 * Closed set of local-playback resume outcomes: resume the current one, select an episode by name
 * and number, or seek to a millisecond position with a play flag.
 */
package com.yy.myuko.shared.presentation.screen.episode

internal sealed interface CastLocalPlaybackResumeDecision {
    data object ResumeCurrent : CastLocalPlaybackResumeDecision
    data class SelectEpisode(val episodeName: String, val episodeNum: Int) :
        CastLocalPlaybackResumeDecision

    data class ResumeAt(val positionMillis: Long, val play: Boolean) :
        CastLocalPlaybackResumeDecision
}
