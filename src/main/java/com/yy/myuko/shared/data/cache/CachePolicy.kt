/*
 * Broadcasts the names of purged caches on a hot flow that replays nothing. tryEmit never
 * suspends, and a name sent while nobody is collecting is lost.
 */
package com.yy.myuko.shared.data.cache

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** 缓存清理的通知：清掉某类缓存后广播其名字，持有该缓存的页面据此重载。 */
object CachePolicy {
    private val purged = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val purgedCaches: SharedFlow<String> = purged.asSharedFlow()

    fun notifyPurged(name: String) {
        purged.tryEmit(name)
    }
}
