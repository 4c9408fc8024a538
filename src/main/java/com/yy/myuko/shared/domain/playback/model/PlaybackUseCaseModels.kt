/*
 * Converts a resolved quality option into a Playable and records its source keys, UHD flag and
 * rank in UhdSourceRegistry. toPlayable tries sources in this order: a local encrypted or plain
 * file or HLS source, then a cloud VOD route admitted by CloudVodPlayGate, then a remote URL with
 * headers. It then marks the key that uhdRegistryKey derives from the result. markUhdSource marks
 * the raw play URL and any local path instead. hasLowerNonVipThan clamps initialRank to at least
 * 1, so an initialRank of 0 or 1 gives an empty range and returns false.
 */
package com.yy.myuko.shared.domain.playback.model

import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.feature.videoplayer.player.CloudVodPlayGate
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.player.UhdSourceRegistry

/** 是否存在 rank 在 1 与 initialRank（至少为 1）之间、且非 VIP 专属的档位。 */
fun List<ResolvedQualityOption>.hasLowerNonVipThan(initialRank: Int): Boolean =
    any { option ->
        !option.quality.isVipOnly && initialRank.coerceAtLeast(1).let { rank ->
            option.quality.rank in 1..<rank
        }
    }

/** 是否为 UHD 档位。 */
fun VideoQuality.isUhd(): Boolean = isUhdQuality(code, label)

/** 把档位的播放地址及本地源路径连同 UHD 标记和 rank 登记到 UhdSourceRegistry。 */
fun ResolvedQualityOption.markUhdSource() {
    val isUhd = quality.isUhd()
    val rank = quality.rank
    // A blank URL is skipped so it is never registered as a key.
    if (playUrl.isNotBlank()) {
        UhdSourceRegistry.mark(playUrl, isUhd, rank)
    }
    // File sources register their file path and HLS sources their playlist path, which match the
    // keys uhdRegistryKey yields for local Playables.
    when (val src = localSource) {
        is PlaybackSource.EncryptedFile -> UhdSourceRegistry.mark(src.path.toString(), isUhd, rank)
        is PlaybackSource.EncryptedHls -> UhdSourceRegistry.mark(src.playlistPath.toString(), isUhd, rank)
        is PlaybackSource.PlainFile -> UhdSourceRegistry.mark(src.path.toString(), isUhd, rank)
        is PlaybackSource.PlainHls -> UhdSourceRegistry.mark(src.playlistPath.toString(), isUhd, rank)
        null -> Unit
    }
}

fun ResolvedQualityOption.toPlayable(): Playable {
    val playable = toPlayableUnmarked()
    // Marks the final Playable's key, so a cloud VOD result is registered under its cloudvod key
    // rather than the fallback URL.
    UhdSourceRegistry.mark(playable.uhdRegistryKey(), quality.isUhd(), quality.rank)
    return playable
}

/**
 * Every local branch requires localPartId and throws IllegalArgumentException when it is null.
 */
private fun ResolvedQualityOption.toPlayableUnmarked(): Playable = when (val src = localSource) {
    is PlaybackSource.EncryptedFile -> Playable.Local(
        partId = requireNotNull(localPartId) { "localPartId must be set when localSource is present" },
        fsPath = src.path,
        mediaCrypto = src.mediaCrypto,
    )
    is PlaybackSource.EncryptedHls -> Playable.LocalHls(
        partId = requireNotNull(localPartId) { "localPartId must be set when localSource is present" },
        playlistPath = src.playlistPath,
        mediaCrypto = src.mediaCrypto,
    )
    is PlaybackSource.PlainFile -> Playable.Local(
        partId = requireNotNull(localPartId) { "localPartId must be set when localSource is present" },
        fsPath = src.path,
        mediaCrypto = null,
    )
    is PlaybackSource.PlainHls -> Playable.LocalHls(
        partId = requireNotNull(localPartId) { "localPartId must be set when localSource is present" },
        playlistPath = src.playlistPath,
        mediaCrypto = null,
    )
    // Without a local source, a cloud VOD route is tried first, and any failed check falls back to
    // Remote.
    null -> cloudVodPlayableOrNull() ?: Playable.Remote(playUrl, headers)
}

private fun ResolvedQualityOption.cloudVodPlayableOrNull(): Playable.CloudVod? {
    val gate = CloudVodPlayGate
    if (!gate.playEnabled || isTrial) return null
    val route = cloudVod ?: return null
    if (route.cloudVideoId.isBlank() || route.gatewayHost.isBlank()) return null
    if (route.gatewayHost !in gate.allowedGatewayHosts) return null
    // A video already marked as failed in the gate returns null, so playback drops to the remote
    // URL.
    if (gate.hasFailed(route.cloudVideoId)) return null
    val ticketContext = route.ticketContext ?: return null
    return Playable.CloudVod(
        videoId = route.cloudVideoId,
        gatewayHost = route.gatewayHost,
        fallbackUrl = playUrl,
        fallbackHeaders = headers,
        ticketContext = ticketContext,
    )
}

/**
 * Cloud VOD keys join host and id, so host gw and id v1 give cloudvod:gw/v1.
 */
internal fun Playable.uhdRegistryKey(): String = when (this) {
    is Playable.Remote -> url
    is Playable.Local -> fsPath.toString()
    is Playable.LocalHls -> playlistPath.toString()
    is Playable.CloudVod -> "cloudvod:$gatewayHost/$videoId"
}
