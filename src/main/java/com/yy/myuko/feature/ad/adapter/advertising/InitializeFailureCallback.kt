/*
 * Turns the SDK's init-failure callback into a failed Result for the suspended initialize call,
 * logging first and keeping the numeric code as a string in an AdvertisingPortException.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class InitializeFailureCallback(
    private val continuation: CancellableContinuation<Result<Unit>>,
    private val config: AdvertisingPortConfig
) : (Int, String) -> Unit {

    override fun invoke(code: Int, message: String) {
        toBidDebugLogger.d {
            "port initialize failed, appId=${config.appId}, code=$code, message=$message"
        }
        // Resuming only while active stops a late callback from resuming a continuation that was
        // already resumed, which would throw.
        if (continuation.isActive) {
            continuation.resume(
                Result.failure(
                    AdvertisingPortException(
                        AdvertisingPortError(
                            code.toString(),
                            message
                        )
                    )
                )
            )
        }
    }
}
