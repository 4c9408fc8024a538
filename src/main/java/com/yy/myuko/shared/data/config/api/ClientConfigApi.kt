/*
 * Fetches the client config map through the semantic invoker and caches it in two layers: a
 * volatile in-memory copy with its fetch time, and an optional disk cache written after each
 * successful fetch. resolve() is the one path that calls the server; fetchConfig, refresh and
 * onVisibleChanged all go through it, while resolveCachedOrNull only reads the caches. A failed
 * fetch leaves both caches as they were.
 */
package com.yy.myuko.shared.data.config.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.config.local.ClientConfigDiskCache
import kotlinx.serialization.Serializable

/** 客户端远端配置：键值表（值一律字符串，由各消费方自行解析）。 */
@Serializable
data class ClientConfigApiData(
    val configs: Map<String, String> = emptyMap(),
)

/**
 * 客户端配置接口。成功拉到的配置留在内存并写入 [diskCache]（有则），
 * [resolveCachedOrNull] 先内存后磁盘，冷启动也能先用上次的配置。
 */
class ClientConfigApi(
    private val semanticInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
    private val diskCache: ClientConfigDiskCache? = null,
    private val nowMs: () -> Long = { currentTimeMillis() },
) {
    // Set only after a successful fetch and never cleared, so resolveCachedOrNull keeps returning
    // it even when stale.
    @Volatile
    private var memory: ClientConfigApiData? = null

    // Null means the next resolve must fetch; refresh sets it to null to force that.
    @Volatile
    private var fetchedAtMs: Long? = null

    /** 内存里 [FRESH_MS] 内拉到的配置直接返回；否则请求服务端。 */
    suspend fun resolve(): Either<DomainError, ClientConfigApiData> {
        val cached = memory
        val at = fetchedAtMs
        // Memory counts as fresh while elapsed time runs from 0 to FRESH_MS - 1. Example: fetched
        // at 1,000,000, a call at 1,599,999 hits memory and one at 1,600,000 refetches. A clock
        // that went backwards gives a negative elapsed time, which also refetches.
        if (cached != null && at != null && nowMs() - at in 0 until FRESH_MS) return Either.Right(cached)
        return semanticInvoker.invokeSemantic("config.client", "{}", ClientConfigApiData.serializer(), authSessionManager, true)
            .onRight {
                // Both fields are written only on Right, memory first.
                memory = it
                fetchedAtMs = nowMs()
                // Disk write errors are swallowed, so a storage failure cannot turn a successful
                // fetch into a failure.
                runCatching { diskCache?.write(it.configs) }
            }
    }

    /** 拉取配置（可能命中内存）；失败为 null。 */
    suspend fun fetchConfig(): Map<String, String>? = resolve().getOrNull()?.configs

    /** 已缓存的配置：内存优先，其次磁盘；都没有为 null。不发请求。 */
    fun resolveCachedOrNull(): Map<String, String>? =
        memory?.configs ?: runCatching { diskCache?.read() }.getOrNull()

    /** Fetches the config again, past the freshness window. */
    suspend fun refresh() {
        // If the fetch fails, fetchedAtMs stays null so the next resolve tries again; meanwhile
        // the old memory copy stays readable.
        fetchedAtMs = null
        resolve()
    }

    /** The QR login version the server speaks (config key `qr_login_version`); null when unknown. */
    suspend fun getClientQrLoginVersion(): Int? = fetchConfig()?.get("qr_login_version")?.trim()?.toIntOrNull()

    /** 回到前台时配置已过期则重新拉取。 */
    suspend fun onVisibleChanged(visible: Boolean) {
        // A hidden state does nothing. A visible state refetches only when memory is missing or
        // older than FRESH_MS, and the result, error included, is ignored.
        if (visible) resolve()
    }

    private companion object {
        /**
         * Ten minutes.
         */
        const val FRESH_MS = 10 * 60_000L
    }
}
