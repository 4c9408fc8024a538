package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * The tail moov prefetches of the process, one entry per tail key: the bytes fetched so far, the
 * workers fetching them and their owner (the player that started them).
 */
class TailMoovStore {

    enum class State { RUNNING, DONE, FAILED, CANCELLED }

    class Entry internal constructor(
        val key: String,
        val total: Long,
        val tag: String,
        val owner: Any,
        val headCachePolicy: Boolean,
        val start: Long,
        @Volatile var preload: Boolean,
    ) {
        private val lock = Object()
        val bytes = ByteArray((total - start).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt())

        @Volatile var state: State = State.RUNNING
            private set
        @Volatile var filled: Int = 0
            private set
        @Volatile var splitOffset: Int = -1
            private set
        @Volatile var splitTried: Boolean = false
            private set
        @Volatile var splitRunning: Boolean = false
            private set
        @Volatile private var tailFilled = 0
        @Volatile private var worker: Thread? = null
        @Volatile private var tailWorker: Thread? = null

        fun finish(next: State) = synchronized(lock) {
            if (state == State.RUNNING) state = next
            lock.notifyAll()
        }

        fun attachWorker(thread: Thread) { worker = thread }
        fun detachWorker() { worker = null }
        fun attachTailWorker(thread: Thread) { tailWorker = thread }

        fun interruptWorker(cancel: (Thread) -> Unit) {
            worker?.let { cancel(it); it.interrupt() }
        }

        fun interruptAll(cancel: (Thread) -> Unit) {
            interruptWorker(cancel)
            tailWorker?.let { cancel(it); it.interrupt() }
        }

        /** The primary connection reads up to here: the split point, or the end. */
        fun primaryLimit(): Int = if (splitOffset >= 0) splitOffset else bytes.size

        /** Appends the primary's bytes; false once the entry has left RUNNING. */
        fun append(buffer: ByteArray, count: Int): Boolean = synchronized(lock) {
            if (state != State.RUNNING) return false
            val n = minOf(count, primaryLimit() - filled)
            if (n > 0) {
                System.arraycopy(buffer, 0, bytes, filled, n)
                filled += n
            }
            mergeLocked()
            true
        }

        fun trySplit(offset: Int): Boolean = synchronized(lock) {
            if (splitTried || state != State.RUNNING || offset <= filled || offset >= bytes.size) return false
            splitTried = true
            splitOffset = offset
            splitRunning = true
            true
        }

        fun tailComplete(): Boolean = splitOffset >= 0 && tailFilled >= bytes.size - splitOffset

        fun appendTail(buffer: ByteArray, count: Int): Boolean = synchronized(lock) {
            if (state != State.RUNNING || splitOffset < 0) return false
            val n = minOf(count, bytes.size - splitOffset - tailFilled)
            if (n > 0) {
                System.arraycopy(buffer, 0, bytes, splitOffset + tailFilled, n)
                tailFilled += n
            }
            true
        }

        /** The tail connection is over: its part joins the primary's, or the primary takes the rest. */
        fun endSplit() = synchronized(lock) {
            splitRunning = false
            tailWorker = null
            if (!tailComplete()) {
                splitOffset = -1
                tailFilled = 0
            }
            mergeLocked()
            lock.notifyAll()
        }

        fun awaitSplitSettled(timeoutMs: Long) = synchronized(lock) {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (splitRunning && state == State.RUNNING) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0L) break
                lock.wait(left)
            }
            mergeLocked()
        }

        private fun mergeLocked() {
            if (splitOffset >= 0 && filled >= splitOffset && tailComplete()) filled = bytes.size
        }
    }

    private val entries = ConcurrentHashMap<String, Entry>()
    private val preloadOwners: MutableSet<Any> = ConcurrentHashMap.newKeySet()

    /** A new RUNNING entry for [key], or null while one is running or done for it. */
    fun begin(key: String, total: Long, tag: String, owner: Any, headCachePolicy: Boolean, start: Long): Entry? {
        if (total <= start) return null
        val entry = Entry(key, total, tag, owner, headCachePolicy, start, owner in preloadOwners)
        val kept = entries.compute(key) { _, old ->
            if (old != null && old.total == total && (old.state == State.RUNNING || old.state == State.DONE)) old else entry
        }
        return entry.takeIf { kept === it }
    }

    fun discard(entry: Entry) {
        entry.finish(State.CANCELLED)
        entries.remove(entry.key, entry)
    }

    fun lookup(key: String, total: Long, tag: String): Entry? =
        entries[key]?.takeIf { it.total == total && it.tag == tag && it.state != State.FAILED && it.state != State.CANCELLED }

    /** Prefetches [owner] starts from now on are preload ones until [promoteOwnedBy]. */
    fun markPreload(owner: Any) {
        preloadOwners.add(owner)
    }

    /** The owner came to the foreground: its prefetches are no longer preload ones. */
    fun promoteOwnedBy(owner: Any) {
        preloadOwners.remove(owner)
        entries.values.filter { it.owner === owner }.forEach { it.preload = false }
    }

    /** Cancels the running prefetches of [owner], only that of [key] when given. */
    fun cancelOwnedBy(owner: Any, key: String? = null) {
        if (key == null) preloadOwners.remove(owner)
        entries.values
            .filter { it.owner === owner && (key == null || it.key == key) && it.state == State.RUNNING }
            .forEach { cancel(it) }
    }

    /** Cancels every running preload prefetch; returns how many. */
    fun cancelPreloadInFlight(): Int {
        val running = entries.values.filter { it.preload && it.state == State.RUNNING }
        running.forEach { cancel(it) }
        return running.size
    }

    private fun cancel(entry: Entry) {
        entry.finish(State.CANCELLED)
        entry.interruptAll {}
        entries.remove(entry.key, entry)
    }

    companion object {
        val shared = TailMoovStore()
    }
}
