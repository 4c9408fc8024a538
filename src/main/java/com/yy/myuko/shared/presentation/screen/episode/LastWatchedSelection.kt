/*
 * Builds the last-watched episode from a first-frame snapshot, or returns null when the snapshot
 * or any of its three fields is missing.
 */
package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.data.video.local.DetailFirstFrameSnapshot

/** 首帧记录里上次看的一集；线路、集名或集数缺一项时为 null。 */
internal fun lastWatchedSelection(numbers: DetailFirstFrameSnapshot?): EpisodeSelection? {
    // A null snapshot also returns null here.
    val playerCode = numbers?.lastEpisodePlayerCode ?: return null
    val episodeName = numbers.lastEpisodeName ?: return null
    val episodeNum = numbers.lastEpisodePosition ?: return null
    return EpisodeSelection(playerCode, episodeName, episodeNum)
}
