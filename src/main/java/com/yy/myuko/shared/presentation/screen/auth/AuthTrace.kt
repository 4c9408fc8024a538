package com.yy.myuko.shared.presentation.screen.auth

import kotlinx.atomicfu.atomic

/*
 * Platform trace sections of the login page (android.os.Trace). Where the platform has no trace
 * the calls do nothing.
 */

private val authTraceCookies = atomic(0)

/** A fresh cookie that pairs one async begin with its end. */
fun nextAuthTraceCookie(): Int = authTraceCookies.incrementAndGet()

fun authTraceBegin(name: String) {
    runCatching { android.os.Trace.beginSection(name.take(127)) }
}

/** Ends the latest [authTraceBegin]. */
fun authTraceEnd() {
    runCatching { android.os.Trace.endSection() }
}

fun authTraceAsyncBegin(name: String, cookie: Int) {
    runCatching { android.os.Trace.beginAsyncSection(name.take(127), cookie) }
}

fun authTraceAsyncEnd(name: String, cookie: Int) {
    runCatching { android.os.Trace.endAsyncSection(name.take(127), cookie) }
}

/** Home counts as settled for the login warm-up once its first screen settled and the splash overlay is gone. */
fun isHomeSettledForLoginPreheat(isFirstScreenSettled: Boolean, splashOverlayCompleted: Boolean): Boolean =
    isFirstScreenSettled && splashOverlayCompleted

/** What a class preload did: classes loaded, asked for, failed, and an order-sensitive signature. */
data class LoginPageClassPreload(
    val loadedCount: Int,
    val requestedCount: Int,
    val failedCount: Int,
    val signature: Int,
)
