/*
 * Runs the calendar screen as a FlowRedux state machine whose single state block covers all of
 * CalendarState, so its flow collectors, conditions and action handlers stay active for the
 * machine's lifetime. Conditions on the state start page loads: a day's first page, a
 * pull-to-refresh and the next page. Every fetched page passes through applyPage, which drops
 * pages from another session and merges or appends the rest. Favorite and subscription taps change
 * the state at once, then a background coroutine writes to the server and dispatches an internal
 * action carrying the session captured at tap time.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.calendar.usecase.CalendarVideosUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.favorite.FavoriteSyncCoordinator
import com.yy.myuko.shared.domain.favorite.error.FavoriteError
import com.yy.myuko.shared.domain.favorite.usecase.ToggleFavoriteUseCase
import com.yy.myuko.shared.domain.login.LoginEvent
import com.yy.myuko.shared.domain.login.LoginOverlay
import com.yy.myuko.shared.domain.subscription.usecase.ToggleSubscriptionUseCase
import com.yy.myuko.shared.presentation.common.OptimisticToggle
import com.yy.myuko.shared.presentation.common.ToggleOutcome
import com.yy.myuko.shared.presentation.common.ToggleSendResult
import com.yy.myuko.shared.presentation.common.mergeStableById
import com.yy.myuko.shared.presentation.screen.calendar.mapper.toUiChannelOrder
import com.yy.myuko.shared.presentation.screen.calendar.mapper.toUiModelGroups
import com.yy.myuko.shared.presentation.screen.subscription.SubscriptionFeedCache
import com.yy.myuko.shared.presentation.screen.subscription.SubscriptionViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

/**
 * Drives the release calendar: seven day tabs, each loaded page by page from [CalendarVideosUseCase]
 * on first view, channel tabs, pull-to-refresh, stale-bar retry, favorites and subscriptions
 * (optimistic, applied back per account session), and a refresh when the network returns.
 */
class CalendarViewModel : StateMachineMviViewModel<CalendarState, CalendarAction, CalendarEffect>(), KoinComponent {
    /**
     * Each dependency is resolved on first access rather than at construction.
     */
    private val calendarVideosUseCase by lazy(CalendarVideosUseCaseProvider(this, null, null))
    private val toggleFavoriteUseCase by lazy(ToggleFavoriteUseCaseProvider(this, null, null))
    private val toggleSubscriptionUseCase by lazy(ToggleSubscriptionUseCaseProvider(this, null, null))
    private val favoriteSyncCoordinator by lazy(FavoriteSyncCoordinatorProvider(this, null, null))
    private val authRepository by lazy(AuthRepositoryProvider(this, null, null))
    private val loginOverlay by lazy(CalendarViewModelLoginOverlayInjector(this, null, null))
    /**
     * A missing monitor, or a resolution that throws, leaves this null, and networkRestored then
     * returns an empty flow, so no reconnect refresh ever fires.
     */
    private val networkMonitor: DownloadNetworkMonitor? by lazy {
        runCatching { getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>() }.getOrNull()
    }
    /**
     * applyPage reports each successful page to this trace with its day index, cache flag and film
     * count.
     */
    private val firstContentTrace = CalendarFirstContentTrace("calendar")

    /** Days filled from cache by [CalendarAction.WarmCachedDays]; the first select of one revalidates it. */
    internal val warmedPendingRevalidate = MutableStateFlow<Set<Int>>(emptySet())

    /** Favorite writes per video id; the server's favorite id rides along as extra data. */
    internal val favoriteToggle = OptimisticToggle<String, FavoriteError, String>(
        send = { videoId, target, _ ->
            toggleFavoriteUseCase(videoId, target, favoriteIdOf(videoId)).fold(
                { ToggleSendResult.Failed(it) },
                { ToggleSendResult.Success(it.isFavorited, it.favoriteId) },
            )
        },
    )

    override val initialState: CalendarState = getInitState()

