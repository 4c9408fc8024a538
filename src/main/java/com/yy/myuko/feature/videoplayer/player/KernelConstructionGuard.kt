package com.yy.myuko.feature.videoplayer.player

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.garlenex.player.GarlenexPlayer

/**
 * 防御 `GarlenexPlayer` 构造中途抛错导致初始化一半的引擎实例逃逸：
 *
 * - [created] 在本线程记录刚创建的实例；若上一轮的实例仍未闭环，先释放它；
 * - [releaseOnFailure] 包住构造过程，中途抛错时释放已记录的实例后原样上抛；
 * - [constructed] 在构造成功后调用，表示本轮闭环，清空记录。
 */
internal object KernelConstructionGuard {

    /**
     * This is per thread, so constructions on different threads never release each other's
     * instance.
     */
    private val pending = ThreadLocal<Any?>()

    /**
     * 在 SDK 构造成功后点一下，表示本线程上一轮认领的孤悬已经闭环，清空孤悬引用。
     *
     * 漏点这一下属于调用方 bug（下次构造的 [created] 会按 "孤悬" 处理一次）。
     */
    fun constructed() {
        pending.set(null)
    }

    /**
     * 记录刚构造完但尚未完整初始化的 kernel。若本线程上一个记录的实例仍未闭环，先 [release] 它。
     *
     * @param kernel 本轮刚构造的 SDK 实例
     * @param release 上一轮孤悬实例的清理动作；默认为 [releaseKernel]
     */
    fun created(kernel: Any, release: (Any) -> Unit = ::releaseKernel) {
        pending.get()?.let {
            // The identity check means recording the same instance twice does not release it.
            if (it !== kernel) {
                Logger.w { "GarlenexPlayer construction leftover released before next construction" }
                release(it)
            }
        }
        pending.set(kernel)
    }

    /** 释放播放器实例，并停掉其 SDK 网络监测。 */
    private fun releaseKernel(kernel: Any) {
        // finally stops the network monitor even if release() throws, and that exception still
        // propagates.
        try {
            (kernel as? GarlenexPlayer)?.release()
        } finally {
            KernelNetworkMonitorReleaser.stop(kernel)
        }
    }

    /**
     * 构建 `GarlenexPlayer` 的入口；block 里一旦抛错，就主动释放这轮已经记录的 SDK 实例
     * （连带它可能持有的网络监测），再把异常原样上抛。
     */
    fun <T> releaseOnFailure(release: (Any) -> Unit = ::releaseKernel, block: () -> T): T =
        try {
            block()
        } catch (t: Throwable) {
            // The record is cleared before release, so a throwing release leaves no stale entry.
            // runCatching keeps the construction error as the one rethrown.
            pending.get()?.let { kernel ->
                pending.set(null)
                Logger.w { "GarlenexPlayer construction failed (${t::class.simpleName}), release kernel and its network monitor" }
                runCatching { release(kernel) }
            }
            throw t
        }
}
