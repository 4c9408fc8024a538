package com.yy.myuko.app.tinker

import android.content.Context
import android.os.Build
import android.os.Process
import com.tencent.tinker.entry.ApplicationLike
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper
import com.tencent.tinker.loader.shareutil.SharePatchFileUtil
import com.yy.myuko.app.JnaOkSampleDebug
import com.yy.myuko.component.ktor.addressing.AddressingNativeGuard
import com.yy.myuko.component.ktor.addressing.AddressingNativeResult
import dalvik.system.BaseDexClassLoader
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Boot-time setup for the JNA dispatch library: reads the environment (running ABI, tinker patch
 * version dir, loaded lib), builds the [decideJnaDispatch] verdict, writes it as system properties,
 * and wires the addressing-result handler so dispatch outcomes are reported.
 */
object JnaDispatchBootstrap {
    private const val DISPATCH_NAME = "jnidispatch"
    private const val DISPATCH_FILE = "lib${DISPATCH_NAME}.so"

    /**
     * This process's [JnaDispatchDecision], built during [install]. Volatile: [install] writes it
     * while [report] reads it on the [reportExecutor] thread. Null if [install] failed.
     */
    @Volatile
    var decision: JnaDispatchDecision? = null
        private set

    private val reportExecutor: Executor by lazy {
        // Core size 0 with an unbounded queue keeps at most one worker, so reports run one at a
        // time in submit order. The idle worker exits after the keep-alive, and as a daemon it
        // never holds the process open.
        ThreadPoolExecutor(
            0,
            1,
            REPORT_THREAD_KEEP_ALIVE_S,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable -> Thread(runnable, REPORT_THREAD_NAME).apply { isDaemon = true } },
        )
    }

    // Reads JNA's native version reflectively; empty when unavailable.
    private fun jnaNativeVersion(): String =
        runCatching { jnaNativeVersionMethod(Class.forName("com.sun.jna.Native"))?.invoke(null) as? String }
            .getOrNull()
            .orEmpty()

    private fun patchDispatchDir(versionDir: File, abi: String): String? {
        // Checked in this order, so "lib/lib/<abi>" wins when both hold the library.
        for (dir in listOf(File(versionDir, "lib/lib/$abi"), File(versionDir, "lib/$abi"))) {
            if (File(dir, DISPATCH_FILE).isFile) return dir.absolutePath
        }
        return null
    }

    private fun patchLibAbis(appLike: ApplicationLike): String {
        val abis =
            TinkerApplicationHelper.getLoadLibraryAndMd5(appLike)
                ?.keys
                .orEmpty()
                .mapNotNull { entry: String -> entry.split('/').takeIf { it.size >= 3 && it[0] == "lib" }?.get(1) }
                .distinct()
                .sorted()
        return abis.joinToString(",")
    }

    private fun patchVersionDir(appLike: ApplicationLike): File? {
        // A missing or blank version means there is no patch version directory.
        val versionName = TinkerApplicationHelper.getCurrentVersion(appLike)?.takeIf { it.isNotBlank() } ?: return null
        val patchRoot = TinkerApplicationHelper.getTinkerPatchDirectory(appLike) ?: return null
        return File(patchRoot, SharePatchFileUtil.getPatchVersionDirectory(versionName))
    }

    private fun report(
        context: Context?,
        result: AddressingNativeResult,
    ) {
        // Read the volatile once so the filter and the event line use the same snapshot.
        val decision = this.decision
        if (!shouldRecordJnaDispatch(result, decision)) return
        // Ok results are sampled; a debug override takes precedence over the stored percentage.
        val pct =
            if (result == AddressingNativeResult.Ok) {
                JnaOkSampleDebug.overridePct() ?: readJnaOkSamplePct(context?.filesDir)
            } else {
                null
            }
        // A null percentage skips sampling. Non-Ok results always get null here.
        if (pct != null) {
            val sampled =
                shouldSampleJnaDispatch(
                    result,
                    unitId = jnaSampleUnitId(context),
                    receivedAtMillis = jnaSampleDay(System.currentTimeMillis()),
                    pct = pct,
                )
            if (!sampled) return
        }
        // The native version is read from the running library at report time, only for Ok results.
        val jnaVer = if (result == AddressingNativeResult.Ok) jnaNativeVersion() else ""
        val line = jnaDispatchEventLine(result, decision, nativeVer = jnaVer, samplePct = pct)
        CrashPipelineEvents.recordJnaDispatch(jnaDispatchEventName(result), line)
    }

    fun install(
        appLike: ApplicationLike,
        context: Context?,
    ) {
        try {
            // A throwing check counts as not loaded, which also skips the patch lookups.
            val loadSuccess = runCatching { TinkerApplicationHelper.isTinkerLoadSuccess(appLike) }.getOrDefault(false)
            val base = runCatching { context?.applicationInfo?.nativeLibraryDir }.getOrNull()
            val abi = processAbi(is64Bit = Process.is64Bit(), nativeLibraryDir = base)
            val versionDir =
                if (loadSuccess) {
                    runCatching { patchVersionDir(appLike) }.getOrNull()
                } else {
                    null
                }
            // Without a known ABI, no patch directory is probed.
            val bootPath = versionDir?.let { if (abi.isNotEmpty()) patchDispatchDir(it, abi) else null }
            val loadedFrom =
                runCatching {
                    (JnaDispatchBootstrap::class.java.classLoader as? BaseDexClassLoader)?.findLibrary(DISPATCH_NAME)
                }.getOrNull()
            // The verdict depends only on loadSuccess, bootPath and abi. The diagnostics below are
            // added through copy and never change it.
            val decision = decideJnaDispatch(loadSuccess, bootPath, abi)
            // Enrich the decision with environment diagnostics.
            val findlibSrc = classifyFindLibrary(loadedFrom, versionDir?.absolutePath, base)
            val patchLibAbis = if (loadSuccess) runCatching { patchLibAbis(appLike) }.getOrDefault("") else ""
            val baseDispatchPresent = base != null && File(File(base), DISPATCH_FILE).isFile
            val rom = runCatching { sanitizeRom(Build.DISPLAY) }.getOrDefault("")
            val decided =
                decision.copy(
                    findlibSrc = findlibSrc,
                    patchLibAbis = patchLibAbis,
                    baseDispatchPresent = baseDispatchPresent,
                    rom = rom,
                )
            // Properties are written before the decision is published. If writing throws, the
            // catch leaves decision null.
            applyJnaDispatchProperties(decided) { key, value -> System.setProperty(key, value) }
            this.decision = decided
        } catch (_: Throwable) {
            // A failure here must never abort boot; the decision stays null.
            this.decision = null
        }
        // Registered outside the try, so dispatch results are still reported after a failed
        // install; report then sees a null decision.
        AddressingNativeGuard.setOnResult(
            jnaDispatchResultHandler(reportExecutor) { result -> report(context, result) },
        )
    }

    private const val REPORT_THREAD_NAME = "jna-dispatch-report"
    private const val REPORT_THREAD_KEEP_ALIVE_S = 5L
}

