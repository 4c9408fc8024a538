/*
 * Ties account-scoped caches to the login state while Koin is running. doRunning launches one IO
 * job that resolves Settings.Factory and AuthSessionManager, registers the caches and subscribes
 * clearOnAccountChange to loginState. doStopping cancels that scope, which ends the subscription.
 */
package com.yy.myuko.application.account

import arrow.core.nonFatalOrThrow

import com.russhwolf.settings.Settings
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.account.AccountScopedCacheRegistry
import com.yy.myuko.shared.data.auth.AuthSessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class AccountCacheScopeExtender : KoinLifecycleExtender {

  private var scope: CoroutineScope? = null

  override fun doRunning(context: KoinBootContext) {
    val koin = context.koin
    // SupervisorJob keeps a failing child from cancelling the scope itself.
    val s = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    scope = s
    s.launch {
      try {
        // A missing dependency logs a warning and ends the job without subscribing.
        val settingsFactory = koin.scopeRegistry.rootScope.getOrNull<Settings.Factory>() ?: run {
          logger.w { "AccountCache skip: no Settings.Factory" }
          return@launch
        }
        val loginState = koin.scopeRegistry.rootScope.getOrNull<AuthSessionManager>()?.loginState ?: run {
          logger.w { "AccountCache skip: no AuthSessionManager" }
          return@launch
        }
        val registry = AccountScopedCacheRegistry(settingsFactory)
        registerAccountScopedCaches(registry, koin)
        registry.clearOnAccountChange(loginState) { logger.i { it } }
      } catch (e: Throwable) {
        // nonFatalOrThrow rethrows fatal errors, including cancellation from doStopping, so only
        // non-fatal ones are logged.
        val nonFatal = e.nonFatalOrThrow()
        logger.w(nonFatal) { "AccountCache subscription failed: ${nonFatal.message}" }
      }
    }
  }

  override fun doStopping(context: KoinBootContext) {
    scope?.cancel()
    scope = null
  }

  private companion object {
    val logger = logger("AccountCache")
  }
}
