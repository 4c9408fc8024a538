/*
 * Renews the access token each time the visibility flow turns true, unless the network is known to
 * be offline. Collection runs in the given scope for as long as that scope lives. Because a
 * StateFlow replays its current value, a scope started while the app is visible renews at once.
 */
package com.yy.myuko.shared.data.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * 应用回到前台时（且不是确定离线），按需续期一次 access token（临近过期才真正续）。
 * [online] 为 null 表示网络状态未知，照常续期。
 */
class ForegroundTokenRenew(
    private val visible: StateFlow<Boolean>,
    private val authSessionManager: AuthSessionManager,
    private val online: () -> Boolean?,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    init {
        scope.launch {
            visible.filter { it }.collect {
                // A null result means the network state is unknown and counts as online. Only an
                // explicit false skips the renewal.
                if (online() != false) {
                    // Failures are swallowed so that one failed renewal does not end the
                    // collection. Later foreground events can still renew.
                    runCatching { authSessionManager.renewBeforeUse("foreground", "ForegroundTokenRenew") }
                }
            }
        }
    }
}
