/*
 * Starts playback for seekable input media. It casts the media data, which throws if the data is
 * any other kind, then builds a play option from the owner's factory and URI.
 * startPreparedPlayback runs only once the takeover gate releases that option's session.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.datasource.DataSource
import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.SeekableInputMediaData

// 为 SeekableInputMediaData 构造播放选项，并把真正的开始播放交给接管门闩。
internal suspend fun garlenexDataForTakeover(
    owner: MyukoGarlenexMediampPlayer,
    owningDataSourceFactory: DataSource.Factory,
    mediaData: MediaData,
) {
    val inputData = mediaData as SeekableInputMediaData
    val option = owner.playOption(owningDataSourceFactory, inputData.uri)
    owner.playTakeoverGate.awaitTakeover(option.sessionId) {
        owner.startPreparedPlayback(option)
    }
}
