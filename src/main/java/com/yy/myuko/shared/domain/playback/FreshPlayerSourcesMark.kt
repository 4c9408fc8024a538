package com.yy.myuko.shared.domain.playback

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** 协程上下文标记：带上时拉取线路目录旁路缓存（不旁路预拉槽）。 */
class FreshPlayerSourcesMark : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<FreshPlayerSourcesMark>
}