    override val spec: FlowReduxBuilder<CalendarState, CalendarAction>.() -> Unit = {
        inState<CalendarState> {
            // These three flows are collected for as long as the machine runs, because the
            // enclosing block matches every CalendarState.
            collectWhileInState(authRepository.loginState) { loginState -> onLoginStateChanged(this, loginState) }
            collectWhileInState(networkRestored()) { onNetworkRestored(this, it) }
            collectWhileInState(favoriteSyncCoordinator.changes) { change -> CalendarFavoriteChangeReducer(this@CalendarViewModel)(this, change) }

            // The selected day loads its first page when it has neither content nor an error; a new
            // account session starts it again (the page loaded under the old one is dropped).
            condition({ !it.currentDayState().loaded && it.currentDayState().errorMessage == null }) {
                // Switching day or session cancels the running load and enters again with the new
                // key; for example, leaving day 2 mid-load and selecting day 3 drops day 2's load,
                // and since day 2 is still unloaded, coming back to it starts the load again.
                untilIdentityChanges({ it.dayIndex to it.session() }) {
                    onEnter { loadInto(snapshot.dayIndex, page = 1, replace = true) }
                }
            }
            // refreshCurrentDay clears isPullToRefresh even when its page is dropped, so the
            // condition always exits after one refresh.
            condition({ it.isPullToRefresh }) {
                onEnter { refreshCurrentDay() }
            }
            condition({ s -> s.dayStates.values.any { it.isLoadingMore } }) {
                onEnter {
                    // Only the first flagged day is served; its next page is pageIndex + 1
                    // (pageIndex 2 fetches page 3), and it is appended because replace is false.
                    val index = snapshot.dayStates.entries.first { it.value.isLoadingMore }.key
                    loadInto(index, page = snapshot.dayStateAt(index).pageIndex + 1, replace = false)
                }
            }

            on<CalendarAction.SelectDay>(ExecutionPolicy.Ordered) { action -> onSelectDay(this, action) }
            on<CalendarAction.SelectChannel> { action -> onSelectChannel(this, action) }
            on<CalendarAction.Refresh>(ExecutionPolicy.Ordered) { action -> CalendarRefreshReducer()(this, action) }
            on<CalendarAction.RefreshFromStaleBar>(ExecutionPolicy.Ordered) { action -> CalendarRefreshFromStaleBarReducer()(this, action) }
            on<CalendarAction.LoadMore>(ExecutionPolicy.Ordered) { action -> CalendarLoadMoreReducer()(this, action) }
            on<CalendarAction.ChangeScreenActive>(ExecutionPolicy.Ordered) { action -> onScreenActiveChanged(this, action) }
            on<CalendarAction.LoadDay>(ExecutionPolicy.Ordered) { action ->
                // Clearing the error lets the selected day's first-page load run again.
                mutate { copy(dayStates = dayStates + (action.index to dayStateAt(action.index).copy(errorMessage = null))) }
            }
            on<CalendarAction.RevalidateDay>(ExecutionPolicy.Ordered) { action -> loadInto(action.index, page = 1, replace = true) }
            on<CalendarAction.WarmCachedDays>(ExecutionPolicy.Ordered) { warmCachedDays() }
            on<CalendarAction.Favorite>(ExecutionPolicy.Ordered) { action -> favorite(action) }
            on<CalendarAction.Subscribe>(ExecutionPolicy.Ordered) { action -> subscribe(action) }
            on<CalendarAction.InternalFavoriteApplied>(ExecutionPolicy.Ordered) { action ->
                CalendarInternalFavoriteAppliedReducer(this@CalendarViewModel)(this, action)
            }
            on<CalendarAction.InternalSubscriptionApplied>(ExecutionPolicy.Ordered) { action ->
                CalendarInternalSubscriptionAppliedReducer(this@CalendarViewModel)(this, action)
            }
        }
    }

    /** One Unit each time the network comes back after being lost. */
    private fun networkRestored(): Flow<Unit> {
        // Without a monitor the flow is empty and never emits.
        val monitor = networkMonitor ?: return emptyFlow()
        // drop(1) skips the value present when collection starts, so starting online triggers
        // nothing; each later true emission becomes one Unit.
        return monitor.isOnline.drop(1).filter { it }.map { }
    }

    /**
     * Both user id and session generation must match; unlike applyPage, the login flag is not
     * compared.
     */
    internal fun isSameSession(state: CalendarState, session: CalendarAction.Session): Boolean =
        state.accountUserId == session.accountUserId &&
            state.accountSessionGeneration == session.accountSessionGeneration

    internal fun traceReconnect(message: String) {
        logger.i { message }
    }

    private fun CalendarState.session() = CalendarAction.Session(accountUserId, accountSessionGeneration)

    /**
     * Searches every day's films for the first with this id and returns its favorite id, or an
     * empty string when no film matches or it has none; it reads the state current at send time.
     */
    private fun favoriteIdOf(videoId: String): String =
        state.value.dayStates.values.asSequence()
            .flatMap { day -> day.filmGroups.asSequence().flatMap { it.films.asSequence() } }
            .firstOrNull { it.id == videoId }?.favoriteId.orEmpty()

