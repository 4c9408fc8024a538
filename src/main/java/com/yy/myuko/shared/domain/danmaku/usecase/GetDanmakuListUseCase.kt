/*
 * Adapts the repository's Either into a Kotlin Result for callers that work with Result.
 */
package com.yy.myuko.shared.domain.danmaku.usecase

import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.episode.model.EpisodeKey

/**
 * 拉取一话的弹幕：全部，或 [startMs] 起、[endMs] 前的一段。失败时结果带着 [DanmakuError.LoadFailed] 的文案。
 */
class GetDanmakuListUseCase(
    private val repository: DanmakuRepository,
) {
    /**
     * A Left becomes a failure holding an IllegalStateException whose message is the message of
     * LoadFailed built from the error's toString; the error object itself is not kept as a cause.
     */
    suspend operator fun invoke(episodeKey: EpisodeKey, startMs: Long? = null, endMs: Long? = null): Result<List<Danmaku>> =
        repository.getDanmakuList(episodeKey, startMs, endMs).fold(
            ifLeft = { error -> Result.failure(IllegalStateException(DanmakuError.LoadFailed(error.toString()).message)) },
            ifRight = { Result.success(it) },
        )
}
