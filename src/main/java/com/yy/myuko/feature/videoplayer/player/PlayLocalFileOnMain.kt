/*
 * Prepares a seekable local input over file data sources, then starts it once the takeover gate
 * admits that prepared session.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.datasource.FileDataSource

import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.SeekableInputMediaData

internal suspend fun MyukoGarlenexMediampPlayer.playLocalFileOnMain(data: MediaData) {
    data as SeekableInputMediaData
    val prepared = playOption(::FileDataSource, data.uri)
    // 经接管门起播
    playTakeoverGate.awaitTakeover(prepared.sessionId) {
        startPreparedPlayback(prepared)
    }
}
