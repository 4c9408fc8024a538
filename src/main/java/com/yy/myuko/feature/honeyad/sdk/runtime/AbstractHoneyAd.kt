package com.yy.myuko.feature.honeyad.sdk.runtime

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import java.util.concurrent.CancellationException

private val honeyAdLogger: Logger by lazy { logger("HoneyAdSdk") }

/**
 * Rethrows coroutine cancellation so that catch-all handlers do not swallow it. Any other
 * throwable returns normally.
 */
internal fun Throwable.throwIfCancellation() {
    if (this is CancellationException) throw this
}
