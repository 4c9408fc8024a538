package com.yy.myuko.shared.data.cache

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.KSerializer

/**
 * A user-scoped cache-first snapshot built on [CacheFirstLoader].
 *
 * [cache] defaults to the account-snapshot [RawResponseCache] registered in Koin; writes to it go
 * through an [AsyncSnapshotStore] on [writeDispatcher]. [ownerKey] is evaluated on each use and
 * defaults to the logged-in owner from the auth repository via [RawResponseCache.ownerKeyOf].
 * The `*For` variants only write while the owner still matches the one captured by the caller.
 */
class AccountSnapshot<T : Any>(
    name: String,
    serializer: KSerializer<T>,
    private val ownerKey: () -> String? = koinLoginOwner,
    cache: RawResponseCache? = defaultSnapshotDisk(),
    writeDispatcher: CoroutineDispatcher = Dispatchers.IO,
    allowStale: Boolean = true,
    maxSize: Int = 32,
) {
    /**
     * The store is null when no cache is registered, so values then live only in the loader's
     * memory.
     */
    private val loader = CacheFirstLoader(
        name = name,
        ownerKey = ownerKey,
        store = cache?.let { AsyncSnapshotStore(RawResponseCacheStore(it, name, serializer), writeDispatcher) },
        allowStale = allowStale,
        maxSize = maxSize,
    )

    /** The current owner key, to be passed back to the `*For` variants. */
    fun currentOwner(): String? = ownerKey()

    fun peek(key: String = "default"): T? = loader.peek(key)

    fun release() = loader.release()

    /**
     * Replaces the held value with [value], skipping the write when it is equal to the held one.
     * Returns the value now held.
     */
    fun submit(key: String = "default", value: T): T {
        val current = loader.peek(key)
        // An equal value skips the background disk write and returns the held instance.
        if (current != null && current == value) return current
        // Falls back to the submitted value when the loader yields null.
        return loader.updateLocal(key) { value } ?: value
    }

    /**
     * Replaces the held value only while the owner still equals [expectedOwnerKey]. Returns false
     * when [expectedOwnerKey] is null, otherwise the loader's result.
     */
    fun submitFor(expectedOwnerKey: String?, key: String = "default", value: T): Boolean =
        expectedOwnerKey != null && loader.updateLocalIfOwner(expectedOwnerKey, key) { value }

    /**
     * Applies [transform] to the held value and stores the result only when it differs. Returns the
     * held value when unchanged, otherwise the loader's result.
     */
    fun update(key: String = "default", transform: (T?) -> T?): T? {
        val current = loader.peek(key)
        val next = transform(current)
        // Nulls also compare equal, so a null result with nothing held writes nothing.
        if (next == current) return current
        return loader.updateLocal(key) { next }
    }

    /**
     * A null expected owner always returns false, so a caller that captured no owner never writes.
     */
    fun updateFor(
        expectedOwnerKey: String?,
        key: String = "default",
        transform: (T?) -> T?,
    ): Boolean = expectedOwnerKey != null && loader.updateLocalIfOwner(expectedOwnerKey, key, transform)

    companion object
}
