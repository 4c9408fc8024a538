/*
 * Queries a renderer's AVTransport and ConnectionManager services over UPnP SOAP and turns the
 * replies into typed results. Each query resolves the service's control URL against the device
 * base URL, sends an ActionRequest through queryUpnpAction, and passes the raw body, which may be
 * null, to a separate parser. The parsers do no network work, so they can be called on stored
 * bodies directly. The parsed sink protocol set is then checked by the MIME and HEVC extension
 * functions.
 */
package com.yy.myuko.feature.cast.upnp

import com.yy.myuko.feature.cast.ssdp.AVTransport
import com.yy.myuko.feature.cast.ssdp.ConnectionManager
import com.yy.myuko.feature.cast.ssdp.resolveUrl
import com.yy.myuko.feature.cast.ssdp.tagValue

/**
 * 根据 Sink 协议列表判断是否声明支持 HEVC：true/false 为明确结论，null 表示无法判断。
 */
internal fun SinkProtocolInfo.declaresHevc(): Boolean? {
    val allEntriesSayNo = protocols.any { it.contains("hevc", ignoreCase = true) || it.contains("", ignoreCase = true) }
    if (allEntriesSayNo) return true
    val anyWildcard = protocols.any {
        val parts = it.split(*charArrayOf(), limit = 4)
        val mime = parts.getOrNull(2)?.trim().orEmpty()
        (mime == "*" || mime.startsWith("video/", ignoreCase = true)) && parts.getOrNull(3)?.trim() == "*"
    }
    if (anyWildcard) return null
    val concrete = protocols.mapNotNull {
        it.split(*charArrayOf(), limit = 4).getOrNull(3)?.split(*charArrayOf())?.map { v -> v.trim() }
    }
    return if (concrete.any { values -> values.any { it.startsWith("", ignoreCase = true) } }) false else null
}

/**
 * GetTransportInfo is sent for instance 0. A null body, or a CurrentTransportState that is missing
 * or blank, becomes Unavailable.
 */
internal suspend fun AVTransport.getPlaybackConfirmationState(baseUrl: String): PlaybackStateProbeResult {
    val controlUrl = resolveUrl(baseUrl, controlURL)
    return parseTransportStateBody(
        queryUpnpAction(
            controlUrl,
            ActionRequest(serviceType, "GetTransportInfo", "<InstanceID>0</InstanceID>"),
        ),
    )
}

/**
 * GetProtocolInfo takes no arguments, so argsXml is empty.
 */
internal suspend fun ConnectionManager.getSinkProtocolInfo(baseUrl: String): SinkProtocolInfoResult {
    val controlUrl = resolveUrl(baseUrl, controlURL)
    return querySinkProtocolInfoBody(queryUpnpAction(controlUrl, ActionRequest(serviceType, "GetProtocolInfo", "")))
}

/**
 * Matching ignores case. For example, " playing " is trimmed and maps to Playing. PAUSED_PLAYBACK
 * and PAUSED_RECORDING both map to Paused. Any other value keeps its trimmed original text in
 * Unknown.
 */
internal fun parseTransportStateBody(body: String?): PlaybackStateProbeResult {
    if (body == null) return PlaybackStateProbeResult.Unavailable
    val value = tagValue(body, "CurrentTransportState")?.trim()?.takeIf { it.isNotEmpty() }
        ?: return PlaybackStateProbeResult.Unavailable
    return PlaybackStateProbeResult.Available(
        when (value.uppercase()) {
            "PLAYING" -> PlaybackConfirmationState.Playing
            "TRANSITIONING" -> PlaybackConfirmationState.Transitioning
            "PAUSED_PLAYBACK", "PAUSED_RECORDING" -> PlaybackConfirmationState.Paused
            "STOPPED" -> PlaybackConfirmationState.Stopped
            "NO_MEDIA_PRESENT" -> PlaybackConfirmationState.NoMedia
            else -> PlaybackConfirmationState.Unknown(value)
        },
    )
}

/**
 * For example, "a, ,b,a" becomes {a, b}: the value is split on commas, trimmed, blanks are
 * dropped, and duplicates are merged. A present but empty Sink tag gives Available with an empty
 * set, not Unknown.
 */
internal fun querySinkProtocolInfoBody(body: String?): SinkProtocolInfoResult {
    if (body == null) return SinkProtocolInfoResult.Unknown
    val sink = tagValue(body, "Sink") ?: return SinkProtocolInfoResult.Unknown
    return SinkProtocolInfoResult.Available(
        SinkProtocolInfo(sink.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()),
    )
}

/**
 * For example, "video/mp4; codecs=x" is reduced to "video/mp4". An entry matches only if it has at
 * least three fields, its first field is http-get, and its third field is * or equal to that MIME
 * type.
 */
internal fun SinkProtocolInfo.supportsMimeType(mimeType: String): Boolean {
    val mime = mimeType.substringBefore(';').trim().lowercase()
    return protocols.any {
        val parts = it.split(*charArrayOf(), limit = 4)
        parts.size >= 3 && parts[0].equals("http-get", ignoreCase = true) &&
            (parts[2] == "*" || parts[2].equals(mime, ignoreCase = true))
    }
}
