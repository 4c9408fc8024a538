/*
 * Models splash failures as a closed set: a wrapped generic error that reuses its message, or the
 * single no-splash-data case.
 */
package com.yy.myuko.shared.domain.splash.error

import com.yy.myuko.business.base.error.GenericError

sealed class SplashError(
    private val message: String,
) {
    data class Generic(
        val error: GenericError,
    ) : SplashError(error.message)

    data object NoSplashDataError : SplashError(message = "没有开屏数据") {
        override fun toString(): String = "NoSplashDataError"
    }
}
