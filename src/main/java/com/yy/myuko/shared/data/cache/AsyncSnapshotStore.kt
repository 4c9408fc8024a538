package com.yy.myuko.shared.data.cache

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Persists the snapshot off the caller's thread. Writes are captured into an in-memory pending map
 * and flushed to [inner] by a background coroutine, with at most one queued flush per key;
 * back-to-back writes to one key before the flush runs coalesce to the newest.
 *
 * A read consults the pending map first, so it sees the latest written value before the disk write
 * commits. After the write attempt the pending entry is dropped if it is still the value that was
 * written; errors from [inner] are ignored.
 */
internal class AsyncSnapshotStore<T>(
    private val inner: CacheFirstStore<T>,
    dispatcher: CoroutineDispatcher,
) : CacheFirstStore<T> {
    private val lock = Any()
    /**
     * Always taken before lock, so remove and clearOwner cannot interleave with a disk write in
     * flush.
     */
    private val diskLock = Any()
    private val pending = LinkedHashMap<String, T>()
    private val queued = HashSet<String>()
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override fun read(owner: String, key: String): T? {
        val pendingKey = pendingKey(owner, key)
        // Pending wins, so a read sees a write whose flush has not run yet.
        return synchronized(lock) { pending[pendingKey] } ?: inner.read(owner, key)
    }

    override fun write(owner: String, key: String, value: T) {
        val pendingKey = pendingKey(owner, key)
        val startFlusher = synchronized(lock) {
            pending[pendingKey] = value
            // True only when no flush is queued for this key, so at most one coroutine is launched
            // per key.
            queued.add(pendingKey)
        }
        if (startFlusher) scope.launch { flush(owner, key, pendingKey) }
    }

    override fun remove(owner: String, key: String) {
        val pendingKey = pendingKey(owner, key)
        synchronized(diskLock) {
            synchronized(lock) {
                pending.remove(pendingKey)
                queued.remove(pendingKey)
            }
            runCatching { inner.remove(owner, key) }
        }
    }

    override fun clearOwner(owner: String) {
        val ownerPrefix = pendingKey(owner, "")
        synchronized(diskLock) {
            synchronized(lock) {
                pending.keys.removeAll { it.startsWith(ownerPrefix) }
                queued.removeAll { it.startsWith(ownerPrefix) }
            }
            runCatching { inner.clearOwner(owner) }
        }
    }

    private fun flush(owner: String, key: String, pendingKey: String) {
        synchronized(diskLock) {
            val value = synchronized(lock) {
                // Dequeuing first lets a write arriving during the disk write queue its own flush.
                queued.remove(pendingKey)
                pending[pendingKey]
            } ?: return
            runCatching { inner.write(owner, key, value) }
            synchronized(lock) {
                // Identity check keeps a newer value written meanwhile pending for its own flush.
                if (pending[pendingKey] === value) pending.remove(pendingKey)
            }
        }
    }

    /**
     * The NUL separator keeps owner prefixes exact, so clearing owner "a" never touches owner
     * "ab".
     */
    private fun pendingKey(owner: String, key: String): String = "$owner\u0000$key"
}
