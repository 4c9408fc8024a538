/*
 * Converts the download API's wire models into domain models through extension functions, most of
 * them field-for-field copies. The batch order and credential mappers also normalize values.
 * Concurrency limits are clamped to at least 1 and active counts to at least 0. Wire reason
 * strings become an enum, and blank quality strings become null.
 */
package com.yy.myuko.shared.data.download.mapper

import com.yy.myuko.shared.data.download.model.BatchCredentialApiData
import com.yy.myuko.shared.data.download.model.BatchCredentialConcurrencyApiData
import com.yy.myuko.shared.data.download.model.BatchOrderApiData
import com.yy.myuko.shared.data.download.model.BatchOrderEpisodeApiItem
import com.yy.myuko.shared.data.download.model.CacheListApiData
import com.yy.myuko.shared.data.download.model.DownloadEpisodeApiItem
import com.yy.myuko.shared.data.download.model.DownloadEpisodesApiData
import com.yy.myuko.shared.data.download.model.DownloadQuotaApiData
import com.yy.myuko.shared.data.download.model.DownloadResolveApiData
import com.yy.myuko.shared.data.download.model.DownloadedShowApiItem
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchEpisodeEligibility
import com.yy.myuko.shared.domain.download.model.BatchEpisodeReason
import com.yy.myuko.shared.domain.download.model.BatchOrder
import com.yy.myuko.shared.domain.download.model.BatchQuotaRemain
import com.yy.myuko.shared.domain.download.model.CacheListData
import com.yy.myuko.shared.domain.download.model.CachingSummary
import com.yy.myuko.shared.domain.download.model.DownloadEpisode
import com.yy.myuko.shared.domain.download.model.DownloadEpisodesResult
import com.yy.myuko.shared.domain.download.model.DownloadQuota
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult
import com.yy.myuko.shared.domain.download.model.DownloadedShow
import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * Returns the limit only when the server sent a usable value: null stays null, 0 or a negative
 * value gives null, and 3 gives 3. The credential mapper uses this to tell a reported limit apart
 * from its fallback of 1.
 */
fun BatchCredentialConcurrencyApiData.reportedLimitOrNull(): Int? {
    return limit?.takeIf { it >= 1 }
}

// Wire reasons: cached / no_source / duplicate / ok. `ok` maps to ELIGIBLE;
// anything unrecognized becomes UNKNOWN.
private fun String.toBatchEpisodeReason(): BatchEpisodeReason = when (this) {
    "ok" -> BatchEpisodeReason.ELIGIBLE
    "cached" -> BatchEpisodeReason.CACHED
    "no_source" -> BatchEpisodeReason.NO_SOURCE
    "duplicate" -> BatchEpisodeReason.DUPLICATE
    else -> BatchEpisodeReason.UNKNOWN
}

/**
 * Episodes keep the server's order, and each item goes through the DownloadEpisodeApiItem mapper
 * below.
 */
fun DownloadEpisodesApiData.toDomain(): DownloadEpisodesResult = DownloadEpisodesResult(
    videoTitle = videoTitle,
    episodes = episodes.map { it.toDomain() },
)

fun DownloadEpisodeApiItem.toDomain(): DownloadEpisode = DownloadEpisode(
    id = id, name = name, episodeNumber = episodeNumber,
    fileSize = fileSize, duration = duration, isVip = isVip,
)

fun DownloadResolveApiData.toDomain(): DownloadResolveResult = DownloadResolveResult(
    downloadUrl = downloadUrl, estimatedSize = estimatedSize, headers = headers,
    isClientParse = isClientParse, luaScript = luaScript, originalUrl = originalUrl,
)

/**
 * concurrencyLimit is non-nullable here, so only clamping is needed: 0 becomes 1 and 4 stays 4.
 * expireAt passes through unchanged as epoch seconds.
 */
internal fun BatchOrderApiData.toDomain(): BatchOrder = BatchOrder(
    batchId = batchId,
    expireAtEpochSeconds = expireAt,
    concurrencyLimit = concurrencyLimit.coerceAtLeast(1),
    quotaRemain = BatchQuotaRemain(quotaRemain.daily, quotaRemain.permanent, quotaRemain.total, quotaRemain.unlimited),
    episodes = episodes.map {
        // A blank or whitespace-only quality string becomes null rather than a VideoQuality, so "
        // " yields no quality. Any other string is wrapped as-is. The reason string is mapped
        // through toBatchEpisodeReason.
        BatchEpisodeEligibility(
            episodeNum = it.episodeNum,
            eligible = it.eligible,
            reason = it.reason.toBatchEpisodeReason(),
            quality = it.quality.ifBlank { null }?.let(::VideoQuality),
        )
    },
)

// 二次解析 (credential) 响应转域模型.
// `concurrencyLimit` coerces at least 1, `activeCount` at least 0.
internal fun BatchCredentialApiData.toDomain(): BatchDownloadCredential = BatchDownloadCredential(
    downloadUrl = downloadUrl,
    credentialExpireAtEpochSeconds = credentialExpireAt,
    expiresInSeconds = expiresIn,
    concurrencyLimit = concurrency.limit?.coerceAtLeast(1) ?: 1,
    activeCount = concurrency.active.coerceAtLeast(0),
    isClientParse = isClientParse,
    luaScript = luaScript,
    originalUrl = originalUrl,
    concurrencyLimitReported = concurrency.reportedLimitOrNull() != null,
    // protocolMatched only applies to server-parsed credentials.
    serverProtocolMatched = if (isClientParse) null else protocolMatched,
)

/**
 * Quota fields are copied unchanged with no clamping, so the domain sees them exactly as the
 * server sent them.
 */
fun DownloadQuotaApiData.toDomain(): DownloadQuota = DownloadQuota(
    dailyLimit = dailyLimit, usedToday = usedToday,
    remainToday = remainToday, isVip = isVip, vipUnlimited = vipUnlimited,
)

/**
 * The summary is built positionally, so the argument order must match the CachingSummary
 * constructor: active count, waiting count, then total progress.
 */
fun CacheListApiData.toDomain(): CacheListData = CacheListData(
    cachingSummary = CachingSummary(
        cachingSummary.activeCount, cachingSummary.waitingCount, cachingSummary.totalProgress,
    ),
    downloadedShows = downloadedShows.map { it.toDomain() },
)

/**
 * Copies one downloaded show; the cache list mapper above applies it to each item in order.
 */
fun DownloadedShowApiItem.toDomain(): DownloadedShow = DownloadedShow(
    videoId = videoId, videoTitle = videoTitle, coverUrl = coverUrl,
    episodeCount = episodeCount, totalSize = totalSize,
)
