/*
 * Builds a single process-wide RemoteReapPolicy on the first install call and hands the same
 * instance back on every later call. The policy is wired with a main-thread delay scheduler,
 * SecureImp companion hooks, a killer for the app's ":remote" processes and a log sink. install
 * also registers the policy's onUnbound with SecureImp, so unbind callbacks reach the policy only
 * after install has run once.
 */
package com.yy.myuko.feature.secure

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log

/**
 * 装配远端进程回收策略 [RemoteReapPolicy]（进程内单例）。
 */
internal object SecureRemoteReaper {
    /**
     * Volatile so the unlocked read in install sees a policy that another thread published inside
     * the lock.
     */
    @Volatile private var policy: RemoteReapPolicy? = null

    /**
     * 装配单例：双重检查后构建策略，并把它挂到 [SecureImp] 的解绑回调上。
     */
    fun install(context: Context, mark: (String) -> Unit): RemoteReapPolicy {
        // Fast path without locking; once built, later callers get the existing policy and their
        // context and mark arguments are ignored.
        policy?.let { return it }
        synchronized(this) {
            // Second check under the lock stops two racing first callers from each building a
            // policy.
            policy?.let { return it }
            val appContext = context.applicationContext
            val mainHandler = Handler(Looper.getMainLooper())
            val built = RemoteReapPolicy(
                timeoutMs = 30_000L,
                stepGapMs = 5_000L,
                // 在主线程 Handler 上延时执行，返回的句柄用于取消该次延时
                scheduleDelayed = { delayMs, action ->
                    val runnable = Runnable { action() }
                    mainHandler.postDelayed(runnable, delayMs)
                    val cancel: () -> Unit = { mainHandler.removeCallbacks(runnable) }
                    cancel
                },
                probeAlive = SecureImp.Companion::hasProxy,
                tearDown = SecureImp.Companion::teardownEngine,
                dropChannel = SecureImp.Companion::dropKnownChannel,
                killProcess = { killSecureRemoteProcesses(appContext) },
                logSink = reapLogSink(mark),
            )
            // Assigned before onUnbound is registered, and both happen under the lock, so a second
            // caller never registers another policy.
            policy = built
            SecureImp.setOnUnbound(built::onUnbound)
            return built
        }
    }

    /**
     * 杀掉本应用的 `:remote` 进程，返回被杀进程数。
     */
    internal fun killSecureRemoteProcesses(context: Context): Int {
        // Returns 0 when the ActivityManager service is unavailable.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return 0
        val remoteProcessName = "${context.packageName}:remote"
        // A null process list counts as empty; only names that exactly equal the package name plus
        // ":remote" match, so other suffixes are left alone.
        val pids = (manager.runningAppProcesses ?: emptyList())
            .filter { it.processName == remoteProcessName }
            .map { it.pid }
        pids.forEach { Process.killProcess(it) }
        // Counts the pids that were signalled, not the ones confirmed dead.
        return pids.size
    }

    /**
     * 审计日志 sink：先写 logcat 再写 [mark]，任一方抛出的异常都被吞掉。
     */
    internal fun reapLogSink(
        mark: (String) -> Unit,
        logcat: (String) -> Unit = { line -> Log.i("SecureRemote", line) },
    ): (String) -> Unit = { line ->
        runCatching { logcat(line) }
        runCatching { mark(line) }
    }
}
