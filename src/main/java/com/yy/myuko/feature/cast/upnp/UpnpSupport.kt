package com.yy.myuko.feature.cast.upnp

import io.ktor.http.Url

/** HTTP status and time to first byte of one UPnP action, for its timing line. */
internal class UpnpActionProbe {
    var httpStatus: Int = -1
    var firstByteMs: Long = -1L
}

/** Hands every UPnP action outcome to one listener (action, device host, outcome). */
object UpnpActionObserver {
    @Volatile
    var listener: ((action: String, host: String, result: String) -> Unit)? = null

    internal fun notify(action: String, url: String, outcome: String) {
        val host = runCatching { Url(url).host }.getOrDefault(url)
        runCatching { listener?.invoke(action, host, outcome) }
    }
}

/** Position and (when known) duration in seconds. */
data class PlaybackProgress(
    val positionSeconds: Int,
    val durationSeconds: Int?,
)

