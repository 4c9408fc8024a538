/*
 * Builds ClientConfigSyncEngine instances that share the factory's API and auth dependencies. Each
 * call supplies its own local store and upload dispatcher, and the upload dispatcher defaults to
 * Dispatchers.Default.
 */
package com.yy.myuko.shared.data.config.sync

import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class ClientConfigSyncEngineFactory(
    private val api: ClientConfigApi,
    private val authSettings: AuthSettings,
    private val authSessionManager: AuthSessionManager
) {
    fun create(
        store: ClientConfigLocalStore,
        uploadDispatcher: CoroutineDispatcher = Dispatchers.Default
    ): ClientConfigSyncEngine {
        // The owner-key lambda re-reads AuthSettings each time the engine calls it, so a null user
        // id becomes the empty string. The guard runs each block under the session manager's
        // config sync lock.
        return ClientConfigSyncEngine(
            api = api,
            store = store,
            currentOwnerKey = { authSettings.readUserId().orEmpty() },
            withAccountSyncGuard = { block ->
                authSessionManager.withConfigSyncLock(block)
            },
            uploadDispatcher = uploadDispatcher
        )
    }
}
