/*
 * Fetches splash content, retrying only while the channel is disconnected, then preloads its image
 * and writes the content to the returning cache once the download succeeds. Results and errors are
 * never handed to the caller; each outcome either updates the cache, clears it or leaves it
 * untouched, and is logged. A confirmed absence of splash data or a blank image URL clears the
 * cache, while transient failures keep the old entry.
 */
package com.yy.myuko.shared.domain.splash.usecase

import arrow.core.getOrElse
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.common.STARTUP_PREFETCH_RETRY_BACKOFF_MS
import com.yy.myuko.shared.domain.common.isChannelDisconnected
import com.yy.myuko.shared.domain.common.retryWhileChannelDisconnected
import com.yy.myuko.shared.domain.splash.SplashImagePreloader
import com.yy.myuko.shared.domain.splash.SplashRepository
import com.yy.myuko.shared.domain.splash.error.SplashError

/**
 * 开屏预取用例：拉取开屏配置（通道断开时重试）→ 预下载图片 → 写入返回缓存。
 *
 * 不做时间窗校验，也不向上抛错：结果只通过缓存写入 / 缓存清除体现。
 * - [SplashError.Generic]：瞬时故障仅记录日志、保留旧缓存。
 * - [SplashError.NoSplashDataError]：服务端确证当下无可用开屏，清除返回缓存。
 */
class SplashPrefetchUseCase(
    private val repository: SplashRepository,
    private val imagePreloader: SplashImagePreloader,
) {
    private val logger = logger("SplashPrefetch")

    /**
     * Returns Unit, so callers can observe the outcome only through what the repository's
     * returning cache holds afterwards.
     */
    suspend operator fun invoke() {
        // 仅对通道断开做有限重试，其他错误交由下方 Generic / NoSplash 分支处理。
        val data = retryWhileChannelDisconnected(
            shouldRetry = { it is SplashError.Generic && it.error.isChannelDisconnected() },
            onRetry = { attempt, delayMs, error ->
                logger.w { "开屏预取通道断开，${delayMs}ms 后第 $attempt/${STARTUP_PREFETCH_RETRY_BACKOFF_MS.size} 次重试: $error" }
            },
        ) { repository.fetchSplashContent() }.getOrElse { error ->
            when (error) {
                // Only this branch and a blank image URL remove the cached entry; every other
                // failure path leaves it in place.
                SplashError.NoSplashDataError -> {
                    // 服务端确证无可用开屏：清除旧缓存。
                    repository.clearReturningCache()
                    logger.d { "服务端确证无可用开屏，已清除旧缓存" }
                }
                is SplashError.Generic -> {
                    // 仅记录、保持原状：旧缓存保留。
                    logger.d { "开屏预取发生临时故障，保留旧缓存: $error" }
                }
            }
            // This is a non-local return, allowed because getOrElse is inline; it leaves invoke,
            // so nothing below runs when the fetch failed.
            return
        }

        // imageUrl 为空说明开屏无法渲染，等同无可用开屏 → 清空旧缓存。
        if (data.imageUrl.isBlank()) {
            // A whitespace-only URL such as "  " counts as blank, so that content is handled like
            // NoSplashDataError rather than being cached.
            repository.clearReturningCache()
            logger.w { "开屏预取结果缺少图片地址，已按无可用开屏清除旧缓存" }
            return
        }

        // The cache is written only after preload reports true, so a new entry never replaces the
        // old one unless its image was fetched.
        val downloaded = imagePreloader.preload(data.imageUrl)
        if (downloaded) {
            // 写入返回缓存，供下次冷启动直接使用。
            repository.writeReturningCache(data)
            logger.d { "开屏预取完成并写入缓存" }
        } else {
            // 图未下载到时保留旧缓存，下次启动再取。
            logger.w { "开屏图预下载失败，保留旧缓存，下次启动再取" }
        }
    }
}
