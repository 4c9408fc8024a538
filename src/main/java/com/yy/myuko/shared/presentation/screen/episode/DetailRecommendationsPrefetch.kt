/*
 * Prefetches recommendations for a detail page before it opens. prefetch first asks the memo, and
 * a fresh result there means no network call; otherwise it hands fetch to the shared slots
 * together with the current owner. take later waits up to 2.5 seconds for that video's slot and
 * returns only a successful result.
 */
package com.yy.myuko.shared.presentation.screen.episode

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.data.video.VideoDetailPrefetchSlots
import com.yy.myuko.shared.domain.home.model.RecommendationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

private val recsPrefetchLog = Logger.withTag("DetailRecsPrefetch")

internal class DetailRecommendationsPrefetch(
    private val fetch: suspend (videoId: String) -> Either<GenericError, RecommendationResult>,
    // null 時 prefetch 不做 memo 檢查。
    private val memo: DetailRecommendationsMemo?,
    // 目前的 owner；memo 檢查與 slot 皆以此分區。
    private val ownerKey: () -> String?,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val slots: VideoDetailPrefetchSlots<Either<GenericError, RecommendationResult>> =
        VideoDetailPrefetchSlots(scope),
) {

    /**
     * 啟動該支 videoId 的推薦 prefetch；memo 已有結果時直接跳過。
     */
    fun prefetch(videoId: String) {
        val owner = ownerKey()
        // memo.get also promotes a fresh disk hit into memory; a null owner always misses here, so
        // the fetch still starts.
        if (memo?.get(owner, videoId) != null) {
            recsPrefetchLog.i { "event=recs_prefetch_skip videoId=$videoId reason=memo" }
        } else {
            val started = slots.prefetch(videoId, owner) {
                fetch(videoId)
            }
            recsPrefetchLog.i { "event=recs_prefetch_start videoId=$videoId started=$started" }
        }
    }

    /**
     * 取回 prefetch 的推薦結果。沒有 slot 回 null；失敗結果同樣回 null 並記 log。
     */
    suspend fun take(
        videoId: String,
        epoch: String,
    ): RecommendationResult? {
        // A timeout and an empty slot both end as null, so the caller cannot tell them apart.
        val taken = withTimeoutOrNull(2500L) {
            slots.take(videoId, epoch) { outcome, sincePrefetchMs, inFlight ->
                recsPrefetchLog.i {
                    "event=recs_prefetch_take videoId=$videoId outcome=${outcome.label} " +
                        "sincePrefetchMs=$sincePrefetchMs inFlight=$inFlight"
                }
            }
        } ?: return null
        // A failed (Left) fetch becomes null here, so the caller treats it like a miss and fetches
        // again.
        val result = taken.getOrNull()
        if (result == null) {
            recsPrefetchLog.i { "event=recs_prefetch_take videoId=$videoId outcome=hit_failed_refetch" }
        }
        return result
    }
}
