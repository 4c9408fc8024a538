package com.yy.myuko.shared.domain.download

/** 批量下载的控制面：选集页登记待完成批次、失败分片免费重取凭证重试。 */
interface BatchDownloadControl {
    /** 用这批集号替换待完成批次（空表示没有待完成批次）。 */
    suspend fun replacePendingBatch(episodeNums: List<Int>)

    /** 已领过凭证的批量分片重新取凭证再下；没能重试时为 false。 */
    suspend fun retryClaimedBatchPart(partId: Long): Boolean
}
