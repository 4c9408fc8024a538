/*
 * Models an ad operation's outcome as either a Success holding a value or a Failure holding an
 * AdError.
 */
package com.yy.myuko.feature.ad.facade

public sealed interface AdResult<out T> {
    public data class Success<T>(
        public val value: T,
    ) : AdResult<T>

    /**
     * Because Failure is an AdResult<Nothing> and T is covariant, one Failure fits any
     * AdResult<T>.
     */
    public data class Failure(
        public val error: AdError,
    ) : AdResult<Nothing>
}