    /**
     * The login flag, user id and generation are read before the request, so applyPage can tell
     * whether the session changed while it ran.
     */
    private suspend fun fetchPage(state: CalendarState, index: Int, page: Int) =
        CalendarPaginationResult(
            index = index,
            isLoggedIn = state.isLoggedIn,
            accountUserId = state.accountUserId,
            accountSessionGeneration = state.accountSessionGeneration,
            result = calendarVideosUseCase(state.playDate(index).toString(), page),
        )

    /**
     * The snapshot is read before the fetch suspends, while mutate applies the page to the state
     * current at that moment.
     */
    private suspend fun ChangeableState<CalendarState>.loadInto(index: Int, page: Int, replace: Boolean): ChangedState<CalendarState> {
        val result = fetchPage(snapshot, index, page)
        return mutate { applyPage(result, replace) }
    }

    private suspend fun ChangeableState<CalendarState>.refreshCurrentDay(): ChangedState<CalendarState> {
        val result = fetchPage(snapshot, snapshot.dayIndex, 1)
        // Read before the fetch, because the mutation below clears the flag.
        val fromStaleBar = snapshot.staleBarRetryPending
        // A failure shows a message only for a stale-bar retry; a pull-to-refresh failure shows
        // only through the day state.
        result.result.onLeft { error -> if (fromStaleBar) poseEffect(CalendarEffect.ShowMessage(error.message)) }
        // Both flags are cleared even when applyPage drops the page, which ends the
        // pull-to-refresh condition.
        return mutate { applyPage(result, replace = true).copy(isPullToRefresh = false, staleBarRetryPending = false) }
    }

    /** Loads the first page of every day not loaded yet; days that came from cache wait for a revalidation. */
    private suspend fun ChangeableState<CalendarState>.warmCachedDays(): ChangedState<CalendarState> {
        // The selected day is excluded because the first-page condition loads it; the other pages
        // are fetched one after another, not in parallel.
        val results = snapshot.days.indices
            .filter { it != snapshot.dayIndex && !snapshot.dayStateAt(it).loaded }
            .map { fetchPage(snapshot, it, 1) }
        // Only successful pages served from cache are recorded as waiting for revalidation.
        val warmed = results.filter { it.result.getOrNull()?.isFromCache == true }.map { it.index }
        warmedPendingRevalidate.value = warmedPendingRevalidate.value + warmed
        // All fetched pages go into a single mutation, each folded over the previous result.
        return mutate { results.fold(this) { acc, result -> acc.applyPage(result, replace = true) } }
    }

    /** A page from another account session is dropped; a failed page keeps loaded content and marks it stale. */
    private fun CalendarState.applyPage(result: CalendarPaginationResult, replace: Boolean): CalendarState {
        // A page fetched under a different login flag, user or generation leaves the state
        // unchanged.
        if (result.isLoggedIn != isLoggedIn || result.accountUserId != accountUserId ||
            result.accountSessionGeneration != accountSessionGeneration
        ) {
            return this
        }
        val previous = dayStateAt(result.index)
        val next = result.result.fold(
            ifLeft = { error ->
                if (previous.loaded) {
                    // A day that already shows content keeps it and is flagged with refreshFailed,
                    // which isStaleContent reports as stale.
                    previous.copy(isLoadingMore = false, refreshFailed = true)
                } else {
                    // An unloaded day gets an error message, which holds the first-page condition
                    // off until LoadDay clears it.
                    previous.copy(isLoadingMore = false, errorMessage = error.message)
                }
            },
            ifRight = { data ->
                val favoriteIds = previous.filmGroups.flatMap { it.films }.associate { it.id to it.favoriteId }
                val groups = data.toUiModelGroups(favoriteIds, favoriteStateOverrides, subscriptionStateOverrides, isLoggedIn)
                val base = if (replace) CalendarDayState() else previous
                val appended = base.appendPage(
                    pageFilmGroups = groups,
                    pageChannelOrder = data.toUiChannelOrder(),
                    pageIndex = data.pageIndex,
                    totalPages = data.totalPages,
                    isRefreshing = replace,
                    isFromCache = data.isFromCache,
                ).copy(isLoadingMore = false, refreshFailed = false)
                val merged = if (replace && previous.loaded) {
                    // A refresh of shown content keeps the existing group and film instances
                    // wherever labels and ids match.
                    appended.copy(filmGroups = previous.filmGroups.mergeStable(appended.filmGroups))
                } else {
                    appended
                }
                firstContentTrace.onFilmListDrawn(result.index, data.isFromCache, merged.filmGroups.sumOf { it.films.size })
                merged
            },
        )
        // The selected channel is re-resolved only when the page belongs to the visible day and
        // that day is loaded.
        return copy(
            dayStates = dayStates + (result.index to next),
            selectedChannelId = if (result.index == dayIndex && next.loaded) next.resolveSelectedChannelId(selectedChannelId) else selectedChannelId,
        )
    }

