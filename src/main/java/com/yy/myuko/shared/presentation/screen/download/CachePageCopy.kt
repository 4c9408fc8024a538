/*
 * Turns raw download error strings into user-facing Chinese text, and normalizes cached episode
 * names. classifyDownloadFailure is the central step: downloadFailureText and
 * summarizeDownloadFailures pass messages through it, and reasonPhrase maps the resulting reason
 * to a short phrase that the text functions extend with an action hint. The toast and route-tip
 * functions match message text directly instead. formatCachedEpisodeName combines the two
 * top-level regexes with looksLikeOrdinal.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.videodownload.DownloadErrorMarkers
import com.yy.myuko.business.videodownload.InvalidDownloadUrlFailure
import com.yy.myuko.business.videodownload.SourceAuthRejectedException
import com.yy.myuko.business.videodownload.StorageFullFailure
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.usecase.BatchExpiredFailure
import com.yy.myuko.shared.domain.download.usecase.ConcurrencyExhaustedFailure
import com.yy.myuko.shared.domain.download.usecase.RetryExhaustedFailure
import com.yy.myuko.shared.domain.download.usecase.SourceUnusableFailure
import com.yy.myuko.shared.domain.media.model.MediaNamePlaceholders

/**
 * Matches names made only of digits, with optional surrounding whitespace; group 1 holds the
 * digits.
 */
private val NumericEpisodeName = Regex("^\\s*(\\d+)\\s*$")
/**
 * Group 1 is the number inside the 第…集 form; whitespace is allowed around each piece.
 */
private val OrdinalEpisodeName = Regex("^\\s*第\\s*(\\d+)\\s*集\\s*$")

/**
 * 把下载错误串译成给用户看的中文短句：识别原因后拼接引导动作；
 * 识别不出原因时回退固定兜底文案，不把机器串直接透到 UI。
 */
internal fun downloadFailureText(error: String?): String {
    // classifyDownloadFailure has no concurrency reason, so this message gets its own text before
    // classification.
    if (ConcurrencyExhaustedFailure.isConcurrencyExhaustedMessage(error)) {
        return "同时下载数已满，稍后点击重试"
    }
    val reason = classifyDownloadFailure(error)
    // UNKNOWN has no phrase, so it returns the fallback here; the when's else branch therefore
    // only ever handles NETWORK.
    val phrase = reasonPhrase(reason) ?: return "下载失败，点击重试"
    return when (reason) {
        DownloadFailureReason.STORAGE_FULL -> phrase
        DownloadFailureReason.PROBE_TIMEOUT -> "$phrase，请重试"
        DownloadFailureReason.SOURCE_INVALID -> "$phrase，稍后再试"
        DownloadFailureReason.BATCH_EXPIRED -> "$phrase，点击重新下载"
        else -> "$phrase，点击重试"
    }
}

/**
 * 下载失败 Toast 用的提示句：存储不足、线路无效、播放源不可用、并发已满各有专门文案，
 * 其余回退固定兜底。
 */
internal fun downloadFailureToastText(error: String?): String {
    return when {
        StorageFullFailure.isStorageFullMessage(error) -> "存储空间不足，请清理后继续"
        InvalidDownloadUrlFailure.isInvalidUrlMessage(error) -> "这条线路暂时下不了，换个线路试试"
        // Branch order decides the text when a message matches several checks, e.g. a storage-full
        // message that also says "not a video" gets the storage text.
        error?.contains("not a video", ignoreCase = true) == true -> "这个播放源暂时下不了，换个线路试试"
        SourceUnusableFailure.isSourceUnusableMessage(error) -> "这个播放源暂时下不了，换个线路试试"
        // Also accepts the plain ConcurrencyExceeded message, compared after trimming.
        ConcurrencyExhaustedFailure.isConcurrencyExhaustedMessage(error) || error?.trim() == DownloadError.ConcurrencyExceeded.message -> "同时下载数已满，稍后再试"
        else -> "下载没成功，请检查网络后重试"
    }
}

