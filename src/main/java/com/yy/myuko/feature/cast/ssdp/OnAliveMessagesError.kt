/*
 * Logs why alive SSDP listening stopped, and rethrows cancellation so coroutine cancellation still
 * propagates.
 */
package com.yy.myuko.feature.cast.ssdp

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<String>.onAliveMessagesError(e: Throwable) {
    if (e is CancellationException) throw e
    discoveryLogger.w { "SSDP alive 监听中止: reason=${safeTypeName(e)}" }
}
