/*
 * Keeps one registered remote like request per DanmakuLikeKey and exposes an OptimisticToggle
 * whose send step runs that request and maps its Either result into a ToggleSendResult. A request
 * has to be registered for a key before the toggle sends for it. release drops the request only
 * when the toggle reports the key as not pending.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

import arrow.core.Either
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.common.ToggleSendResult

/**
 * 点赞在途门：按 key 用 [register] 注册远端请求，由 [toggle]（[OptimisticToggle]）承载乐观切换；
 * 仍在途时 [release] 不移除已注册的请求。
 */
class DanmakuLikeInFlightGate {

    private val lock = Any()
    /**
     * Guarded by lock. A later register for the same key replaces the earlier request.
     */
    private val requests =
        HashMap<DanmakuLikeKey, suspend (String, Boolean) -> Either<DanmakuError, Unit>>()

    internal val toggle = OptimisticToggle<DanmakuLikeKey, DanmakuError, Unit>(
        { key, target, _ -> sendLike(key, target) },
        null,
        mapThrowable = { DanmakuError.LikeFailed(it.message ?: "") },
    )

    private suspend fun sendLike(key: DanmakuLikeKey, target: Boolean): ToggleSendResult<DanmakuError, Unit> {
        // Only the lookup holds the lock, so the request itself runs unlocked. A key with no
        // registered request fails at once with LikeFailed.
        val request = synchronized(lock) { requests[key] }
            ?: return ToggleSendResult.Failed(DanmakuError.LikeFailed("no request"))
        return when (val r = request(key.danmakuId, target)) {
            is Either.Right -> ToggleSendResult.Success(target)
            is Either.Left -> {
                // Errors marked as uncertain become Uncertain rather than Failed.
                if (r.value.isLikeResultUncertain()) ToggleSendResult.Uncertain(r.value)
                else ToggleSendResult.Failed(r.value)
            }
        }
    }

    fun register(key: DanmakuLikeKey, request: suspend (String, Boolean) -> Either<DanmakuError, Unit>) {
        synchronized(lock) { requests[key] = request }
    }

    fun release(key: DanmakuLikeKey) {
        // The pending check and the removal share the lock, so a concurrent register cannot slip
        // in between them.
        synchronized(lock) { if (!toggle.isPending(key)) requests.remove(key) }
    }
}
