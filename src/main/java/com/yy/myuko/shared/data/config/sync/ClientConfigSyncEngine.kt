/*
 * Pushes the server's client config into a local store and guards against an account switch
 * mid-flight. The owner key is captured before any network work and compared again inside the
 * account sync guard, just before the values are applied.
 */
package com.yy.myuko.shared.data.config.sync

import com.yy.myuko.shared.data.config.api.ClientConfigApi
import kotlinx.coroutines.CoroutineDispatcher

/** 一块本地设置：接收服务端客户端配置键值。 */
interface ClientConfigLocalStore {
    suspend fun applyRemote(values: Map<String, String>)
}

/**
 * 把服务端客户端配置同步进 [store]：拉取（force 时越过缓存）后在账号同步锁内落盘；
 * 落盘前后登录账号变了就放弃这次结果。
 */
class ClientConfigSyncEngine(
    private val api: ClientConfigApi,
    private val store: ClientConfigLocalStore,
    private val currentOwnerKey: () -> String,
    private val withAccountSyncGuard: suspend (suspend () -> Unit) -> Unit,
    @Suppress("unused") private val uploadDispatcher: CoroutineDispatcher,
) {
    suspend fun sync(force: Boolean) {
        val owner = currentOwnerKey()
        // refresh clears the freshness stamp and fetches. The fetchConfig after it then reads the
        // new memory copy, or, if refresh failed, tries the server once more.
        if (force) api.refresh()
        // With no config at all, the method returns without entering the guard or touching the
        // store.
        val values = api.fetchConfig() ?: return
        withAccountSyncGuard {
            // Example: if sync starts under account A and the user switches to B during the fetch,
            // the values are dropped instead of being written into B's settings.
            if (currentOwnerKey() == owner) store.applyRemote(values)
        }
    }
}
