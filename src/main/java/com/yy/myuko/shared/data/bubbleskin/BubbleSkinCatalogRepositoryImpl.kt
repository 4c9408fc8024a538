/*
 * Holds the bubble-skin catalog in a StateFlow seeded from the local cache. Each successful
 * refresh replaces the flow's value and writes the raw reply back to the cache. Two on-demand
 * triggers call refresh: a style missing from the catalog and an image reported as rejected. Both
 * skip blank ids and offline states. Both record what they already asked for in a set under one
 * lock, so a repeat does not fetch again.
 */
package com.yy.myuko.shared.data.bubbleskin

import arrow.core.Either
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.bubbleskin.api.BubbleSkinCatalogApi
import com.yy.myuko.shared.data.bubbleskin.local.BubbleSkinSettings
import com.yy.myuko.shared.data.bubbleskin.mapper.toDomain
import com.yy.myuko.shared.domain.bubbleskin.BubbleSkinCatalogRepository
import com.yy.myuko.shared.domain.bubbleskin.error.BubbleSkinError
import com.yy.myuko.shared.domain.bubbleskin.model.BubbleSkinCatalog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private val repositoryLogger = logger("BubbleSkinCatalogRepository")

/**
 * 气泡皮肤目录：先读本地缓存，[refresh] 拉服务端并写回缓存。按需刷新（缺样式 / 图片被拒）离线时不发，
 * 缺样式每个网络代次每个 id 只刷一次，图片被拒每个 id + 图片地址只刷一次。
 */
class BubbleSkinCatalogRepositoryImpl(
    private val api: BubbleSkinCatalogApi,
    private val cache: BubbleSkinSettings,
    private val isOnline: () -> Boolean,
) : BubbleSkinCatalogRepository {
    // A missing or unreadable cache gives null instead of failing construction.
    private val mutableCatalog = MutableStateFlow(runCatching { cache.readCatalog()?.toDomain() }.getOrNull())
    override val catalog: StateFlow<BubbleSkinCatalog?> = mutableCatalog.asStateFlow()

    private val lock = Any()
    // Keyed by network generation and style id, so a new generation lets the same missing style
    // refresh once more.
    private val missRefreshed = mutableSetOf<Pair<Int, String>>()
    // Keyed by style id and image URL. Neither set is cleared in this class, so each entry allows
    // one refresh per instance.
    private val rejectedRefreshed = mutableSetOf<Pair<String, String>>()

    override suspend fun refresh(): Either<BubbleSkinError, BubbleSkinCatalog> =
        api.getCatalog().fold(
            { error -> Either.Left(BubbleSkinError.Generic(error.toGenericError())) },
            { data ->
                val domain = data.toDomain()
                // The flow is updated before the cache write. A failed write still leaves the new
                // catalog in memory, while the result is PersistenceFailed.
                mutableCatalog.value = domain
                runCatching { cache.writeCatalog(data) }.fold(
                    { Either.Right(domain) },
                    { e ->
                        repositoryLogger.w(e) { "气泡皮肤目录写入本地失败" }
                        Either.Left(BubbleSkinError.PersistenceFailed(e))
                    },
                )
            },
        )

    override suspend fun refreshOnMiss(styleId: String, networkGeneration: Int) {
        // Also returns early when the style is already in the catalog.
        if (styleId.isBlank() || catalog.value?.findStyle(styleId) != null || !isOnline()) return
        // add returns false for a pair already present. The pair is recorded before refresh, so a
        // failed refresh is not retried in that generation.
        val first = synchronized(lock) { missRefreshed.add(networkGeneration to styleId) }
        if (!first) return
        refresh().onLeft { repositoryLogger.w { "气泡皮肤 $styleId 缺失，刷新目录失败: ${it.message}" } }
    }

    override suspend fun refreshOnImageRejected(styleId: String, imageUrl: String) {
        if (styleId.isBlank() || !isOnline()) return
        val first = synchronized(lock) { rejectedRefreshed.add(styleId to imageUrl) }
        if (!first) return
        refresh().onLeft { repositoryLogger.w { "气泡皮肤 $styleId 图片被拒，刷新目录失败: ${it.message}" } }
    }
}
