/*
 * Runs catch-up refreshes after the network comes back, after the page becomes visible, or after
 * data is marked stale. Each trigger goes through start, which launches at most one coroutine in
 * scope. While that coroutine is active, further triggers are only logged. Before each attempt the
 * loop checks again that the app is online, in the foreground and needs a refresh. It then calls
 * refresh unless a refresh is already running. After a miss it waits for the next entry of that
 * trigger's retry table.
 */
package com.yy.myuko.shared.presentation.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 断网恢复、回到前台或数据被标记过期后的补刷策略：在线、前台、确需刷新且当前未在刷新时才执行 [refresh]；
 * [refresh] 返回 false（没有拿到结果）时按退避表重试，表用尽即停。同一时刻只跑一轮。
 */
class ReconnectRefreshPolicy(
    private val label: String,
    private val scope: CoroutineScope,
    private val isOnline: () -> Boolean,
    private val isForeground: () -> Boolean,
    private val shouldRefresh: () -> Boolean,
    private val isRefreshing: () -> Boolean,
    private val refresh: suspend () -> Boolean,
    private val log: (String) -> Unit = {},
    private val backoffRetryMs: List<Long> = DEFAULT_NETWORK_BACKOFF_MS,
    private val visibleRetryMs: List<Long> = DEFAULT_VISIBLE_RETRY_MS,
) {
    /** 触发补刷的来源。 */
    enum class Trigger { Network, Foreground, Visible, Stale }

    // This is the current round, and only start assigns it. Once it finishes or is cancelled,
    // isActive turns false and the next trigger may launch a new round.
    private var job: Job? = null

    /** 网络由断开恢复为在线。 */
    fun onNetworkRestored() = start(Trigger.Network, backoffRetryMs)

    /** 页面可见或 App 回到前台；[restart] 为 true 时先取消进行中的一轮。 */
    fun onVisible(trigger: Trigger = Trigger.Visible, restart: Boolean = false) {
        // A cancelled job reports isActive false, so the check in start passes and a new round
        // with visibleRetryMs begins at once.
        if (restart) job?.cancel()
        start(trigger, visibleRetryMs)
    }

    /** 一次刷新失败、数据仍旧过期：在线时按退避表补刷，离线时等网络恢复。 */
    fun onStaleMarked() {
        // While offline, the stale mark is dropped here; onNetworkRestored starts the round once
        // the network returns.
        if (!isOnline()) return
        start(Trigger.Stale, backoffRetryMs)
    }

    private fun start(trigger: Trigger, retryMs: List<Long>) {
        // A second trigger never queues behind a running round; it is logged and lost.
        if (job?.isActive == true) {
            log("$label reconnect_refresh skipped trigger=$trigger reason=running")
            return
        }
        job = scope.launch {
            var attempt = 0
            while (true) {
                val skip = when {
                    !isOnline() -> "offline"
                    !isForeground() -> "background"
                    !shouldRefresh() -> "fresh"
                    else -> null
                }
                // Any failed condition ends the round without retrying; a later trigger has to
                // start it again.
                if (skip != null) {
                    log("$label reconnect_refresh skipped trigger=$trigger reason=$skip attempt=$attempt")
                    return@launch
                }
                // A refresh already in flight counts as a miss; the next step checks again.
                if (!isRefreshing()) {
                    log("$label reconnect_refresh run trigger=$trigger attempt=$attempt")
                    if (refresh()) return@launch
                }
                // With the default backoff of 2000, 5000 and 15000, misses at attempts 0, 1 and 2
                // wait 2 s, 5 s and 15 s. The miss at attempt 3 finds no entry and logs
                // attempts=4, so refresh runs at most four times. With an empty table the round
                // gives up after the first miss.
                val waitMs = retryMs.getOrNull(attempt)
                if (waitMs == null) {
                    log("$label reconnect_refresh gave_up trigger=$trigger attempts=${attempt + 1}")
                    return@launch
                }
                attempt++
                delay(waitMs)
            }
        }
    }

    companion object {
        /** 网络恢复后的重试间隔（毫秒）。 */
        val DEFAULT_NETWORK_BACKOFF_MS: List<Long> = listOf(2_000L, 5_000L, 15_000L)

        /** 可见后的重试间隔（毫秒）。 */
        val DEFAULT_VISIBLE_RETRY_MS: List<Long> = listOf(3_000L, 10_000L)
    }
}
