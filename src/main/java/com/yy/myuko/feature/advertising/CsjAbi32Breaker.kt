/*
 * Disables the 32-bit ad ABI mode when a CSJ/Pangle linkage crash hits a 32-bit process, and
 * remembers that crash by app version code. install runs once: it trips at once if
 * SharedPreferences hold a crash for the current version, or, in Abi32Filtered mode, it chains a
 * default uncaught-exception handler. That handler uses isCsjNativeCrash and summary, stores the
 * result, then calls trip. trip sets AdAbiGate.abi32Mode to Disabled under a lock and reports
 * through AdFirmBreaker.
 */
package com.yy.myuko.feature.advertising

import android.content.Context
import android.os.Build
import android.os.Process
import com.yy.myuko.core.platform.logger
import kotlin.system.exitProcess

/**
 * CsjAbi32Breaker: 32bit 进程里 CSJ/Pangle 不兼容时熔断 ABI 32 变体；崩溃按当前版本号记下，同版本再启动直接熔断。
 */
object CsjAbi32Breaker {

    private val log = logger("Advertising.CsjAbi32Breaker")
    /**
     * Set first, so every later install call returns at once, even after an early exit on a 64-bit
     * process or a failed install.
     */
    @Volatile private var installed = false

    private val CSJ_PREFIXES = listOf(
        "com.bytedance.sdk.openadsdk.",
        "com.bytedance.pangle.",
        "",
        "com.pangle.",
        "",
        "com.windmill.gromore.",
    )

    /**
     * Any failure yields 0, which install treats as unknown, so it never matches a stored trip.
     */
    private fun versionCode(context: Context): Long = runCatching {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    }.getOrDefault(0L)

    fun install(context: Context) {
        if (installed) return
        installed = true
        // If the 64-bit probe throws, the process is treated as 32-bit and the breaker stays
        // armed.
        if (runCatching { AdAbiGate.is64BitProcess() }.getOrDefault(false)) return
        runCatching {
            val appCtx = context.applicationContext ?: context
            val prefs = appCtx.getSharedPreferences("", Context.MODE_PRIVATE)
            val vc = versionCode(appCtx)
            // A crash stored for this exact version trips before any ad SDK runs again; after an
            // update (stored 120, running 121) the values differ and the breaker re-arms.
            if (vc > 0L && prefs.getLong("tripped_vc", -1L) == vc) {
                trip("prev_crash", prefs.getString("detail", null).orEmpty())
                return
            }
            if (AdAbiGate.mode != AdAbiGate.Mode.Abi32Filtered) return
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                try {
                    if (isCsjNativeCrash(throwable)) {
                        val detail = summary(throwable)
                        // commit() writes synchronously because the process is about to die.
                        prefs.edit()
                            .putLong("tripped_vc", vc)
                            .putString("detail", detail)
                            .commit()
                        trip("crash", detail)
                    }
                } catch (_: Throwable) {
                }
                previous?.uncaughtException(thread, throwable)
                    ?: run { Process.killProcess(Process.myPid()); exitProcess(10) }
            }
        }.onFailure { log.w("abi32_csj_trip install failed: ${it.message}") }
    }

    /**
     * Scans at most 8 causes and returns true only when some level is a LinkageError and some
     * level, not necessarily the same one, mentions pangle or has a frame from CSJ_PREFIXES.
     */
    internal fun isCsjNativeCrash(throwable: Throwable): Boolean {
        var sawLinkage = false
        var sawCsj = false
        var current: Throwable? = throwable
        var depth = 0
        while (current != null && depth < 8) {
            if (current is LinkageError) sawLinkage = true
            val message = current.message
            if (message?.contains("pangle", ignoreCase = true) == true) sawCsj = true
            if (current.stackTrace.any { element ->
                    CSJ_PREFIXES.any { element.className.startsWith(it) }
                }) {
                sawCsj = true
            }
            val next = current.cause
            // A self-cause ends the walk; longer cycles stop at the depth limit.
            current = if (next === current) null else next
            depth++
        }
        return sawLinkage && sawCsj
    }

    internal fun summary(throwable: Throwable): String {
        // Takes the deepest cause within 8 levels, e.g. a RuntimeException caused by
        // UnsatisfiedLinkError yields the UnsatisfiedLinkError.
        val root = generateSequence(throwable) { it.cause.takeIf { cause -> cause !== it } }.take(8).last()
        return "${root::class.java.simpleName}:${root.message.orEmpty()}".take(200)
    }

    /**
     * Returns true only for the call that switches abi32Mode to Disabled; repeat trips and 64-bit
     * processes return false without logging or reporting.
     */
    fun trip(reason: String, detail: String): Boolean {
        if (runCatching { AdAbiGate.is64BitProcess() }.getOrDefault(false)) return false
        synchronized(this) {
            if (AdAbiGate.abi32Mode == AdAbiGate.Mode.Disabled) return false
            AdAbiGate.abi32Mode = AdAbiGate.Mode.Disabled
        }
        log.w("abi32_csj_trip reason=$reason detail=$detail")
        runCatching {
            AdFirmBreaker.report(AdFirmBreakerReport(
                "",
                reason,
                0,
                mapOf("" to "32", "detail" to detail.take(200)),
            ))
        }
        return true
    }
}
