/*
 * Marker elements put in a coroutine context to change how catalog and resolve code behave for
 * that coroutine; code finds them through their Key.
 */
package com.yy.myuko.shared.domain.playback

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 协程上下文标记：带上时拉取线路目录旁路缓存（不旁路预拉槽）。 */
class FreshPlayerSourcesMark : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so context[FreshPlayerSourcesMark] finds the mark.
     */
    companion object Key : CoroutineContext.Key<FreshPlayerSourcesMark>
}

/** 协程上下文标记：带上时本次解析为预取（不抢签名、不计正式起播）。 */
class ResolvePrefetchMark : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<ResolvePrefetchMark>
}

/** 当前协程是否在预取解析中。 */
suspend fun isResolvePrefetch(): Boolean = kotlin.coroutines.coroutineContext[ResolvePrefetchMark.Key] != null
