/*
 * Describes where playback bytes come from: a remote URL with headers, a local file or local HLS
 * playlist identified by part id with optional media crypto, or a cloud VOD served through a
 * gateway with a fallback URL.
 */
package com.yy.myuko.feature.videoplayer.player

import com.yy.myuko.feature.mediacrypto.MediaCrypto
import kotlinx.io.files.Path

sealed interface Playable {
    /** 远端网关/CDN URL。 */
    data class Remote(val url: String, val headers: Map<String, String>) : Playable

    /** 本地文件。 */
    data class Local(val partId: Long, val fsPath: Path, val mediaCrypto: MediaCrypto?) : Playable

    /** 本地 HLS 播放列表。 */
    data class LocalHls(val partId: Long, val playlistPath: Path, val mediaCrypto: MediaCrypto?) : Playable

    /** 云端点播：主播放走 [gatewayHost] 网关，[fallbackUrl] 与 [fallbackHeaders] 为备用地址。 */
    data class CloudVod(
        val videoId: String,
        val gatewayHost: String,
        val fallbackUrl: String,
        val fallbackHeaders: Map<String, String>,
        val ticketContext: CloudVodTicketContext?,
    ) : Playable
}
