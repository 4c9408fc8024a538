/*
 * Moves the first-load I/O of SharedPreferences onto a background thread, using names recorded on
 * the previous run. shared keeps one instance built from the application context. start launches
 * the thread once. onOpen is called from LazySettingsFactory's create and from openDirect, and
 * records names on the caller threads. The opened set is the only state that both sides touch, and
 * it is guarded by its own lock.
 */
package com.yy.myuko.component.multiplatformsettings

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.preference.PreferenceManager
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把 SharedPreferences 启动首开的 I/O 提前到后台线程（仅 Android）。
 *
 * ### 行为
 *
 * - [start] 启动守护线程 `sp-prewarm`：按上一轮记录（filesDir 下的 `sp_prewarm.txt`）
 *   逐个打开 SP 并强制加载，使后续真正的 open 命中已加载的实例。
 *
 * - 观察窗口 = 构造后 5000ms。窗口内经 [onOpen] 上报的 SP 名被记录；窗口结束后
 *   若名单非空且与上一轮不同，则覆盖写回记录文件，供下次启动预热。
 */
internal class SettingsPrewarm(
    private val context: Context,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    /**
     * The window is counted from construction, not from start, so a late start shortens the time
     * left for recording.
     */
    private val startedAt = clock()

    private val opened = LinkedHashSet<String>()
    private val started = AtomicBoolean(false)

    private fun prefsOf(name: String): SharedPreferences =
        if (name == "<default>") {
            PreferenceManager.getDefaultSharedPreferences(context)
        } else {
            context.getSharedPreferences(name, Context.MODE_PRIVATE)
        }

    private fun run() {
        val file = File(context.filesDir, "sp_prewarm.txt")
        val prior = runCatching { if (file.isFile) file.readText() else null }.getOrNull()
        val names = parsePrewarmNames(prior)
        for (name in names) {
            // 强制加载该 SP，使后续真正的 open 命中已加载的实例。
            runCatching { prefsOf(name).contains("__sp_prewarm__") }
        }
        // 等到观察窗口结束，再记录窗口内打开过的 SP 名单。
        val remaining = 5000L - (clock() - startedAt)
        // For example, if loading ends 1200 ms after construction, remaining is 3800 and the
        // thread sleeps that long; past 5000 ms it does not sleep at all.
        if (remaining > 0) Thread.sleep(remaining)
        val current = synchronized(opened) { opened.toList() }
        // The comparison is ordered, so the same names opened in another order still rewrite the
        // file; an empty window leaves the old file in place.
        if (current.isNotEmpty() && current != names) runCatching {
            file.writeText(formatPrewarmNames(current))
        }
    }

    internal fun onOpen(name: String?) {
        // 超出观察窗口的打开不计入预热名单。
        if (clock() - startedAt > 5000L) return
        // Null maps to <default>, which prefsOf turns back into the default preferences on the
        // next run; the set keeps names in first-open order.
        synchronized(opened) { opened.add(name ?: "<default>") }
    }

    internal fun start() {
        // Only the first caller gets past this check, even if creating the thread then fails.
        if (!started.compareAndSet(false, true)) return
        // 对任何 Throwable 静默降级(预热本就是可选优化)。
        runCatching {
            Thread({ runCatching { run() } }, "sp-prewarm").apply { isDaemon = true }.start()
        }
    }

    companion object {
        @Volatile
        private var instance: SettingsPrewarm? = null

        /**
         * 直接打开 SharedPreferences，并把名字上报给预热记录(上报失败时忽略)。
         */
        fun openDirect(context: Context, name: String): SharedPreferences {
            runCatching { shared(context).onOpen(name) }
            return context.getSharedPreferences(name, Context.MODE_PRIVATE)
        }

        /** 共享单例：首次调用时以调用方的 applicationContext(为空时用其本身)构造。 */
        internal fun shared(context: Context): SettingsPrewarm {
            // Once the instance exists, the context passed by any later call is ignored.
            instance?.let { return it }
            return synchronized(this) {
                instance ?: SettingsPrewarm(context.applicationContext ?: context).also { instance = it }
            }
        }

        /**
         * 尽早启动预热(可早于工厂首次 resolve 调用)；失败时静默忽略。
         */
        fun startEarly(context: Context) {
            runCatching { shared(context).start() }
        }
    }
}
