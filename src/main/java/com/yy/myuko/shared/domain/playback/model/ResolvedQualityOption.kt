/*
 * Models of one resolve pass: the parse mode of a line, each resolved quality with its URL or
 * local source, the script parser's single or multi-quality answer, the outcome of a quality
 * switch, and the format check for client injection. A resolved option defaults to server-side
 * parsing with no expiry, and urlExpiresAtEpochMs is the expiry the switch rules read.
 */
package com.yy.myuko.shared.domain.playback.model

import com.yy.myuko.business.videodownload.PlaybackSource
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope

/** 一次解析里某线路的取流方式。 */
enum class ResolvedParseMode { Direct, ClientScript, ClientInject, ServerSide, Local }

/**
 * 解析后的一档清晰度：远端地址与请求头（未兑换的档位地址为空），或本地缓存源。
 */
data class ResolvedQualityOption(
    val quality: VideoQuality,
    val playUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val localSource: PlaybackSource? = null,
    val localPartId: Long? = null,
    val urlExpiresAtEpochMs: Long? = null,
    val parseMode: ResolvedParseMode = ResolvedParseMode.ServerSide,
    val isTrial: Boolean = false,
    val exchangedAtEpochMs: Long? = null,
    /** 地址是否经兑换后由客户端脚本解析得到；null 为未知。 */
    val scriptFromExchange: Boolean? = null,
    val cloudVod: CloudVodRoute? = null,
    val p2pKey: String? = null,
    val cacheScope: MediaCacheScope? = null,
)

/** 脚本解析出的一档清晰度。 */
data class ParsedQualityOption(
    val quality: VideoQuality,
    val url: String,
)

/** 脚本解析结果：单一地址，或多档清晰度。 */
sealed interface ParsedPlayResult {
    /**
     * Both result kinds carry headers, so callers read them without checking the kind.
     */
    val headers: Map<String, String>

    /** 解析出的清晰度档数（单一地址为 1）。 */
    val qualityCount: Int
        get() = when (this) {
            is SingleUrl -> 1
            is MultiQuality -> qualities.size
        }

    /**
     * Counts as one quality.
     */
    data class SingleUrl(
        val playUrl: String,
        override val headers: Map<String, String> = emptyMap(),
    ) : ParsedPlayResult

    /**
     * qualityCount is the list size, so an empty list gives 0.
     */
    data class MultiQuality(
        val qualities: List<ParsedQualityOption>,
        override val headers: Map<String, String> = emptyMap(),
    ) : ParsedPlayResult
}

/** 切换清晰度的结果：新字节源、目标档位下标与展示名。 */
data class SwitchQualityResult(
    val playable: com.yy.myuko.feature.videoplayer.player.Playable,
    val index: Int,
    val quality: String,
)

/** 客户端注入解析支持的取流格式。 */
object PlayMode {
    /**
     * Compared after lowercasing, so "M3U8" qualifies; a null or blank format qualifies too.
     */
    private val injectFormats = setOf("m3u8", "mp4", "hls")

    /** 格式缺省或在支持之列时可走注入。 */
    fun injectEligibleFormat(format: String?): Boolean =
        format.isNullOrBlank() || format.lowercase() in injectFormats
}
