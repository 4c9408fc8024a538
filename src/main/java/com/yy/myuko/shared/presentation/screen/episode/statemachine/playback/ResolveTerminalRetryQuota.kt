package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * TERMINAL 软重试的同 key 单次预算：同一个 key 只放行一次重试；
 * 只在 [onOpen] 遇到不同 key 时复位额度，[reset] 清空全部状态。
 *
 * 非线程安全。
 */
class ResolveTerminalRetryQuota<K> {
    /** 当前 TERMINAL 页的 key；为 null=未进入终态。 */
    private var terminalKey: K? = null
    private var usedKey: K? = null

    /**
     * 从终态页放行：key 不是当前终态 key 时直接放行；是则消耗该 key 的单次额度。
     */
    fun admitFromTerminalPage(key: K?): Boolean = terminalKey != key || consume(key)

    /** 该 key 未消耗过额度时记下并返回 true，否则返回 false。 */
    fun consume(usedKey: K?): Boolean {
        // Only the last consumed key is remembered, so consuming a different key frees the earlier
        // one again. A null key starts out already consumed.
        if (this.usedKey == usedKey) return false
        this.usedKey = usedKey
        return true
    }

    /** 记下当前终态页的 key。 */
    fun markTerminal(key: K?) { terminalKey = key }

    /**
     * 清除终态标记；换 key 才复位额度，同 key 保留已消耗状态。
     */
    fun onOpen(key: K?) {
        terminalKey = null
        if (usedKey != key) usedKey = null
    }

    fun reset() {
        terminalKey = null
        usedKey = null
    }
}
