package com.yy.myuko.shared.data.download.model

import kotlinx.serialization.Serializable

/** 批量下载下单结果：批次、过期时间（秒）、并发上限、余量与逐集资格。 */
@Serializable
data class BatchOrderApiData(
    val batchId: String = "",
    val expireAt: Long = 0,
    val concurrencyLimit: Int = 1,
    val quotaRemain: BatchQuotaRemainApiData = BatchQuotaRemainApiData(),
    val episodes: List<BatchOrderEpisodeApiItem> = emptyList(),
)

/** 一集的批量资格；reason 为 ok / cached / no_source / duplicate。 */
@Serializable
data class BatchOrderEpisodeApiItem(
    val episodeNum: Int = 0,
    val eligible: Boolean = false,
    val reason: String = "",
    val quality: String = "",
)
