/*
 * Keeps the current cast session snapshot in a state flow. setValue swaps it and logs only when
 * the state's log key changes, while direct writes to the public flow skip the log.
 */
package com.yy.myuko.shared.domain.cast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 保存 Cast 会话快照，并在会话状态切换时记录日志。
 */
internal class LoggedCastSnapshotState(initial: CastSessionSnapshot) {
    val flow = MutableStateFlow(initial)

    val value: CastSessionSnapshot
        get() = flow.value

    fun asStateFlow(): StateFlow<CastSessionSnapshot> = flow.asStateFlow()

    /**
     * 原子替换为 [new]，随后记录状态边沿。
     */
    fun setValue(new: CastSessionSnapshot) {
        // Retries compareAndSet until it wins, so the logged old value is exactly the one
        // replaced, even with writers running at the same time.
        while (true) {
            val old = flow.value
            if (flow.compareAndSet(old, new)) {
                logTransition(old, new)
                return
            }
        }
    }

    // --- 状态机边沿日志 ---
    fun logTransition(old: CastSessionSnapshot, new: CastSessionSnapshot) {
        val oldKey = castSessionStateLogKey(old.state)
        val newKey = castSessionStateLogKey(new.state)
        // Compares derived keys rather than whole snapshots, so updates that keep the same key log
        // nothing.
        if (oldKey != newKey) {
            castAutoPlayLogger.i { "会话状态: $oldKey -> $newKey" }
        }
    }
}
