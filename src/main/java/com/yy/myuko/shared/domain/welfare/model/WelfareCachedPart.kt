/*
 * Wraps a cached value of any type together with the epoch-millisecond time it was saved.
 */
package com.yy.myuko.shared.domain.welfare.model

data class WelfareCachedPart<T>(
    val value: T,
    val savedAtEpochMs: Long,
)
