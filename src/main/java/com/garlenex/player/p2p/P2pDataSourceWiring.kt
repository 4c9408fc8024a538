package com.garlenex.player.p2p

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource

/**
 * [P2pManager] → Media3 [DataSource.Factory] 的连线点。
 *
 * HLS `.m3u8` 走 [P2pHlsDataSourceFactory], 其余媒体文件走 [P2pByteRangeDataSourceFactory]
 * (字节区间模式 chunkSize 当前硬编码 1 MiB)。
 *
 * P2P 是纯加速层: 拿不到通道时直接返回 `upstream`; 整条 P2P 链外层再包一层
 * [P2pSafeDataSourceFactory]。
 */
@UnstableApi
internal object P2pDataSourceWiring {

    /**
     * @param url       源站 URL; 去掉 query 后以 `.m3u8` 结尾视为 HLS。
     * @param upstream  基底 Factory, 回源字节全走它。
     * @param piece     透传给 [P2pManager.channelFor]; null/空 = 不启用 P2P, 原样返回 upstream。
     * @param log       日志回调, 默认 no-op。
     */
    fun wrap(
        url: String,
        upstream: DataSource.Factory,
        piece: String? = null,
        log: (String) -> Unit = {},
    ): DataSource.Factory {
        if (piece.isNullOrBlank()) return upstream
        val isHls = url.substringBefore('?').endsWith(".m3u8", ignoreCase = true)
        val mode = if (isHls) P2pMode.HLS else P2pMode.BYTE_RANGE
        // 取通道失败降级纯 origin, 永不抛阻断播放。
        val handle = runCatching {
            P2pManager.channelFor(url, mode, seed = piece)
        }.getOrNull() ?: return upstream
        val p2p: DataSource.Factory = if (isHls) {
            P2pHlsDataSourceFactory(handle, url, log, upstream)
        } else {
            // 字节区间模式固定 1 MiB chunk
            P2pByteRangeDataSourceFactory(url, handle, 1048576L, log, upstream)
        }
        return P2pSafeDataSourceFactory(p2p, upstream, log)
    }
}
