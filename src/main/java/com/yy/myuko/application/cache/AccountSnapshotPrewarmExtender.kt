/*
 * Warms caches in the background once Running starts. A single coroutine runs three steps in
 * order: the account snapshot raw cache, then the detail recommendations raw cache, then the home
 * first frame seed for the logged-in user. The caches are looked up by name qualifier in the root
 * Koin scope. The coroutine runs on a scope held in `scope`, which Stopping cancels and clears.
 */
package com.yy.myuko.application.cache

import co.touchlab.kermit.Logger
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.cache.AccountSnapshotPrewarm
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.screen.main.home.HomeFirstFrameSeeder
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.qualifier.named

/**
 * 账号缓存首批读取预热。
 *
 * 在 Running 阶段拉起一个后台 scope（SupervisorJob + IO），从根 DI scope 取出账号快照与详情推荐
 * 两个原始响应缓存并预热，随后预热首页首帧；Stopping 时 cancel 该 scope。
 */
class AccountSnapshotPrewarmExtender : KoinLifecycleExtender {

    /**
     * Set by doRunning. It is null before Running and after Stopping.
     */
    private var scope: CoroutineScope? = null

    private suspend fun prewarmHomeFirstFrame(context: KoinBootContext) {
        // Any lookup failure is treated as absent. In that case the home seed is skipped without
        // logging anything.
        val authRepository = runCatching {
            context.koin.scopeRegistry.rootScope.getOrNull<AuthRepository>()
        }.getOrNull() ?: return
        // The timer starts after the repository lookup, so the logged cost covers only the seeding
        // call.
        val mark = TimeSource.Monotonic.markNow()
        // 取消异常照常抛出，其余失败只记为空结果
        val outcome = try {
            HomeFirstFrameSeeder.process.prewarmWhenOwnerKnown(
                authRepository.loginState.map { state ->
                    (state as? LoginState.LoggedIn)?.userId
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A logged outcome=null therefore also covers a failed seeding.
            null
        }
        logger.i { "home_seed_prewarm outcome=$outcome cost_ms=${mark.elapsedNow().inWholeMilliseconds}" }
    }

    override fun doRunning(context: KoinBootContext) {
        // SupervisorJob keeps a failing child from cancelling the scope itself. Only Stopping ends
        // it.
        val lifecycleScope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        scope = lifecycleScope
        lifecycleScope.launch {
            // warmUp is given a lambda that resolves the cache from the root scope, and it reports
            // success as a Boolean.
            val accountPrewarmed = AccountSnapshotPrewarm.warmUp {
                context.koin.scopeRegistry.rootScope
                    .getOrNull<RawResponseCache>(named("rawCacheAccountSnapshot"))
            }
            if (!accountPrewarmed) {
                logger.w { "account_snapshot_prewarm skipped" }
            }
            // 详情推荐缓存预热
            AccountSnapshotPrewarm.warmUp {
                context.koin.scopeRegistry.rootScope
                    .getOrNull<RawResponseCache>(named("rawCacheDetailRecs"))
            }
            // 首页首帧预热
            prewarmHomeFirstFrame(context)
        }
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancellation reaches the coroutine at its next suspension. The rethrow in
        // prewarmHomeFirstFrame keeps it from being swallowed.
        scope?.cancel()
        scope = null
    }

    private companion object {
        private val logger: Logger = logger("AccountSnapshotPrewarm")
    }
}
