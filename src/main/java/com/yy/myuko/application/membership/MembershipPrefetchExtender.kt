/*
 * Prefetches the membership catalog and warms its icons at startup, and keeps the stored current
 * membership in step with the signed-in account. doRunning starts the account sync in the injected
 * report scope, or in a self-made IO scope when that scope is absent. It runs the catalog fetch
 * through launchReliableOnForeground only when both a LifecycleOwner and the report scope are in
 * the root Koin scope; otherwise it makes a single attempt in the owned scope. doStopping cancels
 * whatever doRunning started. The login comparison logic lives in
 * clearOrRefreshMembershipOnAccountChange, which receives its repository side effects as lambdas
 * from syncMembershipWithAccount.
 */
package com.yy.myuko.application.membership

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import arrow.core.Either
import com.yy.myuko.application.common.anticrackReportScopeQualifier
import com.yy.myuko.application.common.launchReliableOnForeground
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.membership.MembershipIconPrefetcher
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.common.STARTUP_PREFETCH_RETRY_BACKOFF_MS
import com.yy.myuko.shared.domain.common.isChannelDisconnected
import com.yy.myuko.shared.domain.common.retryWhileChannelDisconnected
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.error.MembershipError
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.usecase.GetMembershipCatalogUseCase
import com.yy.myuko.shared.presentation.app.ColdStartHomeStaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlin.time.TimeSource
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import org.koin.core.error.InstanceCreationException
import org.koin.core.error.NoDefinitionFoundException

class MembershipPrefetchExtender : KoinLifecycleExtender {
    companion object {
        private val logger = com.yy.myuko.core.platform.logger("MembershipPrefetch")

        /**
         * True only for a Generic error whose wrapped error isChannelDisconnected reports as a
         * dropped channel; every other MembershipError is treated as one that retrying will not
         * fix.
         */
        private fun isTransportDisconnected(error: MembershipError): Boolean {
            return error is MembershipError.Generic && isChannelDisconnected(error.error)
        }
    }

