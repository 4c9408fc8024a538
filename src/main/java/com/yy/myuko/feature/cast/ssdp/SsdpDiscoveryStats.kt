/*
 * Keeps SSDP discovery counters under the instance monitor, so threads can increment them and read
 * a consistent snapshot. Each counter method returns the value it had before incrementing, so the
 * first call returns 0. The snapshot computes the timeout count from the other counters, since no
 * separate counter holds it.
 */
package com.yy.myuko.feature.cast.ssdp

import kotlin.ranges.coerceAtLeast

/**
 * SSDP 设备发现的诊断计数器。
 *
 * 它只保存少量数字，不记录设备名、描述 URL 或 USN。各计数方法返回递增前的值。
 */
class SsdpDiscoveryStats {

    /**
     * Stays null until lockAcquired is first called, so a snapshot can tell an unknown lock state
     * from a failed acquisition.
     */
    private var lock: Boolean? = null
    private var searches = 0
    private var responses = 0
    private var alives = 0
    private var locations = 0
    private var retries = 0
    private var descOk = 0
    private var descHttp = 0
    private var descParse = 0

    internal fun lockAcquired(acquired: Boolean) {
        synchronized(this) {
            lock = acquired
        }
    }

    internal fun searchSent(): Int = synchronized(this) {
        searches++
    }

    internal fun messageAccepted(alive: Boolean): Int = synchronized(this) {
        if (alive) alives++ else responses++
    }

    internal fun locationStarted(): Int = synchronized(this) {
        locations++
    }

    internal fun retryQueued(): Int = synchronized(this) {
        retries++
    }

    internal fun descriptionOk(): Int = synchronized(this) {
        descOk++
    }

    internal fun descriptionHttpError(): Int = synchronized(this) {
        descHttp++
    }

    internal fun descriptionParseError(): Int = synchronized(this) {
        descParse++
    }

    /** descTimeout 为已开始的描述请求中既未成功、也未以 HTTP 或解析错误结束的数量，最小为 0。 */
    fun snapshot(): Snapshot = synchronized(this) {
        // Each started location and each queued retry counts as one request, and each recorded
        // outcome removes one. For example, 3 locations + 1 retry − 2 ok − 1 HTTP − 0 parse leaves
        // 1 unresolved. The result is clamped at 0, so extra outcome calls cannot make it
        // negative.
        val unresolved = (locations + retries - descOk -
            descHttp - descParse).coerceAtLeast(0)
        Snapshot(
            lockAcquired = lock,
            searches = searches,
            responses = responses,
            alives = alives,
            locations = locations,
            descRetry = retries,
            descOk = descOk,
            descTimeout = unresolved,
            descHttp = descHttp,
            descParse = descParse,
        )
    }

    /** 聚合计数快照。 */
    data class Snapshot(
        val lockAcquired: Boolean?,
        val searches: Int,
        val responses: Int,
        val alives: Int,
        val locations: Int,
        val descRetry: Int,
        val descOk: Int,
        val descTimeout: Int,
        val descHttp: Int,
        val descParse: Int,
    )
}
