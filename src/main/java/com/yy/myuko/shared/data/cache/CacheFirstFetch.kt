package com.yy.myuko.shared.data.cache

/** A fetch result: either a changed value or not modified. */
sealed interface CacheFirstFetch<out T> {
    data class Changed<T>(val value: T) : CacheFirstFetch<T>

    /**
     * Typed as Nothing, so one object serves every T.
     */
    data object NotModified : CacheFirstFetch<Nothing>
}
