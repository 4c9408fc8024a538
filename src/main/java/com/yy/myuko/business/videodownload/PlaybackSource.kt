/*
 * Describes how a downloaded video is played: a single file or an HLS playlist with its base
 * directory, each either plain or paired with a MediaCrypto.
 */
package com.yy.myuko.business.videodownload

import com.yy.myuko.feature.mediacrypto.MediaCrypto
import kotlinx.io.files.Path

sealed interface PlaybackSource {
    data class EncryptedFile(
        val path: Path,
        val mediaCrypto: MediaCrypto,
    ) : PlaybackSource

    data class PlainFile(
        val path: Path,
    ) : PlaybackSource

    data class PlainHls(
        val playlistPath: Path,
        val baseDir: Path,
    ) : PlaybackSource

    data class EncryptedHls(
        val playlistPath: Path,
        val baseDir: Path,
        val mediaCrypto: MediaCrypto,
        /** 下载时跳过的分片序号。 */
        val skippedSegmentIndices: List<Int>,
    ) : PlaybackSource
}
