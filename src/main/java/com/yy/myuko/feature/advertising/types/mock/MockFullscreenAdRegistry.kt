/*
 * Process-wide map from a generated token to one mock impression's spec, listener and state. The
 * done flag is set under the entry's lock, so only one of closed and failed reports an end. shown
 * fires onShown at most once and never after done. Listener calls are made outside the lock.
 */
package com.yy.myuko.feature.advertising.types.mock

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object MockFullscreenAdRegistry {
    class Entry(val spec: MockAdSpec, val listener: MockAdListener) {
        @Volatile var done = false
        @Volatile var shown = false
        /**
         * The Activity sets this in onCreate. When it is present, dismiss finishes the Activity
         * instead of closing the entry here.
         */
        @Volatile var finisher: (() -> Unit)? = null
    }

    private val seq = AtomicLong()
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Each call gets a new token from the counter, for example "mockfs-1" and then "mockfs-2".
     */
    fun register(spec: MockAdSpec, listener: MockAdListener): String =
        "mockfs-${seq.incrementAndGet()}".also { entries[it] = Entry(spec, listener) }

    fun spec(token: String?): MockAdSpec? = token?.let { entries[it]?.spec }

    fun attach(token: String, finisher: () -> Unit) {
        entries[token]?.finisher = finisher
    }

    fun shown(token: String): Boolean {
        val entry = entries[token] ?: return false
        synchronized(entry) {
            if (entry.shown || entry.done) return false
            entry.shown = true
        }
        entry.listener.onShown()
        return true
    }

    fun dismiss(token: String) {
        val entry = entries[token] ?: return
        // With a finisher attached, the close happens in the Activity's onDestroy.
        entry.finisher?.let {
            it.invoke()
            return
        }
        // If no Activity is attached yet, the entry closes now with onShowFailed, because shown is
        // still false.
        closed(token)
    }

    fun closed(token: String): Boolean {
        // Removing the entry first makes a second closed or failed call for the same token return
        // false.
        val entry = entries.remove(token) ?: return false
        synchronized(entry) {
            if (entry.done) return false
            entry.done = true
        }
        if (entry.shown) entry.listener.onClosed()
        else entry.listener.onShowFailed("mock_fullscreen_not_shown")
        return true
    }

    fun failed(token: String, reason: String): Boolean {
        val entry = entries.remove(token) ?: return false
        synchronized(entry) {
            if (entry.done) return false
            entry.done = true
        }
        entry.listener.onShowFailed(reason)
        return true
    }
}
