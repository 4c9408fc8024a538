/*
 * Exposes a composition-local cast hint flag that defaults to false, and a suspending helper that
 * derives such a flag. The first device id that consume accepts gives true, while a timeout or a
 * flow that ends without a match gives false.
 */
package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf

import com.yy.myuko.core.platform.logger

import java.util.concurrent.CancellationException

import kotlin.time.Duration

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull

/** 投屏入口提示标志，默认 false。 */
val LocalCastEntryHint: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** 投屏入口提示是否显示：搜设备得出的标志。 */
fun castEntryHintVisible(hint: State<Boolean>): Boolean = hint.value

/** 纯选择原语：流先过谓词再取首个命中，wall clock 上限到期或流结束无命中回落 false。 */
suspend fun awaitCastEntryHint(
    deviceIds: Flow<String>,
    timeout: Duration,
    consume: (String) -> Boolean,
): Boolean = withTimeoutOrNull(timeout) {
    // A flow error other than cancellation is logged and then completes the flow, so firstOrNull
    // returns null and the result is false.
    deviceIds
        .catch { e ->
            if (e is CancellationException) throw e
            castEntryHintLogger.w { "投屏入口提示搜设备失败，按没搜到处理: reason=${e::class.simpleName}" }
        }
        // 命中（可能是 "") 转 true
        .firstOrNull { consume(it) } != null
} ?: false // 超时 null 转 false

private val castEntryHintLogger = logger("CastEntryHint")
