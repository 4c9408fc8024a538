/*
 * Decides whether a downloaded episode can play on this device. localAvailabilityOf checks that
 * the file or HLS playlist still exists and whether a plain (unencrypted) source is allowed.
 * isLocallyPlayable first requires a source, COMPLETED status and, when strict, completeness.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.shared.domain.cache.model.CacheStatus
import com.yy.myuko.shared.domain.cache.model.CachedEpisodeEntry
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/** 本地缓存能否在本机播放。 */
enum class LocalAvailability { AVAILABLE, MISSING_FILE, UNSUPPORTED_PLATFORM }

/**
 * 缓存文件（单文件或 HLS 播放列表）已不在磁盘上为 MISSING_FILE；
 * 未加密的缓存只在支持明文本地播放的平台可播，否则为 UNSUPPORTED_PLATFORM。
 */
fun localAvailabilityOf(source: PlaybackSource, plainLocalPlaybackSupported: Boolean): LocalAvailability {
    val path: Path = when (source) {
        is PlaybackSource.EncryptedFile -> source.path
        is PlaybackSource.PlainFile -> source.path
        is PlaybackSource.PlainHls -> source.playlistPath
        is PlaybackSource.EncryptedHls -> source.playlistPath
    }
    // A missing file is reported before platform support is considered.
    if (!SystemFileSystem.exists(path)) return LocalAvailability.MISSING_FILE
    // Encrypted sources never yield UNSUPPORTED_PLATFORM.
    val plain = source is PlaybackSource.PlainFile || source is PlaybackSource.PlainHls
    return if (plain && !plainLocalPlaybackSupported) LocalAvailability.UNSUPPORTED_PLATFORM else LocalAvailability.AVAILABLE
}

/**
 * 已下载完成、有播放源且文件可播的缓存才算本地可播；[strictLocal] 时还要求分片完整。
 */
fun CachedEpisodeEntry.isLocallyPlayable(strictLocal: Boolean, plainLocalPlaybackSupported: Boolean = true): Boolean {
    // Having no source at all rejects the entry before its status is read.
    val source = playbackSource ?: return false
    if (status != CacheStatus.COMPLETED) return false
    if (strictLocal && isIncomplete) return false
    return localAvailabilityOf(source, plainLocalPlaybackSupported) == LocalAvailability.AVAILABLE
}