/**
 * 换线路提示文案：线路数不足 2 条时不再建议换线路，改为稍后再试。
 */
internal fun routeSwitchTipText(tip: RouteSwitchTip, routeCount: Int): String =
    when {
        // Route count wins over the tip kind: with 0 or 1 route the text never suggests switching
        // routes.
        routeCount < 2 -> "这个视频暂时下不了，请稍后再试"
        tip == RouteSwitchTip.INVALID_URL -> "这条线路暂时下不了，换个线路试试"
        else -> "这个播放源暂时下不了，换个线路试试"
    }

/** 已知的换线路提示按线路数重新生成；其它文案原样返回。 */
internal fun adaptRouteTipToRouteCount(message: String, routeCount: Int): String {
    // Matching is exact on the trimmed text; the third sentence is folded into SOURCE_UNUSABLE, so
    // with two or more routes it is rewritten to the source-unusable sentence.
    val tip = when (message.trim()) {
        "这个播放源暂时下不了，换个线路试试" -> RouteSwitchTip.SOURCE_UNUSABLE
        "这条线路暂时下不了，换个线路试试" -> RouteSwitchTip.INVALID_URL
        "下载地址暂时用不了，请稍后重试或换个线路" -> RouteSwitchTip.SOURCE_UNUSABLE
        else -> return message
    }
    // E.g. "这条线路暂时下不了，换个线路试试" with routeCount 1 becomes "这个视频暂时下不了，请稍后再试"; with 3 routes it comes
    // back unchanged.
    return routeSwitchTipText(tip, routeCount)
}

/**
 * 把一串错误收敛成一个代表性原因：
 * 空 → UNKNOWN；含存储不足 → STORAGE_FULL；
 * 否则全部归为同一类时用它，混合多类 → UNKNOWN。
 */
internal fun summarizeDownloadFailures(errorMessages: List<String?>): DownloadFailureReason {
    if (errorMessages.isEmpty()) return DownloadFailureReason.UNKNOWN
    // The set collapses duplicates, and null or blank entries classify as UNKNOWN. E.g. [NETWORK,
    // NETWORK] gives NETWORK; [NETWORK, SOURCE_INVALID] gives UNKNOWN; any list containing
    // STORAGE_FULL gives STORAGE_FULL.
    val classified = errorMessages.map(::classifyDownloadFailure).toSet()
    if (DownloadFailureReason.STORAGE_FULL in classified) return DownloadFailureReason.STORAGE_FULL
    return if (classified.size == 1) classified.single() else DownloadFailureReason.UNKNOWN
}

/**
 * 判定顺序：任务过期 → 存储不足 → probe 超时 → 源侧拒绝/无效链接/源失效 → 网络痕迹 → 重试耗尽 → 未知。
 */
internal fun classifyDownloadFailure(error: String?): DownloadFailureReason {
    if (error.isNullOrBlank()) return DownloadFailureReason.UNKNOWN
    if (BatchExpiredFailure.isBatchExpiredMessage(error)) return DownloadFailureReason.BATCH_EXPIRED
    if (StorageFullFailure.isStorageFullMessage(error) || DownloadErrorMarkers.isStorageFull(error)) {
        return DownloadFailureReason.STORAGE_FULL
    }
    val lower = error.lowercase()
    // Must run before the network markers: "timed out" is also a network marker, so without this
    // order a probe timeout would classify as NETWORK.
    if ("probe" in lower && "timed out" in lower) return DownloadFailureReason.PROBE_TIMEOUT
    // 鉴权拒绝是源侧拒绝，归 SOURCE_INVALID 而非 NETWORK
    if (SourceAuthRejectedException.isAuthRejectedFailure(error)) {
        return DownloadFailureReason.SOURCE_INVALID
    }
    if (InvalidDownloadUrlFailure.isInvalidUrlMessage(error)) {
        return DownloadFailureReason.SOURCE_INVALID
    }
    // The markers are all lowercase because they are tested against the lowercased message.
    if (SOURCE_INVALID_MARKERS.any(lower::contains)) return DownloadFailureReason.SOURCE_INVALID
    if (SourceUnusableFailure.isSourceUnusableMessage(error)) return DownloadFailureReason.SOURCE_INVALID
    // E.g. a message mentioning UnknownHostException lowercases to contain "unknownhost" and
    // classifies as NETWORK.
    if (NETWORK_FAILURE_MARKERS.any(lower::contains)) {
        return DownloadFailureReason.NETWORK
    }
    // 重试耗尽也归为网络原因
    if (RetryExhaustedFailure.isRetryExhaustedMessage(error)) return DownloadFailureReason.NETWORK
    return DownloadFailureReason.UNKNOWN
}

