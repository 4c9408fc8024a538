package com.yy.myuko.feature.videoplayer.player

/** 播放源的身份键。 */
sealed interface PlayableKey {
    /**
     * Headers take part in equality: same URL, different headers, different key.
     */
    data class Remote(val url: String, val headers: Map<String, String>) : PlayableKey

    data class Local(val partId: Long) : PlayableKey

    data class LocalHls(val partId: Long) : PlayableKey

    data class CloudVod(val gatewayHost: String, val videoId: String) : PlayableKey
}
