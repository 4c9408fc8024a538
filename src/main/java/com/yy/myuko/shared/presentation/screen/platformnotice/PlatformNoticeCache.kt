/*
 * Shares one process-wide cache-first platform notice loader, built on first access of loader. It
 * is keyed by the account owner and uses the records refresh policy.
 */
package com.yy.myuko.shared.presentation.screen.platformnotice

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.presentation.common.koinAccountOwner
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.domain.notice.model.Notice

/**
 * 平台公告列表的全局共享加载器，首次使用时创建。
 */
object PlatformNoticeCache {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still build one loader.
     */
    val loader: CacheFirstLoader<List<Notice>> by lazy { platformNoticeLoader() }
}

/** The platform notice list loader, kept per account in memory. */
internal fun platformNoticeLoader(): CacheFirstLoader<List<Notice>> =
    CacheFirstLoader(name = "cfPlatformNotice", ownerKey = koinAccountOwner, refreshPolicy = CacheRefreshPolicy.records)
