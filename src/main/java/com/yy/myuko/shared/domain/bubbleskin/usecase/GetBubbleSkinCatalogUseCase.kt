/*
 * Wraps a catalog refresh as a use case and adds a prefetch helper that retries once after
 * connectivity returns.
 */
package com.yy.myuko.shared.domain.bubbleskin.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.bubbleskin.BubbleSkinCatalogRepository
import com.yy.myuko.shared.domain.bubbleskin.error.BubbleSkinError
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinCatalog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** 拉取气泡皮肤目录。 */
class GetBubbleSkinCatalogUseCase(
    private val repository: BubbleSkinCatalogRepository,
) {
    suspend operator fun invoke(): Either<BubbleSkinError, BubbleSkinCatalog> = repository.refresh()
}

/**
 * 预拉目录：先试一次；失败时等到在线（已在线则立即）再试一次。返回最后一次是否成功。
 */
suspend fun prefetchBubbleSkinCatalogWithRecovery(
    online: Flow<Boolean>,
    attempt: suspend () -> Boolean,
): Boolean {
    if (attempt()) return true
    // Suspends until online yields a true value. A flow that replays true at once lets the retry
    // run immediately; one that never yields true keeps this call suspended.
    online.first { it }
    // At most two attempts run, and the second result is returned as is.
    return attempt()
}
