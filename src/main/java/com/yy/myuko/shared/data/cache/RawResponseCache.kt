/*
 * Stores serializable values as JSON in a key-value backend, wrapped in an envelope together with
 * the time they were written. `write` encodes the value, stamps it with `nowMillis()` and encodes
 * the envelope. `readEntry` reverses both steps and returns null on any decode failure. Keys
 * follow a versioned scheme built by the companion helpers: `v1:<name>` for global entries and
 * `v1:<ownerKey>:<name>` for per-user entries. Because of that scheme, `clearOwner` can drop
 * everything one owner wrote with a single prefix scan.
 */
package com.yy.myuko.shared.data.cache

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 原始响应缓存：把值序列化为 JSON，连同写入时间 [Envelope.savedAt] 一起包成 envelope
 * 存进 [RawCacheBackend]。读取时解析失败一律视为未命中。
 */
class RawResponseCache(
    private val backend: RawCacheBackend,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {

    /** 后端由 [Settings] 包装。 */
    constructor(
        factory: Settings.Factory,
        fileName: String,
        nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    ) : this(SettingsRawCacheBackend(factory.create(fileName)), nowMillis)

    // The value is kept as a nested JSON string, so the envelope's own shape is the same for every
    // T.
    @Serializable
    internal data class Envelope(val savedAt: Long, val json: String)

    fun <T> read(key: String, serializer: KSerializer<T>): T? =
        readEntry(key, serializer)?.value

    fun <T> readEntry(key: String, serializer: KSerializer<T>): Entry<T>? {
        val raw = backend.get(key) ?: return null
        // Both a malformed envelope and an inner value that no longer matches `serializer` count
        // as a miss (null). The bad entry is left in the backend and is replaced on the next
        // `write`.
        return runCatching {
            val envelope = json.decodeFromString(Envelope.serializer(), raw)
            val value = json.decodeFromString(serializer, envelope.json)
            Entry(savedAt = envelope.savedAt, value = value)
        }.getOrNull()
    }

    fun <T> write(key: String, serializer: KSerializer<T>, value: T) {
        // The value is encoded twice: first to a string by its own serializer, then again as a
        // field of the envelope, so the stored string contains escaped inner JSON.
        val envelope = Envelope(
            savedAt = nowMillis(),
            json = json.encodeToString(serializer, value),
        )
        backend.put(key, json.encodeToString(Envelope.serializer(), envelope))
    }

    fun remove(key: String) {
        backend.remove(key)
    }

    /** 删除所有 key 以 [prefix] 开头的条目。 */
    fun removeByPrefix(prefix: String) {
        // `filter` builds the full list of matching keys before any `remove` call runs.
        backend.keys().filter { it.startsWith(prefix) }.forEach { backend.remove(it) }
    }

    /** 列出后端里所有以 [prefix] 开头的 key。 */
    fun keysWithPrefix(prefix: String): List<String> =
        backend.keys().filter { it.startsWith(prefix) }

    /** 委托后端预热。 */
    fun warmUp(): Int = backend.warmUp()

    data class Entry<T>(val savedAt: Long, val value: T)

    companion object {
        // With `ignoreUnknownKeys`, stored JSON that carries extra fields still decodes instead of
        // becoming a miss.
        private val json = Json { ignoreUnknownKeys = true }

        /** [LoginState] → 缓存 owner 维度 key：已登录且 userId 非空白时为 `user:<userId>`，否则 null。 */
        fun ownerKeyOf(state: LoginState): String? =
            (state as? LoginState.LoggedIn)?.userId?.takeIf { it.isNotBlank() }?.let { "user:$it" }

        /** 按 owner 维度拼 storage key：`v1:<ownerKey>:<name>`。 */
        fun ownerKey(ownerKey: String, name: String): String = "v1:$ownerKey:$name"

        /** 非 owner 维度 key：`v1:<name>`。 */
        fun globalKey(name: String): String = "v1:$name"
    }

    /** 删除某 owner 维度下的所有缓存（`v1:<ownerKey>:*`）。 */
    fun clearOwner(ownerKey: String) {
        // The trailing colon keeps owners apart. For example, clearing `user:1` removes
        // `v1:user:1:feed` but leaves `v1:user:12:feed` in place.
        removeByPrefix("v1:$ownerKey:")
    }
}

/**
 * The returned lambda reads the login state each time it is called. A null manager or a null state
 * yields null, which means no owner.
 */
fun rawCacheOwnerKeyProvider(authSessionManager: AuthSessionManager?): () -> String? = {
    authSessionManager?.loginState?.value?.let { RawResponseCache.ownerKeyOf(it) }
}

/** 缓存归属键的提供者：已登录为 `user:<uid>`，否则 null；每次调用都读当前登录态。 */
fun cacheOwnerKeyOf(authSessionManager: AuthSessionManager?): () -> String? = rawCacheOwnerKeyProvider(authSessionManager)
