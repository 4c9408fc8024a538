package com.yy.myuko.shared.domain.download.usecase

/** 下载前的空间估算：按文件大小或清晰度码率估单集字节数，判断剩余空间够缓存几集。 */
object DownloadSpaceEstimator {
    /** 空间不足：[fitCount] 为按顺序还能放下的集数（0 表示一集也放不下）。 */
    data class Shortfall(
        val requiredBytes: Long,
        val availableBytes: Long,
        val fitCount: Int,
    )

    /**
     * A known file size wins. Otherwise the duration in seconds times the bitrate of the quality
     * rank; an unknown duration gives 0.
     */
    fun estimateEpisodeBytes(fileSize: Long?, qualityRank: Int, durationSeconds: Long): Long {
        if (fileSize != null && fileSize > 0L) return fileSize
        if (durationSeconds <= 0L) return 0L
        return durationSeconds * bitsPerSecond(qualityRank) / 8L
    }

    private fun bitsPerSecond(rank: Int): Long = when {
        rank >= 2160 -> 12_000_000L
        rank >= 1440 -> 6_000_000L
        rank >= 1080 -> 3_000_000L
        rank >= 720 -> 1_500_000L
        rank >= 480 -> 800_000L
        else -> 500_000L
    }

    /**
     * [sourceIds] holds the estimated bytes of each episode in submission order. Bytes already
     * pending in other downloads ([estimateBytes]) are taken off the free space first. An unknown
     * free space ([availableBytes] null) never reports a shortfall.
     */
    suspend fun findShortfall(
        sourceIds: List<Long>,
        estimateBytes: suspend () -> Long?,
        availableBytes: suspend () -> Long?,
    ): Shortfall? {
        val available = availableBytes() ?: return null
        val pending = (estimateBytes() ?: 0L).coerceAtLeast(0L)
        val required = pending + sourceIds.sumOf { it.coerceAtLeast(0L) }
        if (required <= available) return null
        var left = available - pending
        var fitCount = 0
        for (bytes in sourceIds) {
            if (bytes.coerceAtLeast(0L) > left) break
            left -= bytes.coerceAtLeast(0L)
            fitCount++
        }
        return Shortfall(requiredBytes = required, availableBytes = available, fitCount = fitCount)
    }
}
