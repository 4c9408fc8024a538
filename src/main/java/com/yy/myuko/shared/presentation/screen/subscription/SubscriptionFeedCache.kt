/*
 * Lazily builds one subscription feed loader on first access and returns the same instance to
 * every caller.
 */
package com.yy.myuko.shared.presentation.screen.subscription

import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.domain.notification.model.SubscriptionFeedResult

/**
 * 订阅 feed 全局内存缓存，按页（pageIndex）缓存。
 * 各处通过此对象共享同一个 CacheFirstLoader 实例。
 */
internal object SubscriptionFeedCache {
    val loader: CacheFirstLoader<SubscriptionFeedResult> by lazy { subscriptionFeedLoader() }
}