    private fun ChangeableState<CalendarState>.favorite(action: CalendarAction.Favorite): ChangedState<CalendarState> {
        // When logged out, a login prompt is shown and the state stays unchanged.
        if (!snapshot.isLoggedIn) {
            loginOverlay.show(LoginEvent.Generic("登录后即可收藏"))
            return noChange()
        }
        // Captured before launching, so the reducer can match the result against the session that
        // made the tap.
        val session = snapshot.session()
        backgroundScope.launch {
            // A null outcome ends the coroutine and dispatches nothing.
            val outcome = favoriteToggle.set(action.videoId, action.targetFavorited, !action.targetFavorited, null, {}, {})
                ?: return@launch
            // Only a settled outcome carries the server's extra value (the favorite id); a
            // rollback or an unreconciled outcome carries the error message instead.
            val applied = when (outcome) {
                is ToggleOutcome.Settled -> CalendarAction.InternalFavoriteApplied(action.videoId, outcome.value, outcome.extra, session)
                is ToggleOutcome.RolledBack -> CalendarAction.InternalFavoriteApplied(action.videoId, outcome.value, null, session, listOf(outcome.error.message))
                is ToggleOutcome.Unreconciled -> CalendarAction.InternalFavoriteApplied(action.videoId, outcome.value, null, session, listOf(outcome.error.message))
            }
            dispatchAction(applied)
        }
        // The film flips at once, and the override makes pages loaded later show the same target
        // value.
        return mutate {
            copy(
                dayStates = dayStates.updateFilm(action.videoId) { it.copy(isFavorited = action.targetFavorited) },
                favoriteStateOverrides = favoriteStateOverrides + (action.videoId to action.targetFavorited),
            )
        }
    }

    private fun ChangeableState<CalendarState>.subscribe(action: CalendarAction.Subscribe): ChangedState<CalendarState> {
        // When logged out, a login prompt is shown and the state stays unchanged.
        if (!snapshot.isLoggedIn) {
            loginOverlay.show(LoginEvent.Generic("登录后即可预约"))
            return noChange()
        }
        val session = snapshot.session()
        backgroundScope.launch {
            // A failure reports the opposite of the requested value along with the error; a
            // success reports the value the server returned.
            val applied = toggleSubscriptionUseCase(action.videoId, action.subscribe).fold(
                { error -> CalendarAction.InternalSubscriptionApplied(action.videoId, !action.subscribe, session, listOf(error.message)) },
                { subscribed ->
                    // The subscription list's first page no longer holds; its next entry fetches it again.
                    SubscriptionFeedCache.loader.updateLocal(SubscriptionViewModel.CACHE_KEY) { null }
                    CalendarAction.InternalSubscriptionApplied(action.videoId, subscribed, session)
                },
            )
            dispatchAction(applied)
        }
        // The film flips at once, and the override makes pages loaded later show the same target
        // value.
        return mutate {
            copy(
                dayStates = dayStates.updateFilm(action.videoId) { it.copy(isSubscribed = action.subscribe) },
                subscriptionStateOverrides = subscriptionStateOverrides + (action.videoId to action.subscribe),
            )
        }
    }
}

/**
 * True only when a day still shows content and its last refresh failed.
 */
internal fun isStaleContent(state: CalendarDayState): Boolean = state.loaded && state.refreshFailed

/**
 * Groups are matched by time label and films by id, with the fresh lists deciding order and
 * contents.
 */
fun List<CalendarScheduleGroupUiModel>.mergeStable(
  next: List<CalendarScheduleGroupUiModel>,
): List<CalendarScheduleGroupUiModel> =
  mergeStableById(
    this,
    next,
    { it.timeLabel },
    { currentGroup, freshGroup ->
      val filmsMerged = mergeStableById(currentGroup.films, freshGroup.films, { it.id })
      // When the film merge returns the fresh list instance itself, the fresh group is reused as
      // is; otherwise a copy carries the merged films.
      if (filmsMerged === freshGroup.films) {
        freshGroup
      } else {
        freshGroup.copy(films = filmsMerged)
      }
    },
  )
