package com.yy.myuko.shared.presentation.common

import kotlinx.datetime.Clock

/**
 * 列表项进入详情的防重闸门：一次进入在解析中时挡住后续点击；刚跳转后 [cooldownMs] 内的点击也挡住。
 */
class EntryNavigationGate(
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val cooldownMs: Long = 800L,
) {
    private val lock = Any()
    private var inFlight = false
    private var lastNavigatedAt: Long? = null

    /** 开始一次进入；已有进行中或仍在冷却期时返回 false。 */
    fun tryBegin(): Boolean = synchronized(lock) {
        if (inFlight || inCooldown()) return false
        inFlight = true
        true
    }

    /** 记下已跳转，开始冷却。 */
    fun markNavigated() = synchronized(lock) { lastNavigatedAt = nowMillis() }

    /** 结束进行中的进入（成功、失败或取消都调用）。 */
    fun end() = synchronized(lock) { inFlight = false }

    /** 一步式进入：冷却期外放行并立即开始冷却。 */
    fun tryEnter(): Boolean = synchronized(lock) {
        if (inFlight || inCooldown()) return false
        lastNavigatedAt = nowMillis()
        true
    }

    private fun inCooldown(): Boolean {
        val at = lastNavigatedAt ?: return false
        return nowMillis() - at in 0 until cooldownMs
    }
}
