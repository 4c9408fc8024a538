/*
 * Maps a segment number to downloaded bytes: picks a variant through the ABR controller when
 * several exist, finds the matching segment, then blocks the caller while fetchSegmentData runs on
 * the IO dispatcher, returning its possibly null result.
 */
package com.garlenex.player.internal.zqmf

import com.garlenex.player.engine.IjkEngine
import com.garlenex.player.internal.drm.VideoKey
import com.garlenex.player.zqmf.ZqmIndex
import com.garlenex.player.zqmf.ZqmSegment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * 分片下载函数：按 ABR 自适应码率选择档位，定位并下载对应分片
 */
private class SegmentFetcher(
    private val zqmIndex: ZqmIndex,
    private val ijkEngine: IjkEngine,
    private val manager: ZqmfPipelineManager,
    private val key: VideoKey
) : (Int) -> ByteArray? {
    /**
     * Example: segmentIndex 3 with variant 1 takes the first variant-1 segment whose url contains
     * "seg_3"; if none, segments[3] is used whatever its variant, throwing when out of range.
     */
    override fun invoke(segmentIndex: Int): ByteArray? {
        // ABR 自适应码率：根据当前缓冲时长选择清晰度档位
        val variantIndex = if (zqmIndex.variants.size > 1) {
            val bufferingMs = ijkEngine.bufferDuration
            val abrController = manager.container.abrController
            abrController.selectVariant(zqmIndex, bufferingMs)
        } else 0 // 单档位时直接使用第一个

        // 根据选定的 variantIndex 找到对应的分片
        val segment: ZqmSegment = zqmIndex.segments.firstOrNull { seg ->
            seg.variantIndex == variantIndex &&
            seg.url.contains("seg_$segmentIndex")
        } ?: zqmIndex.segments[segmentIndex] // 降级：按全局 index 查找

        return runBlocking(Dispatchers.IO) {
            fetchSegmentData(manager, segment, key, segmentIndex)
        }
    }
}
