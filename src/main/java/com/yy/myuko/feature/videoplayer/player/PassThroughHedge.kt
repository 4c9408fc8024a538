/*
 * Runs one open attempt on a daemon thread, racing other attempts that share the same opening
 * flag. start launches run. run opens the source, reads an optional prefix, then claims the win
 * under the flag's lock and calls onWin. stop can come from any thread and blocks any later win.
 * Attempts that lose or fail close their own source, and the winner's source stays open for the
 * caller.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 在独立守护线程上打开 [spec]，并可选读取前 16 字节。
 *
 * 先在 opening 锁内把 opening 置为 false 的一方成为赢家 [Won]，其 source 交由调用方继续使用；
 * 未赢的一方自行关闭 source。
 */
class PassThroughHedge(private val spec: DataSpec, private val readPrefix: Boolean) {
    /**
     * The times are System.nanoTime converted to milliseconds, and firstByteAtMs is -1 when no
     * prefix bytes were read.
     */
    class Won(val source: DataSource, val opened: Long, val headers: Map<String, List<String>>, val prefix: ByteArray, val owner: Thread, val openAtMs: Long, val headersAtMs: Long, val firstByteAtMs: Long)

    @Volatile
    var won: Won? = null
        private set
    private val stopped = AtomicBoolean(false)
    @Volatile
    private var thread: Thread? = null
    @Volatile
    private var timer: ScheduledFuture<*>? = null

    /** 登记定时器，供 [stop] 取消。 */
    fun setTimer(timer: ScheduledFuture<*>?) {
        this.timer = timer
    }

    /**
     * Returns without starting a thread once stopped. A stop that lands after this check is still
     * honoured, because run checks stopped again before opening and under the lock.
     */
    fun start(factory: DataSource.Factory, opening: AtomicBoolean, onWin: () -> Unit) = if (!stopped.get()) Thread({ run(factory, opening, onWin) }, "zq-gw-pass-hedge")
        .apply { isDaemon = true }
        .apply { start() }
        .let { thread = it } else Unit

    /** 标记 stopped 并取消定时器；尚无赢家时对线程调用 [cancel] 并中断它。 */
    fun stop(cancel: (Thread) -> Unit) {
        if (stopped.compareAndSet(false, true)) {
            timer?.cancel(false)
            // After a win the thread has handed its source to the caller, so the thread is not
            // cancelled or interrupted.
            if (won == null) {
                thread?.let {
                    cancel(it)
                    it.interrupt()
                }
            }
        }
    }

    private fun run(factory: DataSource.Factory, opening: AtomicBoolean, onWin: () -> Unit) {
        val source = factory.createDataSource()
        try {
            if (stopped.get()) return
            val attemptAt = System.nanoTime() / 1_000_000
            val opened = source.open(spec)
            val openedAt = System.nanoTime() / 1_000_000
            val headers = source.responseHeaders
            val prefix = if (readPrefix) {
                val buf = ByteArray(16)
                var n = 0
                while (n < buf.size) {
                    val r = source.read(buf, n, buf.size - n)
                    if (r == C.RESULT_END_OF_INPUT) break
                    n += r
                }
                // Keeps only the bytes actually read, so reaching end of input before 16 bytes
                // gives a shorter prefix.
                buf.copyOf(n)
            } else {
                ByteArray(0)
            }
            val firstByteAt = if (prefix.isNotEmpty()) System.nanoTime() / 1_000_000 else -1L
            synchronized(opening) {
                // Both checks run under the shared lock. So only the first attempt to flip opening
                // to false wins, and no attempt wins after stop.
                if (stopped.get() || !opening.getAndSet(false)) return
                won = Won(source, opened, headers, prefix, Thread.currentThread(), attemptAt, openedAt, firstByteAt)
                onWin()
            }
        } catch (ignored: Exception) {
            // won == null -> 会进 finally 的失败恢复块关 source。
        } finally {
            if (won == null) {
                try {
                    source.close()
                } catch (ignored: IOException) {
                }
            }
            // Clears any pending interrupt flag, such as one set by stop.
            Thread.interrupted()
        }
    }
}
