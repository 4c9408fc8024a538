package com.yy.myuko.shared.presentation.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.domain.auth.AuthRepository

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

import org.koin.core.Koin
import org.koin.mp.KoinPlatform

/**
 * 首屏「本地缓存先出」共享支撑。
 *
 * - [OnAppForeground]：App **前台回流**触发回调。
 *   判据用 `ON_STOP → ON_START`（**回流**），而非裸 `ON_START`：没有先前 `ON_STOP` 的首次 `ON_START` 被跳过。
 *   `rememberUpdatedState` 让回调始终指向最新 lambda，避免闭包陈旧。
 *
 * - [koinAccountOwner]：当前登录态对应的缓存 owner 键。
 *
 * - [readNow]：同步跑一段挂起读。
 */

/** 当前登录态对应的缓存 owner 键；Koin 未就绪、取不到 AuthRepository 或登录态时为 null。 */
internal val koinAccountOwner: () -> String? = {
    ::koinOrNull.invoke()?.scopeRegistry?.rootScope?.getOrNull<AuthRepository>()?.loginState?.value
        ?.let(RawResponseCache::ownerKeyOf)
}

/**
 * Any exception while looking up Koin becomes null, so callers only ever check for null.
 */
internal fun koinOrNull(): Koin? =
    runCatching { KoinPlatform.getKoinOrNull() }.getOrNull()

/**
 * 跑一段挂起读（[RawResponseCache.get] 等只读），同步返回结果或 null。
 *
 * 用 `startCoroutine` + 直取结果：块在调用线程内同步完成时返回其值；
 * 若块**挂起**（尚未完成）或以失败结束，返回 null。
 */
internal fun <T> readNow(block: suspend () -> T?): T? {
    var result: Result<T?>? = null
    block.startCoroutine(object : Continuation<T?> {
        // No dispatcher here: the block runs on the calling thread until its first real
        // suspension.
        override val context: CoroutineContext = EmptyCoroutineContext

        override fun resumeWith(rs: Result<T?>) {
            result = rs
        }
    })
    // Null covers three cases that look the same: the block suspended, failed, or returned null. A
    // later resume writes result only after it was read, so that value is lost.
    return result?.getOrNull()
}

/**
 * App 前台回流时触发 [onForeground]。详见文件头"判据用 ON_STOP → ON_START"。
 *
 * 调用方在自己的 Composable 里调用；副作用（订阅生命周期）由内部 `DisposableEffect` 管理。
 */
@Composable
fun OnAppForeground(onForeground: () -> Unit) {
    // `rememberUpdatedState` 让 observer 内拿到**最新** lambda（onForeground 每次重组可能不同）。
    val currentOnForeground by rememberUpdatedState(onForeground)
    // Keyed on Unit, so the observer is added once per entry into composition. Lambda changes
    // reach it through currentOnForeground instead.
    DisposableEffect(Unit) {
        val lifecycle = platformLifecycleOwner.lifecycle
        // `observer` 内 `wasStopped` 是单次注册的局部 var；捕获在 closure 里。
        var wasStopped = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> wasStopped = true
                Lifecycle.Event.ON_START -> {
                    if (wasStopped) {
                        // Reset so each ON_STOP allows exactly one callback, on the next ON_START.
                        wasStopped = false
                        currentOnForeground()
                    }
                    // 首次 ON_START（无先前 ON_STOP）：跳过。
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}
