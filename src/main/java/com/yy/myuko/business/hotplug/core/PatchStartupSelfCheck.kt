/*
 * Decides at startup whether the loaded patch must be rolled back, using the stored launch record,
 * the previous exit and crash evidence, and also rolls back at once when a native library fails to
 * load. onLaunch reads the patch version from Tinker and calls launch, which keeps the context,
 * key, version code and callbacks in volatile fields that revert and onNativeLibraryLoadFailed
 * read later. When no revert is needed, a delayed task marks the launch healthy on a single
 * background thread. The reverted flag lets revert run at most once per process and stops any
 * later healthy mark.
 */
package com.yy.myuko.business.hotplug.core

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import com.tencent.tinker.entry.ApplicationLike
import com.tencent.tinker.lib.tinker.TinkerApplicationHelper
import com.tencent.tinker.loader.shareutil.ShareTinkerInternals
import com.yy.myuko.business.hotplug.store.RevertedPatchBlocklist
import com.yy.myuko.business.hotplug.store.createStartupCrashMarker
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 补丁启动自检：启动时按启动记录判定是否回滚补丁，SO 加载失败时立即回滚。
 */
internal object PatchStartupSelfCheck {

    @Volatile private var report: ((event: String, detail: String) -> Unit)? = null

    @Volatile private var context: Context? = null

    @Volatile private var patchKey: String? = null

    /** 当前补丁版本 hash。 */
    @Volatile private var patchVersion: String? = null

    /**
     * Base version code kept for the blocklist entries that revert writes.
     */
    @Volatile private var versionCode: Long = 0L

    /** 清理补丁的实现，可由 [launch] 替换。 */
    @Volatile private var cleanPatch: (Context) -> Unit = ::cleanPatchDefault

    /**
     * Set by the first revert and never cleared, so later reverts and healthy marks in this
     * process are skipped.
     */
    private val reverted = AtomicBoolean(false)

