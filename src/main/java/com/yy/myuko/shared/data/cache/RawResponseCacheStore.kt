/*
 * Adapts `RawResponseCache` to `CacheFirstStore` by mapping each owner/key pair to a storage key
 * that includes this store's type label. A value and its fetch time are kept as separate entries.
 * The fetch time lives under `@fetchedAt:<key>`, so it shares the same owner and label prefix as
 * the value and is cleared along with it.
 */
package com.yy.myuko.shared.data.cache

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/**
 * [CacheFirstStore] 的实现：把缓存值以 JSON 写入 [RawResponseCache]，
 * fetchedAt 单独存一条 Long。`device` owner 走 global key。
 */
internal class RawResponseCacheStore<T>(
    private val cache: RawResponseCache,
    /** 数据类型标签——拼进 storage key 做隔离。 */
    private val name: String,
    private val serializer: KSerializer<T>,
) : CacheFirstStore<T> {

    private fun storageKey(owner: String, key: String): String {
        val delegateKey = "$name:$key"
        // For example, with name `feed` and key `home`: owner `user:7` gives
        // `v1:user:7:feed:home`, while owner `device` gives `v1:feed:home`.
        return if (owner == "device") {
            RawResponseCache.globalKey(delegateKey)
        } else {
            RawResponseCache.ownerKey(owner, delegateKey)
        }
    }

    override fun read(owner: String, key: String): T? =
        cache.read(storageKey(owner, key), serializer)

    override fun write(owner: String, key: String, value: T) =
        cache.write(storageKey(owner, key), serializer, value)

    override fun remove(owner: String, key: String) =
        cache.remove(storageKey(owner, key))

    /**
     * Returns null both when the timestamp was never written and when it fails to decode.
     */
    override fun readFetchedAt(owner: String, key: String): Long? =
        cache.read(storageKey(owner, "@fetchedAt:$key"), Long.serializer())

    override fun writeFetchedAt(owner: String, key: String, millis: Long) =
        cache.write(storageKey(owner, "@fetchedAt:$key"), Long.serializer(), millis)

    override fun removeFetchedAt(owner: String, key: String) =
        cache.remove(storageKey(owner, "@fetchedAt:$key"))

    /**
     * An empty key yields a prefix such as `v1:user:7:feed:`. This removes only this store's
     * values and timestamps for that owner, unlike `RawResponseCache.clearOwner`, which removes
     * every label.
     */
    override fun clearOwner(owner: String) =
        cache.removeByPrefix(storageKey(owner, ""))
}
