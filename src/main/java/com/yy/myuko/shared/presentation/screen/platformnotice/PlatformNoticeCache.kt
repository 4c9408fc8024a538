package com.yy.myuko.shared.presentation.screen.platformnotice

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.domain.notice.model.Notice

/**
 * 平台公告列表的全局共享加载器，首次使用时创建。
 */
object PlatformNoticeCache {
    /**
     * The default lazy is synchronized, so concurrent first reads share one loader.
     */
    val loader: CacheFirstLoader<List<Notice>> by lazy { platformNoticeLoader() }
}
