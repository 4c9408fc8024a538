package com.yy.myuko.shared.presentation.common

import kotlin.coroutines.cancellation.CancellationException

/** What one send of an on/off state to the server gave. [X] is extra data the server returned. */
sealed interface ToggleSendResult<out E, out X> {
    /** The server now holds [uiToggled]; [serverState] is what it returned beside it. */
    data class Success<X>(val uiToggled: Boolean, val serverState: X? = null) : ToggleSendResult<Nothing, X>

    /** The write failed; [actualServerState] is the state read back from the server, when known. */
    data class Failed<E>(val error: E, val actualServerState: Boolean? = null) : ToggleSendResult<E, Nothing>

    /** The write may or may not have happened; the server state must be read back. */
    data class Uncertain<E>(val error: E) : ToggleSendResult<E, Nothing>
}

/** How a toggle ended; [value] is the state to show now. */
sealed interface ToggleOutcome<out E, out X> {
    val value: Boolean

    /** The server holds [value]; [sent] tells whether a request went out for it. */
    data class Settled<X>(override val value: Boolean, val extra: X? = null, val sent: Boolean = true) : ToggleOutcome<Nothing, X>

    /** The write failed and the state went back to [value]. */
    data class RolledBack<E>(override val value: Boolean, val error: E) : ToggleOutcome<E, Nothing>

    /** The write's result could not be confirmed; [value] stays as shown. */
    data class Unreconciled<E>(override val value: Boolean, val error: E) : ToggleOutcome<E, Nothing>
}

/**
 * Turns a server call that flips the state into one that sets it: it flips only when the known
 * server state differs from the target, and flips once more when an unknown state came out wrong.
 */
fun <K, E, X> flipAsSet(flip: suspend (K) -> ToggleSendResult<E, X>): suspend (K, Boolean, Boolean?) -> ToggleSendResult<E, X> =
    { key, target, serverState ->
        if (serverState == target) {
            ToggleSendResult.Success(target)
        } else {
            val first = flip(key)
            if (serverState == null && first is ToggleSendResult.Success && first.uiToggled != target) flip(key) else first
        }
    }

/**
 * An on/off state per key that changes on screen at once and is written to the server behind it.
 * Taps during a send only move the target; the send loop writes until the server holds the last
 * target, then reports one outcome. [send] gets the key, the target and the last known server
 * state; [fetchAuthoritative] reads the server state back after an uncertain write. A thrown error
 * becomes an error through [mapThrownError] (or [mapThrowable]).
 */
class OptimisticToggle<K, E, X>(
    private val send: suspend (K, Boolean, Boolean?) -> ToggleSendResult<E, X>,
    private val fetchAuthoritative: (suspend (K) -> Boolean?)? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    mapThrowable: ((Throwable) -> E)? = null,
    mapThrownError: ((Throwable) -> E)? = null,
) {
    private val mapError: (Throwable) -> E = mapThrownError ?: mapThrowable ?: { throw it }

    private class Entry<E, X> {
        var confirmed: Boolean? = null
        var desired = false
        var pending = false
        var stamp = 0L
    }

    private val lock = Any()
    private val entries = HashMap<K, Entry<E, X>>()
    private var lastStamp = 0L

    private fun entry(key: K): Entry<E, X> = entries.getOrPut(key) { Entry() }

    fun isPending(key: K): Boolean = synchronized(lock) { entries[key]?.pending == true }

    /** The stamp of the last local write to [key]; a read that began before it is out of date. */
    fun writeStamp(key: K): Long? = synchronized(lock) { entries[key]?.stamp?.takeIf { it > 0 } }

    /** Forgets the known server state of [key] (not while a send runs). */
    fun markUnknown(key: K) = synchronized(lock) {
        val e = entries[key] ?: return@synchronized
        if (!e.pending) e.confirmed = null
    }

    /** Takes [isOn] as the server state of [key]; false (ignored) while a send runs. */
    fun onServerState(key: K, isOn: Boolean): Boolean = synchronized(lock) {
        val e = entry(key)
        if (e.pending) false else {
            e.confirmed = isOn
            true
        }
    }

    /** Flips [key] from [currentIsOn] (also [previous]); [anchorIsOn] is the server state when known. */
    suspend fun toggle(
        key: K,
        currentIsOn: Boolean = false,
        previous: Boolean = currentIsOn,
        anchorIsOn: Boolean? = previous,
        onOptimisticState: ((Boolean) -> Unit)? = null,
        onOptimistic: ((Boolean) -> Unit)? = null,
        onOutcome: ((ToggleOutcome<E, X>) -> Unit)? = null,
        onEffect: ((ToggleOutcome<E, X>) -> Unit)? = null,
    ): ToggleOutcome<E, X>? {
        val outcome = set(key, !previous, previous, anchorIsOn, onOptimisticState ?: onOptimistic ?: {}, {})
        if (outcome != null) (onOutcome ?: onEffect)?.invoke(outcome)
        return outcome
    }

    /**
     * Sets [key] to [like]. Returns null when a send for the key is already running (it will write
     * the new target), else the outcome; [applyConfirmation] gets the final state.
     */
    suspend fun set(
        key: K,
        like: Boolean,
        previousLiked: Boolean,
        confirmedLiked: Boolean?,
        applyOptimistic: (Boolean) -> Unit,
        applyConfirmation: (Boolean) -> Unit,
    ): ToggleOutcome<E, X>? {
        val e = synchronized(lock) {
            val e = entry(key)
            e.desired = like
            lastStamp = maxOf(lastStamp + 1, nowMs())
            e.stamp = lastStamp
            if (e.pending) null else {
                if (e.confirmed == null) e.confirmed = confirmedLiked
                e.pending = true
                e
            }
        }
        applyOptimistic(like)
        if (e == null) return null
        val before = synchronized(lock) { e.confirmed } ?: previousLiked
        var sent = false
        var extra: X? = null
        val outcome: ToggleOutcome<E, X>
        try {
            while (true) {
                val (want, known) = synchronized(lock) { e.desired to e.confirmed }
                if (known == want) {
                    outcome = ToggleOutcome.Settled(want, extra, sent)
                    break
                }
                val result = try {
                    send(key, want, known)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    ToggleSendResult.Failed(mapError(t))
                }
                sent = true
                when (result) {
                    is ToggleSendResult.Success -> {
                        extra = result.serverState
                        val again = synchronized(lock) {
                            e.confirmed = result.uiToggled
                            e.desired != want
                        }
                        if (!again) {
                            outcome = ToggleOutcome.Settled(result.uiToggled, extra, true)
                            break
                        }
                    }
                    is ToggleSendResult.Failed -> {
                        val back = result.actualServerState ?: known ?: before
                        synchronized(lock) { e.confirmed = result.actualServerState ?: known }
                        outcome = ToggleOutcome.RolledBack(back, result.error)
                        break
                    }
                    is ToggleSendResult.Uncertain -> {
                        val remote = try {
                            fetchAuthoritative?.invoke(key)
                        } catch (c: CancellationException) {
                            throw c
                        } catch (_: Throwable) {
                            null
                        }
                        val again = synchronized(lock) {
                            e.confirmed = remote
                            remote == want && e.desired != want
                        }
                        if (!again) {
                            outcome = when (remote) {
                                null -> ToggleOutcome.Unreconciled(want, result.error)
                                want -> ToggleOutcome.Settled(remote, null, true)
                                else -> ToggleOutcome.RolledBack(remote, result.error)
                            }
                            break
                        }
                    }
                }
            }
        } finally {
            synchronized(lock) { e.pending = false }
        }
        applyConfirmation(outcome.value)
        return outcome
    }
}
