/*
 * Identity keys for playback sources, built by stableKey, so that equal keys mean the same byte
 * source.
 */
package com.yy.myuko.feature.videoplayer.player

/** 播放源的身份键。 */
sealed interface PlayableKey {
    data class Remote(val url: String, val headers: Map<String, String>) : PlayableKey

    data class Local(val partId: Long) : PlayableKey

    data class LocalHls(val partId: Long) : PlayableKey

    /**
     * The fallback URL, fallback headers and ticket context are left out, so two sources that
     * differ only in those fields have equal keys.
     */
    data class CloudVod(val gatewayHost: String, val videoId: String) : PlayableKey
}

/** 该播放源的身份键：同一字节来源得同一键（本地按 partId，远端按 URL 与请求头，云点播按网关与视频）。 */
val Playable.stableKey: PlayableKey
    get() = when (this) {
        is Playable.Remote -> PlayableKey.Remote(url, headers)
        is Playable.Local -> PlayableKey.Local(partId)
        is Playable.LocalHls -> PlayableKey.LocalHls(partId)
        is Playable.CloudVod -> PlayableKey.CloudVod(gatewayHost, videoId)
    }
