/*
 * Loads a native library at most once per process and reports whether it is loaded. On the first
 * successful load it asks the network hooks to resync and prewarms the core fingerprint.
 */
package com.yy.myuko.component.ktor.addressing

import android.os.Build
import co.touchlab.kermit.Logger
import com.yy.myuko.component.ktor.addressing.rdic.prewarmCoreSoFingerprint
import java.util.concurrent.atomic.AtomicBoolean

private val garlenexLoaded = AtomicBoolean(false)

private val loadFailureLogged = AtomicBoolean(false)

/**
 * Once any load has succeeded, later calls return true without loading libName. A failed load
 * returns false and is tried again on the next call, but only the first failure is logged and
 * recorded.
 */
fun ensureGarlenexLoaded(libName: String): Boolean {
    if (garlenexLoaded.get()) return true
    try {
        System.loadLibrary(libName)
    } catch (t: Throwable) {
        if (loadFailureLogged.compareAndSet(false, true)) {
            runCatching {
                Logger.withTag("GarlenexLib").w {
                    "garlenex_load_fail lib=$libName err=${t.javaClass.simpleName} msg=${t.message?.headTail()} " +
                        "abis=${Build.SUPPORTED_ABIS.joinToString(",")} is64=${android.os.Process.is64Bit()}"
                }
            }
            GarlenexLib.recordLoadFailure(libName, t)
        }
        return false
    }
    // Only the thread that flips the flag runs the post-load steps, even if several loads succeed
    // at once.
    if (garlenexLoaded.compareAndSet(false, true)) {
        runCatching { GarlenexNetworkHook.requestResync("lib_loaded") }
        runCatching { GarlenexRealProbeHook.resync() }
        runCatching { GarlenexFastRejectHook.resync() }
        prewarmCoreSoFingerprint()
    }
    return true
}

/**
 * A 500-char message becomes its first 120 chars, an ellipsis and its last 200.
 */
private fun String.headTail(head: Int = 120, tail: Int = 200): String =
    if (length <= head + tail) this else take(head) + "…" + takeLast(tail)

fun isGarlenexLoaded(): Boolean = garlenexLoaded.get()
