/*
 * Turns banner image load failures into one-line, de-duplicated warning logs.
 * classifyBannerImageFailure reduces the URL and throwable to a BannerImageFailure.
 * logBannerImageLoadFailed builds a key from that result and asks the shared gate whether the key
 * is new; only then does it format the line with bannerImageLoadFailedLog and emit it. The
 * composable helpers connect this to Coil painter callbacks: a blank URL is logged from an effect,
 * and any other URL is logged from the returned error callback.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.IntSize

import co.touchlab.kermit.Severity

import coil3.compose.AsyncImagePainter
import coil3.network.HttpException

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.LocalImageLoader

import java.util.Locale

/** 失败日志按 style+index+urlHash+原因+HTTP+异常类去重。 */
private val bannerImageFailLogGate = BannerImageFailLogGate()

/**
 * Lazy, so the logger is only created when the first line is emitted.
 */
private val bannerImageLog by lazy { logger("HomeBanner") }

private val bannerImageDecodedLogGate = BannerImageFailLogGate()

/** 只取 http(s) URL 的主机名（小写，去掉用户信息与端口）；其它情况返回 "-"。 */
fun bannerImageHostForLog(imageUrl: String?): String {
    val trimmed = imageUrl?.trim() ?: ""
    val lower = trimmed.lowercase(Locale.ROOT)
    if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
        return "-"
    }
    val authority = trimmed
        .substringAfter("://")
        .substringBefore('/')
        .substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('@')
    val host = (
        if (authority.startsWith("[")) {
            authority.substringBefore(']') + "]"
        } else {
            authority.substringBefore(':')
        }
        ).lowercase(Locale.ROOT)
    if (host.isBlank()) {
        return "-"
    }
    return host
}

/** 拼出一行 `banner_image_load_failed` 日志。 */
fun bannerImageLoadFailedLog(
    style: BannerImageLogStyle,
    bannerIndex: Int,
    imageUrl: String?,
    failure: BannerImageFailure,
): String =
    "banner_image_load_failed style=${style.value} index=$bannerIndex reason=${failure.reason.value}" +
        " http=${failure.httpCode?.toString() ?: "-"} err=${failure.errorClass ?: "-"}" +
        " host=${bannerImageHostForLog(imageUrl)}"

/** 空 URL、HTTP 错误（沿 cause 链最多查 5 层）或其它异常。 */
fun classifyBannerImageFailure(imageUrl: String?, throwable: Throwable?): BannerImageFailure {
    if (imageUrl.isNullOrBlank()) {
        return BannerImageFailure(BannerImageFailReason.EmptyUrl, null, null)
    }
    // The class name is taken from the outermost throwable, so an HttpException wrapped in another
    // exception is reported under the wrapper's name.
    val errorClass = if (throwable != null) throwable::class.simpleName ?: "Throwable" else "unknown"
    var current = throwable
    var depth = 0
    // The depth limit of five also ends the loop on a cause chain that points back to itself.
    while (current != null && depth < 5) {
        if (current is HttpException) {
            return BannerImageFailure(BannerImageFailReason.Http, current.response.code, errorClass)
        }
        current = current.cause
        depth++
    }
    return BannerImageFailure(BannerImageFailReason.OtherException, null, errorClass)
}

/**
 * Coil 解码成功回调（当前不输出日志）。
 */
@Composable
fun rememberBannerImageDecodedLogger(
    style: BannerImageLogStyle,
    bannerIndex: Int,
    imageUrl: String,
    targetSizePx: IntSize,
): (AsyncImagePainter.State.Success) -> Unit {
    val imageLoader = LocalImageLoader.current
    val scope = rememberCoroutineScope()
    return remember(style, bannerIndex, imageUrl, targetSizePx, imageLoader) {
        { _: AsyncImagePainter.State.Success -> }
    }
}

/**
 * 延迟失败日志：返回的回调仅在 [AsyncImagePainter.State.Error] 时打日志；空 URL 用 Effect 打一行。
 */
@Composable
fun rememberBannerImageErrorLogger(
    style: BannerImageLogStyle,
    bannerIndex: Int,
    imageUrl: String,
): (AsyncImagePainter.State.Error) -> Unit {
    // Re-runs only when a key changes. The gate still stops repeats, for example after a
    // recomposition with the same blank URL.
    LaunchedEffect(style, bannerIndex, imageUrl) {
        if (imageUrl.isBlank()) {
            logBannerImageLoadFailed(style, bannerIndex, imageUrl, null)
        }
    }
    return remember(style, bannerIndex, imageUrl) {
        { error: AsyncImagePainter.State.Error ->
            if (imageUrl.isNotBlank()) {
                logBannerImageLoadFailed(style, bannerIndex, imageUrl, error.result.throwable)
            }
        }
    }
}

/** Coil 失败时写一行日志，便于 grep `banner_image_load_failed`；同一失败只输出一次，返回是否已输出。 */
fun logBannerImageLoadFailed(
    style: BannerImageLogStyle,
    bannerIndex: Int,
    imageUrl: String?,
    throwable: Throwable?,
    gate: BannerImageFailLogGate = bannerImageFailLogGate,
    emit: (String) -> Unit = { line ->
        val l = bannerImageLog
        if (l.config.minSeverity <= Severity.Warn) {
            // Severity is checked here, and then the line is passed to processLog with the
            // logger's own tag.
            l.processLog(Severity.Warn, l.tag, null, line)
        }
    },
): Boolean {
    val f = classifyBannerImageFailure(imageUrl, throwable)
    // The URL is stored only as its hashCode, so a null URL and a URL whose hash is 0 share a key.
    // A null httpCode appears as "null".
    val key = "${style.value}|$bannerIndex|${imageUrl?.hashCode() ?: 0}|${f.reason.value}|${f.httpCode}|${f.errorClass}"
    // A repeated key returns before any formatting or output happens.
    if (!gate.firstTime(key)) return false
    val line = bannerImageLoadFailedLog(style, bannerIndex, imageUrl, f)
    emit(line)
    return true
}
