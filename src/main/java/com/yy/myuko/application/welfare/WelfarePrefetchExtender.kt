package com.yy.myuko.application.welfare

import arrow.core.Either
import com.yy.myuko.application.startup.StartupDispatchers
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.welfare.local.WelfareCacheSettings
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.error.WelfareError
import com.yy.myuko.shared.domain.welfare.model.SignInCalendar
import com.yy.myuko.shared.domain.welfare.model.WelfarePageSnapshot
import com.yy.myuko.shared.domain.welfare.model.welfareBusinessDateOfEpochMs
import com.yy.myuko.shared.domain.welfare.usecase.GetSignInRewardPreviewUseCase
import com.yy.myuko.shared.domain.welfare.usecase.GetTaskListUseCase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Prefetches welfare data once Koin is running.
 */
class WelfarePrefetchExtender : KoinLifecycleExtender {

    /**
     * Holds the scope created in doRunning so that doStopping can cancel all three prefetch
     * coroutines. It is null before the first start and after a stop.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        // SupervisorJob stops a failure in one launched prefetch from cancelling the other two.
        // Each body is also wrapped in Either.catch and logs its own failure.
        val scope = CoroutineScope(SupervisorJob() + StartupDispatchers.IO)
        this.scope = scope

        scope.launch {
            Either.catch {
                // If either dependency is not registered, the coroutine ends quietly without
                // logging anything.
                val welfareRepository = context.koin.scopeRegistry.rootScope.getOrNull<WelfareRepository>() ?: return@catch
                val authSessionManager = context.koin.scopeRegistry.rootScope.getOrNull<AuthSessionManager>() ?: return@catch
                // Prefetches the page snapshot once for each distinct owner. Nulls are removed
                // after distinctUntilChanged, so the owners "user:a", null, "user:a" prefetch
                // twice. The inner Either.catch logs a failed prefetch and keeps the collection
                // running.
                authSessionManager.loginState
                    .map(::snapshotOwnerOrNull)
                    .distinctUntilChanged()
                    .filterNotNull()
                    .collect { _ ->
                        Either.catch { welfareRepository.prefetchWelfarePageSnapshot() }
                            .onLeft { error ->
                                log.w(error) { "WelfarePrefetch page snapshot prefetch failed: ${error.message}" }
                            }
                    }
            }.onLeft { error ->
                log.w(error) { "WelfarePrefetch page snapshot prefetch failed: ${error.message}" }
            }
        }

        // After 3000 ms, the task list is warmed unless the cache for the current owner is fresh
        // within 1_800_000 ms.
        scope.launch {
            Either.catch {
                delay(3000)
                // Warm the task list only when the local cache is missing or stale.
                val getTaskListUseCase =
                    context.koin.scopeRegistry.rootScope.get<GetTaskListUseCase>()
                // A missing WelfareCacheSettings makes cacheFresh false, so the task list is
                // always loaded. get<GetTaskListUseCase> throws if no definition exists, and
                // Either.catch logs that.
                val welfareCacheSettings =
                    context.koin.scopeRegistry.rootScope.getOrNull<WelfareCacheSettings>()
                val authSessionManager =
                    context.koin.scopeRegistry.rootScope.getOrNull<AuthSessionManager>()
                // The owner key is read only once, after the delay. A later login does not rerun
                // this check.
                val ownerKey = currentOwnerKey(authSessionManager)
                val cacheFresh = welfareCacheSettings?.isFresh(
                    ownerKey,
                    1_800_000L,
                ) == true
                if (!cacheFresh) {
                    // Business errors returned as Left are logged without a throwable. Thrown
                    // exceptions reach the outer onLeft and are logged with the throwable.
                    getTaskListUseCase()
                        .onLeft { error ->
                            log.w { "WelfarePrefetch business error: ${error.message}" }
                        }
                }
            }.onLeft { error ->
                log.w(error) { "WelfarePrefetch failed: ${error.message}" }
            }
        }

        // After the same 3000 ms delay, this loads the sign-in reward preview through
        // prefetchSignInPreviewIfNeeded.
        scope.launch {
            Either.catch {
                delay(3000)
                val welfareRepository =
                    context.koin.scopeRegistry.rootScope.getOrNull<WelfareRepository>() ?: return@catch
                val getSignInRewardPreviewUseCase =
                    context.koin.scopeRegistry.rootScope.getOrNull<GetSignInRewardPreviewUseCase>() ?: return@catch
                val authSessionManager =
                    context.koin.scopeRegistry.rootScope.getOrNull<AuthSessionManager>()
                // A missing AuthSessionManager counts as a guest, which gives the result
                // "skipped_guest".
                val isLoggedIn = authSessionManager?.loginState?.value is LoginState.LoggedIn
                prefetchSignInPreviewIfNeeded(
                    isLoggedIn = isLoggedIn,
                    loadSnapshot = { welfareRepository.getWelfarePageSnapshot() },
                    nowMs = currentTimeMillis(),
                    loadCalendar = { getSignInRewardPreviewUseCase.loadSignInCalendar() },
                    onLog = { message -> log.i { message } },
                )
            }.onLeft { error ->
                log.w(error) { "WelfarePrefetch sign-in preview prefetch failed: ${error.message}" }
            }
        }
    }

    /**
     * Returns one of four result strings and logs it. The loaders are lambdas, so the snapshot is
     * read only for logged-in users. The calendar is read only when the snapshot does not settle
     * the case.
     */
    internal suspend fun prefetchSignInPreviewIfNeeded(
        isLoggedIn: Boolean,
        loadSnapshot: suspend () -> WelfarePageSnapshot?,
        nowMs: Long,
        loadCalendar: suspend () -> Either<WelfareError, SignInCalendar>,
        onLog: (String) -> Unit,
    ): String {
        val result = when {
            !isLoggedIn -> "skipped_guest"
            // The snapshot counts as fresh when its reward preview was saved on the same welfare
            // business date as nowMs. A preview saved on an earlier business date, a missing
            // snapshot, or a missing preview all fall through to loadCalendar.
            loadSnapshot()?.rewardPreview?.let { snapshot ->
                welfareBusinessDateOfEpochMs(snapshot.savedAtEpochMs) ==
                    welfareBusinessDateOfEpochMs(nowMs)
            } == true -> "skipped_fresh"
            // Only a Right result counts as "ok", and a Left gives "failed". An exception from
            // either loader propagates to the caller.
            loadCalendar().isRight() -> "ok"
            else -> "failed"
        }
        onLog("WelfarePrefetch event=signin_preview_prefetch result=$result")
        return result
    }

    override fun doStopping(context: KoinBootContext) {
        // Cancelling the Job ends the login collector and any pending delays. Clearing scope makes
        // a repeated stop a no-op.
        scope?.coroutineContext?.get(Job)?.cancel()
        scope = null
    }

    /**
     * A LoggedIn state with a null userId gives "user:" with nothing after it. Any state other
     * than LoggedIn or LoggedOut gives "anon".
     */
    private fun currentOwnerKey(authSessionManager: AuthSessionManager?): String =
        when (val state = authSessionManager?.loginState?.value) {
            is LoginState.LoggedIn -> "user:${state.userId.orEmpty()}"
            LoginState.LoggedOut -> "logged-out"
            else -> "anon"
        }

    /**
     * Unlike currentOwnerKey, a null or blank userId gives null here. Such a login, and any
     * unknown state, therefore triggers no snapshot prefetch.
     */
    private fun snapshotOwnerOrNull(state: LoginState?): String? =
        when (state) {
            is LoginState.LoggedIn -> state.userId?.takeIf { it.isNotBlank() }?.let { "user:$it" }
            LoginState.LoggedOut -> "logged-out"
            else -> null
        }

    private companion object {
        private val log = logger("WelfarePrefetch")
    }
}
