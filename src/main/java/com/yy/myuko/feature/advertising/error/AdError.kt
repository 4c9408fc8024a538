package com.yy.myuko.feature.advertising.error

/**
 * An ad SDK failure: its [code] and the SDK's [message]. Known codes have their own case
 * ([fromCode]); any other code is [Unknown].
 */
sealed class AdError(val code: Int) {
    var message: String? = null

    /** No ad to serve (the SDK's no-fill code). */
    data object ErrorAdNoFill : AdError(NO_FILL_CODE)

    class Unknown(code: Int, message: String?) : AdError(code) {
        init {
            this.message = message
        }

        override fun toString(): String = "Unknown(code=$code, message=$message)"
    }

    companion object {
        /** The SDK's no-fill code, also used for the local no-fill ([com.yy.myuko.feature.advertising.Abi32LocalNoFill]). */
        const val NO_FILL_CODE: Int = 700000

        /** The known case of [code]; null when the code is not one of them. */
        fun fromCode(code: Int): AdError? = when (code) {
            NO_FILL_CODE -> ErrorAdNoFill
            else -> null
        }
    }
}
