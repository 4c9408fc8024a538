/*
 * Gives cached data a freshness stamp made of a business-day key and a process epoch; both must
 * still match when checked.
 */
package com.yy.myuko.shared.domain.benefit

import kotlinx.atomicfu.atomic

/**
 * 目录缓存的检查点：业务日（UTC+8）日键与进程内 epoch。目录或「我的」变化时 [bump]，
 * 此前记下的缓存随之不再新鲜；跨业务日亦然。
 */
object CatalogCheckPoints {
    private val counter = atomic(0L)

    /** 当前业务日（UTC+8）的 epoch 日数。 */
    fun dayKey(): Long = (kotlin.time.Clock.System.now().toEpochMilliseconds() + 8 * 3_600_000L) / 86_400_000L

    fun epoch(): Long = counter.value

    fun bump() {
        counter.incrementAndGet()
    }

    /**
     * Example: a stamp taken at epoch 0 turns stale after one bump, even on the same day.
     */
    fun isFresh(day: Long, epoch: Long, today: Long): Boolean = day == today && epoch == counter.value
}
