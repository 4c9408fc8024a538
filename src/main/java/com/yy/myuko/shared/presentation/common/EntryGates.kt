package com.yy.myuko.shared.presentation.common

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError

/** The tip shown when an automatic refresh of cached content failed for want of network; null for other failures. */
fun offlineEntryTipForFailure(error: GenericError?): String? = when (error) {
    null, is GenericError.Network.NoConnection, GenericError.Network.Timeout, GenericError.Network.DNS, GenericError.Network.SSL ->
        "网络不给力，先看看缓存内容吧"
    else -> null
}

/** Lets the offline tip show once per offline spell; [reset] after a refresh succeeds. */
class OfflineEntryTipGate {
    private var taken = false

    @Synchronized
    fun tryTake(): Boolean = if (taken) false else {
        taken = true
        true
    }

    @Synchronized
    fun reset() {
        taken = false
    }
}

/**
 * Stops a second tap from opening a second page. [tryEnter] lets one entry through per
 * [cooldownMillis]; [tryBegin]/[end] hold the gate shut while an entry resolves, and
 * [markNavigated] starts the cooldown when it navigates.
 */
class EntryNavigationGate(
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val cooldownMillis: Long = 800L,
) {
    private var busy = false
    private var lastEntryAt: Long? = null

    private fun coolingDown(): Boolean = lastEntryAt?.let { nowMillis() - it < cooldownMillis } == true

    @Synchronized
    fun tryEnter(): Boolean = if (coolingDown()) false else {
        lastEntryAt = nowMillis()
        true
    }

    @Synchronized
    fun tryBegin(): Boolean = if (busy || coolingDown()) false else {
        busy = true
        true
    }

    @Synchronized
    fun markNavigated() {
        lastEntryAt = nowMillis()
    }

    @Synchronized
    fun end() {
        busy = false
    }
}

/** Whether a failed write may still have reached the server (cut off after sending, timed out, or a server error). */
fun DomainError.isWriteResultUncertain(): Boolean = when (this) {
    is DomainError.Network.NoConnection.ResultUncertain -> true
    is DomainError.Network.Timeout -> true
    is DomainError.Network.Http -> code >= 500
    else -> false
}

/**
 * [next] with the items of [current] kept where [id] and content match (merged through [merge]
 * when given), so unchanged items keep their identity. Gives [current] itself when nothing
 * changed, and [next] itself when no old item was kept.
 */
fun <T> mergeStableById(current: List<T>, next: List<T>, id: (T) -> Any?, merge: ((T, T) -> T)? = null): List<T> {
    val old = current.associateBy(id)
    var keptAny = false
    val merged = next.map { fresh ->
        val prev = old[id(fresh)]
        val item = when {
            prev == null -> fresh
            merge != null -> merge(prev, fresh)
            else -> if (prev == fresh) prev else fresh
        }
        if (item === prev) keptAny = true
        item
    }
    return when {
        merged.size == current.size && merged.indices.all { merged[it] === current[it] } -> current
        !keptAny && merged.indices.all { merged[it] === next[it] } -> next
        else -> merged
    }
}
