/*
 * Pairs a cached value with the millisecond time it was saved.
 */
package com.yy.myuko.shared.data.welfare.local

data class WelfarePageCacheEntry<T>(
    val value: T,
    val savedAtMs: Long,
)