    /** 健康标记的落盘线程。 */
    private val diskExecutor: ExecutorService by lazy {
        // One daemon thread, so healthy writes run in order and do not keep the process alive.
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "patch-selfcheck").apply { isDaemon = true }
        }
    }

    /**
     * Does nothing unless enabled; the defaulted timing, disk and cleanup parameters can be
     * swapped so the flow runs without real delays or threads.
     */
    internal fun launch(
        app: Context,
        enabled: Boolean,
        versionCode: Long,
        patchVersion: String?,
        previousExit: () -> PatchPrevExit,
        crashEvidence: (Long) -> Boolean,
        report: (String, String) -> Unit,
        nowMillis: Long = System.currentTimeMillis(),
        cleanPatch: (Context) -> Unit = ::cleanPatchDefault,
        scheduleHealthy: (Runnable) -> Unit = { task ->
            Handler(Looper.getMainLooper()).postDelayed(task, 10_000L)
        },
        writeHealthy: (Runnable) -> Unit = { task -> diskExecutor.execute(task) },
    ) {
        if (!enabled) return
        this.report = report
        context = app
        this.versionCode = versionCode
        this.cleanPatch = cleanPatch
        // 基线版本变化时重置回滚黑名单。
        runCatching { RevertedPatchBlocklist.resetIfBaseChanged(app, versionCode) }
        val store = PatchLaunchStore(app)
        // No loaded patch: the launch record is dropped and no healthy mark is scheduled.
        if (patchVersion == null) {
            store.clear()
            return
        }
        // Joins base version and patch hash, e.g. 120 and "ab12" give "120|ab12", so the key
        // changes when either one changes.
        val key = "$versionCode|$patchVersion"
        this.patchKey = key
        this.patchVersion = patchVersion
        val decision = decidePatchLaunch(
            previous = store.read(),
            key = key,
            exit = previousExit,
            crashEvidence = crashEvidence,
            nowMs = nowMillis,
        )
        // Written even when reverting, though revert then clears the store.
        store.write(decision.record)
        val reason = decision.revertReason
        if (reason != null) {
            revert(app, key, reason, decision.blockPatch)
            return
        }
        // 延迟标记健康；已回滚则跳过。
        scheduleHealthy(Runnable {
            // Checked here on the main thread after the delay and again on the disk thread, since
            // a revert can happen between the two.
            if (reverted.get()) return@Runnable
            writeHealthy(Runnable { markHealthy(app, key) })
        })
    }

    /** 已回滚时不再标记健康。 */
    private fun markHealthy(context: Context, key: String) {
        runCatching {
            if (reverted.get()) return@runCatching
            val store = PatchLaunchStore(context)
            store.writeAsync(markPatchLaunchHealthy(store.read(), key))
        }
    }

    /**
     * @param blockPatch 为 true 时把补丁加入回滚黑名单，否则只 addUnconfirmed。
     */
    private fun revert(context: Context, key: String, reason: String, blockPatch: Boolean) {
        // Only the first caller passes, even if the startup revert and a native load failure race.
        if (!reverted.compareAndSet(false, true)) return
        // An exception during cleanup counts as not cleaned.
        val cleaned = runCatching { cleanPatchAndVerify(context, cleanPatch) }.getOrDefault(false)
        runCatching { PatchLaunchStore(context).clear() }
        // Without a usable hash nothing is written and blocked just echoes blockPatch; add counts
        // as success when it does not throw, while addUnconfirmed returns its own result, false on
        // exception.
        val patchHash = patchVersion?.takeIf { it.isNotBlank() }
        val blocked = if (patchHash == null) {
            blockPatch
        } else if (blockPatch) {
            runCatching { RevertedPatchBlocklist.add(context, versionCode, patchHash) }.isSuccess
        } else {
            runCatching { RevertedPatchBlocklist.addUnconfirmed(context, versionCode, patchHash) }.getOrDefault(false)
        }
        // The startup crash marker is written only when cleanup was confirmed.
        if (cleaned) {
            runCatching { createStartupCrashMarker(context).write(System.currentTimeMillis()) }
        }
        val info = "reason=$reason patch=$key cleaned=$cleaned blocked=$blocked sdk=${Build.VERSION.SDK_INT}"
        Log.w("Hotplug.SelfCheck", "patch selfcheck revert $info")
        // 上报时用 event 区分是否真的清理成功。
        runCatching {
            report?.invoke(
                if (cleaned) "patch_selfcheck_revert" else "patch_selfcheck_revert_unconfirmed",
                info,
            )
        }
    }

    /** ApplicationLike 入口。 */
    fun onLaunch(
        appLike: ApplicationLike,
        versionCode: Long,
        previousExit: () -> PatchPrevExit,
        crashEvidence: (Long) -> Boolean,
        report: (String, String) -> Unit,
    ) {
        runCatching {
            // Without an application this returns from onLaunch with nothing done.
            val app = appLike.application ?: return
            val patchVersion = if (TinkerApplicationHelper.isTinkerLoadSuccess(appLike)) {
                // A loaded patch with no version gives "" rather than null, so launch still takes
                // the patch path, and revert then skips the blocklist.
                TinkerApplicationHelper.getCurrentVersion(appLike).orEmpty()
            } else {
                null
            }
            // Enabled only in the main process.
            launch(
                app,
                ShareTinkerInternals.isInMainProcess(app),
                versionCode,
                patchVersion,
                previousExit,
                crashEvidence,
                report,
            )
        }.onFailure { Log.w("Hotplug.SelfCheck", "patch selfcheck launch failed: ${it.javaClass.simpleName}") }
    }

    /**
     * SO 加载失败时立即回滚当前补丁。
     */
    fun onNativeLibraryLoadFailed(libName: String, error: Throwable) {
        runCatching {
            // Ignored until launch has stored both context and key.
            val ctx = context ?: return
            val key = patchKey ?: return
            val abi = runCatching { Build.SUPPORTED_ABIS.firstOrNull() }.getOrNull()
            val is64 = runCatching { Process.is64Bit() }.getOrNull()
            revert(ctx, key, nativeLoadFailReason(libName, error, abi, is64), blockPatch = true)
        }.onFailure { Log.w("Hotplug.SelfCheck", "patch selfcheck so failure handling failed: ${it.javaClass.simpleName}") }
    }

    /**
     * Always logged; passed on only once launch has set report.
     */
    internal fun reportEvent(event: String, message: String) {
        Log.w("Hotplug.SelfCheck", "patch event $event $message")
        runCatching { report?.invoke(event, message) }
    }
}
