/*
 * Exposes one shared cache-first loader for message-center session data.
 */
package com.yy.myuko.shared.presentation.screen.msg

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.domain.notification.model.MsgCenterData

/**
 * 会话列表 loader，首次访问时懒创建。
 */
internal object MsgSessionsCache {
    /**
     * Default lazy is synchronized, so concurrent first reads all get the same loader instance.
     */
    val loader: CacheFirstLoader<MsgCenterData> by lazy { msgSessionsLoader() }
}
