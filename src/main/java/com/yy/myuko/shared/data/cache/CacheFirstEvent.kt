/*
 * Defines a closed set of five event outcomes, so a `when` over them needs no else branch.
 */
package com.yy.myuko.shared.data.cache

sealed interface CacheFirstEvent<out T> {
    data class Updated<T>(val value: T) : CacheFirstEvent<T>

    data object Unchanged : CacheFirstEvent<Nothing>

    /**
     * Both fields are nullable, and `error` accepts any type.
     */
    data class Failed<T>(val error: Any?, val cached: T?) : CacheFirstEvent<T>

    data object Skipped : CacheFirstEvent<Nothing>

    data object Discarded : CacheFirstEvent<Nothing>
}
