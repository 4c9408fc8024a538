/*
 * A closed set of bubble skin failures, each exposing either a fixed message or a wrapped one.
 */
package com.yy.myuko.shared.domain.bubbleskin.error

import com.yy.myuko.business.base.error.GenericError

sealed interface BubbleSkinError {
    val message: String

    data object CatalogUnavailable : BubbleSkinError {
        override val message: String = "bubble skin catalog unavailable"
    }

    /**
     * The cause is private but still counts in equals, hashCode and toString, while message stays
     * fixed.
     */
    data class PersistenceFailed(private val cause: Throwable) : BubbleSkinError {
        override val message: String = "bubble skin catalog persistence failed"
    }

    data class Generic(val error: GenericError) : BubbleSkinError {
        override val message: String = error.message
    }
}
