/*
 * Logs the app id and resumes the suspended initialize call with a successful Result, but only
 * while its continuation is still active.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class InitializeSuccessCallback(
    private val continuation: CancellableContinuation<Result<Unit>>,
    private val config: AdvertisingPortConfig
) : () -> Unit {

    override fun invoke() {
        toBidDebugLogger.d {
            "port initialize success, appId=${config.appId}"
        }
        if (continuation.isActive) {
            continuation.resume(Result.success(Unit))
        }
    }
}