/** 失败原因短句（不带动作引导）；UNKNOWN 没有短句。 */
private fun reasonPhrase(reason: DownloadFailureReason): String? = when (reason) {
    DownloadFailureReason.STORAGE_FULL -> "存储空间不足"
    DownloadFailureReason.PROBE_TIMEOUT -> "探测超时"
    DownloadFailureReason.NETWORK -> "网络不稳定"
    DownloadFailureReason.SOURCE_INVALID -> "资源失效"
    DownloadFailureReason.BATCH_EXPIRED -> "下载任务已过期"
    DownloadFailureReason.UNKNOWN -> null
}

/** 一句话汇总失败原因："X，下载失败"，没有原因短句时为"下载失败"。 */
internal fun downloadFailureSummaryText(reason: DownloadFailureReason): String = reasonPhrase(reason)?.let { "$it，下载失败" } ?: "下载失败"

// 源失效的错误串特征（匹配小写后的错误串）
private val SOURCE_INVALID_MARKERS = listOf("is not a video", "download probe failed status=", "playlist has no segments")

// 网络断流/不通的错误串特征（匹配小写后的错误串）
private val NETWORK_FAILURE_MARKERS = listOf(
    "unable to resolve host", "unknownhost", "no address associated with hostname",
    "failed to connect", "connection refused", "connection reset", "connection abort",
    "connection closed", "network is unreachable", "network is down",
    "not connected to the internet", "software caused connection abort",
    "socket closed", "broken pipe", "unexpected end of stream", "timed out", "timeout",
)

/**
 * 缓存集名规范化：纯数字名（不足 4 位，或 4 位且等于集号）和"第N集"统一成"第N集"（去掉前导 0），
 * 其它名字原样返回；空名用占位集名。
 */
internal fun formatCachedEpisodeName(name: String?, episodeNumber: Int): String {
    // Null or blank names fall back to the placeholder built from the episode number.
    if (name.isNullOrBlank()) return MediaNamePlaceholders.episodeName(episodeNumber)
    val numeric = NumericEpisodeName.matchEntire(name)?.groupValues?.get(1)
    val digits = if (numeric == null) {
        OrdinalEpisodeName.matchEntire(name)?.groupValues?.get(1) ?: return name
    } else {
        if (!looksLikeOrdinal(numeric, episodeNumber)) return name
        numeric
    }
    // Leading zeros are dropped, so "007" gives 第7集; an all-zero "000" trims to empty, and ifEmpty
    // turns it into 第0集.
    val trimmed = digits.trimStart('0')
    return "第${trimmed.ifEmpty { "0" }}集"
}

// 4 位数字只有等于集号时才当作集序号，避免把年份等数字误判
private fun looksLikeOrdinal(digits: String, episodeNumber: Int): Boolean {
    // E.g. "12" with episode 5 is treated as an ordinal (第12集). "2023" with episode 3 is kept as
    // is, while "0003" with episode 3 becomes 第3集. Five or more digits are never treated as
    // ordinals.
    if (digits.length < 4) return true
    return digits.length == 4 && digits.toIntOrNull() == episodeNumber
}
