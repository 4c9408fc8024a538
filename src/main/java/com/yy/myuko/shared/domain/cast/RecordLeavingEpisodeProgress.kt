/*
 * Wraps a progress-saving call so that a failed save never aborts the caller, while cancellation
 * still propagates.
 */
package com.yy.myuko.shared.domain.cast

import com.yy.myuko.shared.domain.playhistory.model.SavePlayHistoryInput
import java.util.concurrent.CancellationException

/**
 * 记录"离开集"的播放进度：非取消异常仅记录日志后吞掉，
 * CancellationException 重新抛出以保持取消传播。
 */
internal suspend fun recordLeavingEpisodeProgressInternal(
    recorder: suspend (SavePlayHistoryInput) -> Unit,
    input: SavePlayHistoryInput,
) {
    runCatching { recorder(input) }
        .onFailure { cause ->
            if (cause is CancellationException) {
                // Without this rethrow, runCatching would swallow coroutine cancellation.
                throw cause
            }
            castDebugLogger.w { "投屏记进度失败: episodeNum=${input.episodeNum}, error=$cause" }
        }
}