    private var job: Job? = null
    private var accountJob: Job? = null
    /**
     * Set only when this class created the scope itself, so doStopping cancels scopes it owns and
     * never cancels the injected report scope.
     */
    private var ownedScope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        val owner = context.koin.scopeRegistry.rootScope.getOrNull<LifecycleOwner>()
        val reportScope = context.koin.scopeRegistry.rootScope
            .getOrNull<CoroutineScope>(anticrackReportScopeQualifier)
        // When the report scope is missing, a SupervisorJob IO scope is created and stored in
        // ownedScope, so the fallback fetch below runs in the same scope.
        accountJob = (reportScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO).also { ownedScope = it })
            .launch {
                // Any exception thrown by the sync ends as a logged warning instead of escaping
                // the launched coroutine.
                Either.catch { syncMembershipWithAccount(context) }
                    .onLeft { error ->
                        logger.w(error) { "MembershipPrefetch account sync failed: ${error.message}" }
                    }
            }
        if (owner != null && reportScope != null) {
            // Success, or a business error that a retry would not fix, ends the foreground retries.
            val launchedJob = reportScope.launchReliableOnForeground(owner, onError = ::logFailure) {
                // A Right, or a Left that is not a transport disconnect, yields true and ends the
                // retries. A disconnect that is still failing after retryWhileChannelDisconnected
                // has run out of retries yields false, so the block runs again on a later
                // foreground.
                fetchCatalogAndWarmIcons(context).fold(
                    ifLeft = { error -> !isTransportDisconnected(error) },
                    ifRight = { true },
                )
            }
            job = launchedJob
            return
        }
        // Reached when the owner or the report scope is missing. If the report scope existed but
        // the owner did not, ownedScope is still null here, so a fresh scope is created and
        // recorded for doStopping to cancel.
        val fallbackScope = ownedScope ?: CoroutineScope(SupervisorJob() + Dispatchers.IO)
        ownedScope = fallbackScope
        // The fallback makes one attempt with no foreground retry, and thrown exceptions go to
        // logFailure.
        fallbackScope.launch {
            Either.catch {
                fetchCatalogAndWarmIcons(context)
            }.onLeft { error -> logFailure(error) }
        }
    }

    /**
     * accountJob may run in the injected scope, which is never cancelled here, so it is cancelled
     * directly. Cancelling the owned scope's Job also stops the fallback fetch, which has no
     * stored job of its own.
     */
    override fun doStopping(context: KoinBootContext) {
        accountJob?.cancel()
        accountJob = null
        job?.cancel()
        job = null
        ownedScope?.coroutineContext?.get(Job)?.cancel()
        ownedScope = null
    }

    private suspend fun fetchCatalogAndWarmIcons(
        context: KoinBootContext,
    ): Either<MembershipError, MembershipCatalog> {
        val scope = context.koin.scopeRegistry.rootScope
        val getMembershipCatalogUseCase = scope.get<GetMembershipCatalogUseCase>()
        // Repeats the use case only while the Left is a transport disconnect. The log line shows
        // the attempt index against the number of entries in STARTUP_PREFETCH_RETRY_BACKOFF_MS.
        val catalog = retryWhileChannelDisconnected(
            shouldRetry = Companion::isTransportDisconnected,
            onRetry = { index, delayMs, error ->
                logger.w { "MembershipPrefetch 通道断开，${delayMs}ms 后第 $index/${STARTUP_PREFETCH_RETRY_BACKOFF_MS.size} 次重试: ${error.message}" }
            },
        ) {
            getMembershipCatalogUseCase()
        }
        catalog.onLeft { error -> logger.w { "MembershipPrefetch business error: ${error.message}" } }
        // Any Left returns early, so icons are warmed only for a fetched catalog.
        if (catalog !is Either.Right) {
            return catalog
        }
        // The lambda suspends until the lifecycle reaches STARTED. It yields null at once when no
        // LifecycleOwner is registered.
        awaitMembershipIconWarmWindow(ColdStartHomeStaging.releasedMark) {
            scope.getOrNull<LifecycleOwner>()
                ?.lifecycle
                ?.currentStateFlow
                ?.first { state -> state.isAtLeast(Lifecycle.State.STARTED) }
        }
        val iconPrefetcher = scope.get<MembershipIconPrefetcher>()
        // Runs only after the warm-window wait, using the catalog from the Right.
        iconPrefetcher.prefetchIfVersionChanged(catalog.value)
        return catalog
    }

    /**
     * Returns silently when the auth manager, its login state or the repository is not registered.
     */
    private suspend fun syncMembershipWithAccount(context: KoinBootContext) {
        val scope = context.koin.scopeRegistry.rootScope
        val authSessionManager = scope.getOrNull<AuthSessionManager>() ?: return
        val currentLoginState = authSessionManager.loginState ?: return
        val membershipRepository = scope.getOrNull<MembershipRepository>() ?: return
        // Without a network monitor, the connection flow is a single true.
        // refreshUntilSuccessAcrossReconnects then makes one attempt and returns false if it
        // fails, because the flow completes before any reconnect.
        val isOnline = scope.getOrNull<DownloadNetworkMonitor>()?.isOnline ?: flowOf(true)
        // Account-change refreshes pass true to refreshCurrentMembership, while the cold-start
        // refresh calls it without an argument.
        clearOrRefreshMembershipOnAccountChange(
            loginState = currentLoginState,
            clear = { membershipRepository.clearCurrentMembership() },
            refresh = {
                membershipRepository.refreshCurrentMembership(true)
                    .onLeft { error -> logger.w { "MembershipPrefetch new login refresh failed: ${error.message}" } }
            },
            log = { line -> logger.i { line } },
            settleLegacySnapshot = { loggedIn ->
                // A blank user id counts as logged out.
                val userId = loggedIn?.userId?.takeIf { it.isNotBlank() }
                if (membershipRepository.resolveProvisionalMembership(userId) && userId == null) {
                    // Logged only when resolveProvisionalMembership returned true and no user is
                    // logged in.
                    logger.i { "MembershipPrefetch event=legacy_snapshot_reverted reason=logged_out" }
                }
                val adopted = membershipRepository.consumeLegacyAdoptionRefresh()
                if (adopted) {
                    logger.i { "MembershipPrefetch event=legacy_snapshot_adopted" }
                }
                adopted
            },
            legacyRefresh = {
                refreshUntilSuccessAcrossReconnects(
                    connectionState = isOnline,
                    refresh = {
                        Either.catch {
                            // There are two failure layers: the outer catch handles thrown
                            // exceptions and the inner Either handles repository errors. Both map
                            // to false, which makes the caller wait for a reconnect before trying
                            // again.
                            retryWhileChannelDisconnected(
                                shouldRetry = Companion::isTransportDisconnected,
                                onRetry = { index, delayMs, error ->
                                    logger.w {
                                        "MembershipPrefetch legacy_adopt 通道断开，" +
                                            "${delayMs}ms 后第 " +
                                            "$index/${STARTUP_PREFETCH_RETRY_BACKOFF_MS.size} 次重试: " +
                                            error.message
                                    }
                                },
                            ) {
                                membershipRepository.refreshCurrentMembership(true)
                            }
                        }
                            .fold(
                                ifLeft = { error ->
                                    logger.i {
                                        "MembershipPrefetch event=membership_refresh_failed " +
                                            "reason=legacy_adopt error=${error::class.simpleName}"
                                    }
                                    false
                                },
                                ifRight = { result ->
                                    result.fold(
                                        ifLeft = { error ->
                                            logger.i {
                                                "MembershipPrefetch event=membership_refresh_failed " +
                                                    "reason=legacy_adopt error=${error::class.simpleName}"
                                            }
                                            false
                                        },
                                        ifRight = {
                                            logger.i {
                                                "MembershipPrefetch event=membership_refreshed " +
                                                    "reason=legacy_adopt"
                                            }
                                            true
                                        },
                                    )
                                },
                            )
                    },
                )
            },
            coldStartRefresh = {
                membershipRepository.refreshCurrentMembership(force = false)
                    .onLeft { error -> logger.w { "MembershipPrefetch cold start refresh failed: ${error.message}" } }
            },
        )
    }

    /**
     * Suspends for as long as loginState keeps emitting, because coroutineScope also waits for the
     * refresh jobs it launched. Its state lives only in the locals below, so each call starts a
     * fresh comparison.
     */
    internal suspend fun clearOrRefreshMembershipOnAccountChange(
        loginState: Flow<LoginState>,
        clear: () -> Unit,
        refresh: suspend () -> Unit,
        log: (String) -> Unit,
        settleLegacySnapshot: (LoginState.LoggedIn?) -> Boolean,
        legacyRefresh: suspend () -> Unit,
        coldStartRefresh: suspend () -> Unit,
    ) {
        coroutineScope {
            var previousLoginState: LoginState.LoggedIn? = null
            var initialized = false
            var refreshJob: Job? = null
            var legacyRefreshJob: Job? = null

            loginState.collect { state ->
                fun startLegacyRefreshIfAdopted(adopted: Boolean) {
                    // A new adoption cancels an earlier legacy refresh, so at most one runs at a
                    // time.
                    if (!adopted) return
                    legacyRefreshJob?.cancel()
                    legacyRefreshJob = launch { legacyRefresh() }
                }

                // Unknown is skipped entirely. It neither counts as the first state nor replaces
                // the previous login.
                if (state is LoginState.Unknown) return@collect

                val currentLogin = state as? LoginState.LoggedIn
                // Settling runs on every known emission. If it throws, the error is logged and
                // treated as no adoption.
                val legacyAdopted = Either.catch {
                    settleLegacySnapshot(currentLogin)
                }.fold(
                    ifLeft = { error ->
                        log(
                            "MembershipPrefetch event=legacy_snapshot_settle_failed " +
                                "error=${error::class.simpleName}",
                        )
                        false
                    },
                    ifRight = { adopted -> adopted },
                )
                // The first known state only sets the baseline and never clears. The cold-start
                // refresh runs only for a logged-in user when no legacy adoption occurred, since
                // adoption starts its own refresh.
                if (!initialized) {
                    initialized = true
                    previousLoginState = currentLogin
                    startLegacyRefreshIfAdopted(legacyAdopted)
                    if (currentLogin != null && !legacyAdopted) {
                        refreshJob?.cancel()
                        refreshJob = launch {
                            Either.catch { coldStartRefresh() }
                                .fold(
                                    ifLeft = { error ->
                                        log(
                                            "MembershipPrefetch event=membership_refresh_failed " +
                                                "reason=cold_start error=${error::class.simpleName}",
                                        )
                                    },
                                    ifRight = {
                                        log("MembershipPrefetch event=membership_refreshed reason=cold_start")
                                    },
                                )
                        }
                    }
                    return@collect
                }

                val previous = previousLoginState
                previousLoginState = currentLogin

                // Compares user ids, with null standing for logged out. For example, previous A
                // and current null gives true, while A and A gives false.
                val userChanged = previous?.userId != currentLogin?.userId
                // Clears only when someone was logged in before and is now logged out or is a
                // different user. Pending refreshes are cancelled first so they cannot write data
                // after the clear.
                if (
                    previous != null &&
                    (currentLogin == null || userChanged)
                ) {
                    refreshJob?.cancel()
                    legacyRefreshJob?.cancel()
                    Either.catch { clear() }
                        .fold(
                            ifLeft = { error ->
                                log(
                                    "MembershipPrefetch event=membership_clear_failed " +
                                        "reason=account_left error=${error::class.simpleName}",
                                )
                            },
                            ifRight = {
                                log("MembershipPrefetch event=membership_cleared reason=account_left")
                            },
                        )
                }
                // Runs after any clear, so an adoption for the new account is not undone by that
                // clear.
                startLegacyRefreshIfAdopted(legacyAdopted)
                // Refreshes on a new user, on a login after logout, or on the same user with a new
                // sessionGeneration. For example, A with generation 1 then A with generation 2
                // refreshes without clearing, while a repeat of A with generation 1 does nothing.
                if (
                    currentLogin != null &&
                    (userChanged ||
                        previous == null ||
                        previous.sessionGeneration != currentLogin.sessionGeneration)
                ) {
                    refreshJob?.cancel()
                    refreshJob = launch {
                        Either.catch { refresh() }
                            .fold(
                                ifLeft = { error ->
                                    log(
                                        "MembershipPrefetch event=membership_refresh_failed " +
                                            "reason=new_login error=${error::class.simpleName}",
                                    )
                                },
                                ifRight = {
                                    log("MembershipPrefetch event=membership_refreshed reason=new_login")
                                },
                            )
                    }
                }
            }
        }
    }

    /**
     * Waits until online, then retries [refresh] after each reconnect until it succeeds.
     * Returns false when [connectionState] completes first.
     */
    internal suspend fun refreshUntilSuccessAcrossReconnects(
        connectionState: Flow<Boolean>,
        refresh: suspend () -> Boolean,
    ): Boolean {
        // Suspends until the first true. If the flow completes without one, the result is false
        // and refresh never runs.
        connectionState.firstOrNull { online -> online } ?: return false
        while (true) {
            if (refresh()) return true
            // After a failed attempt, the current run of true values is skipped and the code waits
            // for a false followed by a true, so a retry needs a real disconnect and reconnect.
            // For example, true, true, false, true gives one attempt after the first true and a
            // retry after the last.
            connectionState
                .dropWhile { online -> online }
                .firstOrNull { online -> online }
                ?: return false
        }
    }

    private fun logFailure(error: Throwable) {
        // Koin definition and creation errors get a fixed detail text. Any other error falls back
        // to its message, then its class name, then "unknown".
        val detail = when (error) {
            is NoDefinitionFoundException,
            is InstanceCreationException,
            -> "DI 依赖未就绪"

            else -> error.message ?: error::class.simpleName ?: "unknown"
        }
        logger.w(error) { "MembershipPrefetch failed: $detail" }
    }
}

/**
 * 会员图标预热的时机：首页已首次组合（[releasedMark] 有值），且 App 已在前台（[awaitStarted] 返回），
 * 图标下载不与首屏抢带宽。
 */
internal suspend fun awaitMembershipIconWarmWindow(
    releasedMark: StateFlow<TimeSource.Monotonic.ValueTimeMark?>,
    awaitStarted: suspend () -> Any?,
) {
    releasedMark.filterNotNull().first()
    awaitStarted()
}
