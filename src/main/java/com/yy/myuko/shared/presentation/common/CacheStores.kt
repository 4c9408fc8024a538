package com.yy.myuko.shared.presentation.common

import com.yy.myuko.shared.data.cache.CacheFirstStore
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import kotlinx.serialization.KSerializer

/**
 * A store that only reads: [read] gets the value from a cache someone else keeps (a use case's),
 * so writes and removals here do nothing.
 */
class ReadThroughCacheStore<T>(private val read: (String) -> T?) : CacheFirstStore<T> {
    override fun read(owner: String, key: String): T? = read(key)

    override fun write(owner: String, key: String, value: T) {}

    override fun remove(owner: String, key: String) {}

    override fun clearOwner(owner: String) {}
}

/**
 * A store of [T] kept as [S] in another store. Callers name the parts [delegate]/[raw],
 * [toStored]/[encode] and [fromStored]/[decode].
 */
class MappedCacheStore<T, S>(
    delegate: CacheFirstStore<S>? = null,
    toStored: ((T) -> S)? = null,
    fromStored: ((S) -> T)? = null,
    raw: CacheFirstStore<S>? = null,
    encode: ((T) -> S)? = null,
    decode: ((S) -> T)? = null,
) : CacheFirstStore<T> {
    private val store: CacheFirstStore<S> = requireNotNull(delegate ?: raw)
    private val toS: (T) -> S = requireNotNull(toStored ?: encode)
    private val fromS: (S) -> T = requireNotNull(fromStored ?: decode)

    override fun read(owner: String, key: String): T? = store.read(owner, key)?.let(fromS)

    override fun write(owner: String, key: String, value: T) = store.write(owner, key, toS(value))

    override fun remove(owner: String, key: String) = store.remove(owner, key)

    override fun readFetchedAt(owner: String, key: String): Long? = store.readFetchedAt(owner, key)

    override fun writeFetchedAt(owner: String, key: String, millis: Long) = store.writeFetchedAt(owner, key, millis)

    override fun removeFetchedAt(owner: String, key: String) = store.removeFetchedAt(owner, key)

    override fun clearOwner(owner: String) = store.clearOwner(owner)
}

/**
 * A persistent store in the [RawResponseCache] that Koin holds, under [storagePrefix]; reads give
 * null and writes are dropped while Koin has none.
 */
class KoinRawCacheStore<T>(
    private val storagePrefix: String,
    private val serializer: KSerializer<T>,
) : CacheFirstStore<T> {
    private val store: CacheFirstStore<T>? by lazy {
        koinOrNull()?.getOrNull<RawResponseCache>()?.let { RawResponseCacheStore(it, storagePrefix, serializer) }
    }

    override fun read(owner: String, key: String): T? = store?.read(owner, key)

    override fun write(owner: String, key: String, value: T) {
        store?.write(owner, key, value)
    }

    override fun remove(owner: String, key: String) {
        store?.remove(owner, key)
    }

    override fun readFetchedAt(owner: String, key: String): Long? = store?.readFetchedAt(owner, key)

    override fun writeFetchedAt(owner: String, key: String, millis: Long) {
        store?.writeFetchedAt(owner, key, millis)
    }

    override fun removeFetchedAt(owner: String, key: String) {
        store?.removeFetchedAt(owner, key)
    }

    override fun clearOwner(owner: String) {
        store?.clearOwner(owner)
    }
}

/** The cache owner key of the signed-in account, as a provider. */
@JvmName("koinAccountOwnerProvider")
fun getKoinAccountOwner(): () -> String? = koinAccountOwner
