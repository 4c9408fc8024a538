/*
 * Locates the host's remote ad service by asking the provider client for each configured authority
 * in turn. The first service found is cached together with a death recipient on its Binder.
 * getRemoteService, invalidate, close and the death callback touch the cache only under cacheLock.
 * A cached service is reused while its Binder is alive. After invalidate, Binder death or a failed
 * liveness check, the next call resolves again. After close, getRemoteService always throws.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import android.content.Context
import android.os.IBinder
import android.os.RemoteException
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

/** 使用注入的 Provider 客户端定位远程服务。 */
class ContentProviderHoneyAdRemoteServiceLocator(
    private val authorityProvider: () -> List<String>,
    private val providerClient: HoneyAdRemoteServiceProviderClient,
) : HoneyAdRemoteServiceLocator {
    private val cacheLock = Any()
    private var cachedConnection: CachedRemoteServiceConnection? = null

    @Volatile
    private var isClosed: Boolean = false

    /**
     * Built once, on the first resolve. Blank entries are dropped and duplicates removed in
     * first-seen order, so ["a", " ", "a", "b"] becomes ["a", "b"].
     */
    private val authorities: List<String> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        authorityProvider()
            .filter(String::isNotBlank)
            .distinct()
    }

    /** 通过系统 ContentProvider 创建远程服务定位器；未给出非空 authority 时使用默认列表。 */
    constructor(
        context: Context,
        appKey: String?,
    ) : this(
        authorityProvider = {
            appKey
                ?.takeIf(String::isNotBlank)
                ?.let(::listOf)
                ?: defaultHoneyAdRemoteProviderAuthorities(context)
        },
        providerClient = AndroidContentProviderHoneyAdRemoteServiceProviderClient(context),
    )

    override fun getRemoteService(): IHoneyAdRemoteService = synchronized(cacheLock) {
        if (isClosed) {
            throw IllegalStateException("HoneyAd 远程服务定位器已关闭")
        }
        // Reused only while its Binder reports alive; otherwise a fresh resolve follows.
        val cached = cachedConnection?.remoteService?.takeIf { it.asBinder().isBinderAlive }
        if (cached != null) {
            return cached
        }
        clearCachedConnection(unlinkDeathRecipient = true)
        // If resolving or linking throws, nothing is cached and the exception reaches the caller,
        // so the next call retries.
        resolveRemoteService().also(::cacheRemoteService)
    }

    override fun invalidate(remoteService: IHoneyAdRemoteService) {
        synchronized(cacheLock) {
            // Matches on the underlying Binder and ignores any other service, so a newer cached
            // connection is kept.
            if (cachedConnection?.remoteService?.asBinder() == remoteService.asBinder()) {
                clearCachedConnection(unlinkDeathRecipient = true)
                honeyAdRemoteLogger.w { "HoneyAd 宿主 Binder 已失效，将在下次调用时重新连接" }
            }
        }
    }

    /**
     * Idempotent; once closed, the locator cannot be reopened.
     */
    override fun close(): Unit = synchronized(cacheLock) {
        if (isClosed) {
            return
        }
        isClosed = true
        clearCachedConnection(unlinkDeathRecipient = true)
    }

    private fun resolveRemoteService(): IHoneyAdRemoteService {
        var lastFailure: Throwable? = null
        val failedAuthorities = mutableListOf<String>()
        for (authority in authorities) {
            // The return inside onSuccess exits resolveRemoteService itself. The first authority
            // that succeeds wins, and later ones are not tried.
            runCatching { providerClient.getRemoteService(authority) }
                .onSuccess { return it }
                .onFailure { throwable ->
                    lastFailure = throwable
                    // Falls back to the class name so every failed authority still gets a reason.
                    val reason = throwable.message ?: throwable::class.simpleName
                    failedAuthorities += "$authority=$reason"
                    honeyAdRemoteLogger.d(throwable) { "HoneyAd Provider 连接失败，authority=$authority" }
                }
        }
        val message = buildString {
            append("HoneyAd 远程服务 Provider 不可用，已尝试 authority=")
            append(authorities.joinToString())
            if (failedAuthorities.isNotEmpty()) {
                append("，失败原因=")
                append(failedAuthorities.joinToString())
            }
        }
        // Only the last failure becomes the cause; earlier ones appear only in the message and the
        // debug log.
        throw HoneyAdBridgeUnavailableException(message, lastFailure)
    }

    private fun cacheRemoteService(remoteService: IHoneyAdRemoteService) {
        val deathRecipient = IBinder.DeathRecipient {
            synchronized(cacheLock) {
                // Clears the cache only if this service is still the cached one, so a late death
                // notice for an old connection cannot drop a newer one.
                if (cachedConnection?.remoteService?.asBinder() == remoteService.asBinder()) {
                    // No unlink here, because the Binder has already died.
                    clearCachedConnection(unlinkDeathRecipient = false)
                    honeyAdRemoteLogger.w { "HoneyAd 宿主 Binder 已死亡，将在下次调用时重新连接" }
                }
            }
        }
        try {
            remoteService.asBinder().linkToDeath(deathRecipient, 0)
        } catch (exception: RemoteException) {
            // If the Binder is already dead, linkToDeath throws. Nothing gets cached, and the
            // caller sees the service as unavailable.
            throw HoneyAdBridgeUnavailableException(
                "HoneyAd 宿主 Binder 在建立连接时已失效",
                exception,
            )
        }
        cachedConnection = CachedRemoteServiceConnection(
            remoteService = remoteService,
            deathRecipient = deathRecipient,
        )
        honeyAdRemoteLogger.d { "HoneyAd 宿主 Binder 连接成功" }
    }

    private fun clearCachedConnection(unlinkDeathRecipient: Boolean) {
        val connection = cachedConnection ?: return
        // The field is nulled before unlinking, so the cache is empty even if unlinking fails;
        // such failures are only logged.
        cachedConnection = null
        if (unlinkDeathRecipient) {
            runCatching {
                connection.remoteService.asBinder()
                    .unlinkToDeath(connection.deathRecipient, 0)
            }.onSuccess { unlinked ->
                if (!unlinked) {
                    honeyAdRemoteLogger.w { "HoneyAd 宿主 Binder 死亡监听已不存在" }
                }
            }.onFailure { exception ->
                honeyAdRemoteLogger.w(exception) { "HoneyAd 宿主 Binder 死亡监听解绑失败" }
            }
        }
    }
}