/** Event name of a dispatch result, e.g. "jna_dispatch_ok". */
internal fun jnaDispatchEventName(result: AddressingNativeResult): String =
    "jna_dispatch_" + (result::class.simpleName ?: "unknown").lowercase()

/** A failed install (no decision) is still recorded when the native call did not succeed. */
internal fun shouldRecordJnaDispatch(result: AddressingNativeResult, decision: JnaDispatchDecision?): Boolean =
    decision != null || result != AddressingNativeResult.Ok

/** One line with the result, the decision's fields and the native version. */
internal fun jnaDispatchEventLine(
    result: AddressingNativeResult,
    decision: JnaDispatchDecision?,
    nativeVer: String,
    samplePct: Int?,
): String = withSamplePct(
    buildString {
        append("result=").append(result::class.simpleName)
        if (decision != null) {
            append(" patched=").append(decision.patched)
            append(" abi=").append(decision.abi)
            append(" nosys=").append(decision.setNosys)
            append(" loaded=").append(decision.loadedFrom)
            append(" findlib=").append(decision.findlibSrc)
            append(" patch_dispatch=").append(decision.patchDispatchPresent)
            append(" patch_abis=").append(decision.patchLibAbis)
            append(" base_dispatch=").append(decision.baseDispatchPresent)
            append(" rom=").append(decision.rom)
        } else {
            append(" decision=none")
        }
        if (nativeVer.isNotEmpty()) append(" native_ver=").append(nativeVer)
    },
    samplePct,
)

/** Hands each result to [report] on [executor], off the caller's (native) thread; a rejected hand-off is dropped. */
internal fun jnaDispatchResultHandler(
    executor: Executor,
    report: (AddressingNativeResult) -> Unit,
): (AddressingNativeResult) -> Unit = { result ->
    runCatching { executor.execute { runCatching { report(result) } } }
}
