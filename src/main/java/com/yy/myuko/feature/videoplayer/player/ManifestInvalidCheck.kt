/*
 * Handles a manifest-invalid report from a gateway: it always logs the report. It fails playback
 * only when that gateway is still the session root by identity and no first frame has rendered
 * yet.
 */
package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.GarlenexError
import kotlinx.coroutines.CoroutineScope

/**
 * 抽自 [MyukoGarlenexMediampPlayer.watchManifestInvalid] 内部 lambda。
 */
internal fun MyukoGarlenexMediampPlayer.checkManifestInvalid(
    scope: CoroutineScope,
    gateway: GarlenexPlaybackGateway,
    host: String,
    bytes: Int
) {
    // 只有仍是当前会话的 gateway 才处理。
    val sameSessionManifestInvalid = sessionRootGateway === gateway
    MyukoGarlenexMediampPlayer.logger.i {
        "GarlenexPlayer event=manifest_invalid host=$host bytes=$bytes" +
            " sameSession=$sameSessionManifestInvalid" +
            " rendered=${firstFrameRenderedState.value} player=${scope.hashCode()}"
    }
    // Once the first frame has rendered, or the gateway has been replaced, the report is only
    // logged.
    if (sameSessionManifestInvalid && !firstFrameRenderedState.value) {
        // 首帧前失败：清掉启动 URI 标记后按失效 gateway 处理。
        singleStartupRoundUri = null
        failOnDeadGateway(
            GarlenexError.ManifestParseFailed(
                url = "manifest_invalid: host=$host bytes=$bytes"
            ),
            tag = "manifest_invalid"
        )
    }
}
