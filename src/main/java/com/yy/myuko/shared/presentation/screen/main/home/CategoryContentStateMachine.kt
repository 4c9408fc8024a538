/*
 * Drives one home category screen through Idle, Loading, Content (Loaded, Refreshing, LoadingMore)
 * and Error with a FlowRedux spec. Load from Idle shows a cold-start preload or cached result at
 * once and refreshes it; with neither, it enters Loading. Loading fetches banners and modules as
 * two parallel parts, retried within a time budget, then assembles them. Refresh fetches once and
 * keeps stale content on failure, and LoadMore appends recommendation pages to the Guess modules.
 * The entryRefreshPending flag and the offline tip gate are shared across these paths and decide
 * which failure message is shown.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either
import co.touchlab.kermit.Logger
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.isServiceBusy
import com.yy.myuko.business.base.rdic.RdicResponseArrival
import com.yy.myuko.core.platform.retryJitterMs
import com.yy.myuko.core.ui.foundation.util.installKermitLogger
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.cache.CacheTierStats
import com.yy.myuko.shared.domain.common.isChannelDisconnected
import com.yy.myuko.shared.domain.home.model.CategoryContentData
import com.yy.myuko.shared.domain.home.model.VideoModuleSource
import com.yy.myuko.shared.domain.home.model.VideoModulesResult
import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase
import com.yy.myuko.shared.domain.home.usecase.GetRecommendationsUseCase
import com.yy.myuko.shared.presentation.common.OfflineEntryTipGate
import com.yy.myuko.shared.presentation.common.offlineEntryTipForFailure
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toFilmUiModel
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.TimeSource

/**
 * Both backoff providers are called on every load, so each load reads their current lists; the
 * timeout list is matched to the error list index by index.
 */
class CategoryContentStateMachine(
    private val categoryId: String,
    private val getCategoryContentUseCase: GetCategoryContentUseCase,
    private val getRecommendationsUseCase: GetRecommendationsUseCase,
    private val onMessage: (String) -> Unit,
    private val initialState: CategoryContentState = CategoryContentState.Idle,
    private val onContentResponse: (String) -> Unit = {},
    private val consumeSkeletonCredit: () -> Boolean = { false },
    private val firstLoadRetryBackoffMillis: () -> List<Long> = { emptyList() },
    // timeout 语义槽（默认等同 error 槽）
    private val firstLoadTimeoutRetryBackoffMillis: () -> List<Long> = firstLoadRetryBackoffMillis,
    private val onFirstLoadRetry: (attempt: Int, afterMs: Long, reason: String) -> Unit = { _, _, _ -> },
    private val contentLoadTimeoutMillis: Long = 15000L,
    private val isAwaitingChannel: () -> Boolean = { false },
    private val awaitChannelSettled: suspend () -> Unit = {},
    private val channelWaitCapMillis: Long = 0L,
    private val onTimeoutDeferred: (waitedMs: Long) -> Unit = {},
    private val onFirstLoadRetryBudgetExhausted: (elapsedMs: Long, budgetMs: Long) -> Unit = { _, _ -> },
    private val firstLoadMinAttemptMillis: Long = 4000L,
    private val responseParseGraceMillis: Long = 3000L,
    private val firstLoadBannerWaitMillis: Long = 3000L,
    private val onResponseParseGrace: (graceWaitMs: Long, allParsed: Boolean) -> Unit = { _, _ -> },
    private val onFirstLoadPartsRetry: (attempt: Int, inHand: String, missing: String) -> Unit = { _, _, _ -> },
    private val onContentPartial: (String) -> Unit = {},
    private val onBannerBackfill: (attempt: Int, success: Boolean) -> Unit = { _, _ -> },
    private val onFirstLoadResponseArrived: (String) -> Unit = {},
    private val loadOnStart: Boolean = false,
    private val onLoadOnStart: () -> Unit = {},
    private val onGuessPageLoaded: (newFilms: List<FilmUiModel>) -> Unit = {},
) : FlowReduxStateMachineFactory<CategoryContentState, CategoryContentAction>() {
    // Set only when the screen opens on cached data; while true, the next Refreshing run counts as
    // automatic, so a failure gives the one-time offline tip instead of a refresh toast.
    private var entryRefreshPending: Boolean = false
    // Shared by every offline tip path; tryTake decides whether a tip may still be shown.
    private val offlineEntryTipGate = OfflineEntryTipGate()

    init {
        initializeWith { initialState }
        // The tag is the class name plus the id in brackets; for id "abc" it reads
        // CategoryContentStateMachine[abc].
        installKermitLogger(
            Logger,
            "${CategoryContentStateMachine::class.simpleName}${arrayOf(categoryId).joinToString(", ", "[", "]")}",
        )
        spec {
            inState<CategoryContentState.Idle> {
                if (loadOnStart) {
                    // Only notifies the callback and leaves Idle unchanged; loading still starts
                    // from a Load action.
                    onEnter { state ->
                        onLoadOnStart()
                        state.noChange()
                    }
                }
                on<CategoryContentAction.Load>(ExecutionPolicy.CancelPrevious) { state, _ ->
                    loadCachedOrStart(state)
                }
            }
            inState<CategoryContentState.Loading> {
                // A null stale model sends loadContent down the parts-based first load with
                // retries.
                onEnter { state -> loadContent(state, null) }
            }
            inState<CategoryContentState.Content> {
                // Does work only when the content still has bannersPending set.
                onEnter { state -> backfillBannersIfPending(state) }
                on<CategoryContentAction.Refresh>(ExecutionPolicy.CancelPrevious) { state, _ ->
                    state.override { CategoryContentState.Content.Refreshing(content) }
                }
                on<CategoryContentAction.LoadMore>(ExecutionPolicy.CancelPrevious) { state, _ ->
                    val snapshot = state.snapshot
                    // LoadMore is ignored in Refreshing and LoadingMore and when no further page
                    // exists, so repeated triggers during a fetch start nothing.
                    if (snapshot is CategoryContentState.Content.Loaded && snapshot.hasMore) {
                        state.override {
                            // Carries page, hasMore, generation and refreshFailed forward, so a
                            // failed fetch can return to the same values.
                            CategoryContentState.Content.LoadingMore(
                                snapshot.content,
                                snapshot.pageIndex,
                                snapshot.hasMore,
                                snapshot.automaticLoadGeneration,
                                snapshot.refreshFailed,
                            )
                        }
                    } else {
                        state.noChange()
                    }
                }
            }
            inState<CategoryContentState.Content.Refreshing> {
                // userRefresh is false while entryRefreshPending is set, which is the case right
                // after opening on cached data.
                onEnter { state ->
                    loadContent(state, state.snapshot.content, userRefresh = !entryRefreshPending)
                }
            }
            inState<CategoryContentState.Content.LoadingMore> {
                onEnter { state -> loadMoreRecommendations(state) }
            }
            inState<CategoryContentState.Error> {
                // Retrying from Error goes straight to Loading and skips the cache and preload
                // check.
                on<CategoryContentAction.Load>(ExecutionPolicy.CancelPrevious) { state, _ ->
                    state.override { CategoryContentState.Loading }
                }
            }
        }
    }

    // Adds films only to modules whose source is Guess, dropping ids already in that module or
    // repeated in the batch, since seen.add returns false for them. Example: module ids [1,2] and
    // films [2,3,3] give fresh [3] and a count of 1; with several Guess modules the counts add up.
    private fun appendGuessFilms(content: CategoryContentUiModel, films: List<FilmUiModel>): GuessAppendResult {
        if (films.isEmpty()) return GuessAppendResult(content, 0)
        var appended = 0
        val modules = content.videoModules.map { module ->
            if (module.source == VideoModuleSource.Guess) {
                val seen = module.films.mapTo(LinkedHashSet()) { it.id }
                val fresh = films.filter { seen.add(it.id) }
                appended += fresh.size
                module.copy(films = module.films + fresh)
            } else {
                module
            }
        }
        return GuessAppendResult(content.copy(videoModules = modules), appended)
    }

    // Returns null when a prefetched deferred failed or was cancelled, so the caller runs a fresh
    // load instead.
    private suspend fun <T> awaitAdopted(deferred: Deferred<T>): T? =
        try {
            deferred.await()
        } catch (e: CancellationException) {
            // 自身被取消时照常抛出；仅预取任务被取消时视作无结果
            currentCoroutineContext().ensureActive()
            null
        } catch (e: Exception) {
            null
        }

    // Retries loadBanners with the timeout backoff list, so there are at most list size plus one
    // attempts. Example: waits [1000,2000] allow three attempts, and the callback reports
    // (3,false) after the third failure.
    private suspend fun backfillBannersIfPending(
        state: ChangeableState<CategoryContentState.Content>,
    ): ChangedState<CategoryContentState> {
        if (!state.snapshot.content.bannersPending) return state.noChange()
        val useCase = getCategoryContentUseCase
        val waits = timeoutRetryWaits(firstLoadRetryBackoffMillis())
        var attempt = 0
        while (true) {
            attempt++
            val banners = withTimeoutOrNull(contentLoadTimeoutMillis) { useCase.loadBanners(categoryId) }?.banners
            if (banners != null) {
                onBannerBackfill(attempt, true)
                val uiBanners = banners.map { it.toUiModel() }
                // The override runs on the state current at that moment, and withBackfilledBanners
                // applies only if it still has banners pending.
                return state.override { withBackfilledBanners(this, uiBanners) }
            }
            val wait = waits.getOrNull(attempt - 1)
            if (wait == null) {
                onBannerBackfill(attempt, false)
                return state.noChange()
            }
            // The backoff passes through retryJitterMs before the delay.
            delay(retryJitterMs(wait))
        }
    }

    // With stale content the screen stays Loaded with refreshFailed set, and a message is shown
    // only for a user refresh or an entry tip; without stale content it moves to Error. A null
    // error stands for a timeout and counts as a network failure.
    private fun <S : CategoryContentState> failLoad(
        state: ChangeableState<S>,
        staleContent: CategoryContentUiModel?,
        error: GenericError?,
        userRefresh: Boolean,
    ): ChangedState<CategoryContentState> {
        val networkFailure = error == null || error is GenericError.Network
        var message = "服务繁忙，请稍后重试"
        if (staleContent != null) {
            // Tips are offered only for automatic refreshes; when none applies the entry flag is
            // cleared so later failures no longer count as the entry refresh.
            val entryTip = if (userRefresh) null else offlineEntryTipForFailure(error)
            if (entryTip != null) {
                // takeEntryTip consumes the flag, so the tip appears at most once per cached entry
                // and only if the gate still allows it.
                if (takeEntryTip()) onMessage(entryTip)
            } else {
                entryRefreshPending = false
            }
            if (userRefresh) {
                // User refresh: other errors get the refresh-failed message, network errors the
                // can't-connect message, and a service-busy network error keeps the default busy
                // message.
                if (!networkFailure) {
                    message = "刷新失败，请稍后重试"
                } else {
                    if (error == null || !error.isServiceBusy()) {
                        message = "无法连接至异次元世界~"
                    }
                }
                onMessage(message)
            }
            return state.override {
                CategoryContentState.Content.Loaded(
                    content = (this as? CategoryContentState.Content)?.content ?: staleContent,
                    refreshFailed = true,
                )
            }
        }
        // Service-busy errors keep the busy message; other errors are split into network and
        // general load failure.
        if (error == null || !error.isServiceBusy()) {
            message = if (networkFailure) "网络异常，请检查网络后重试" else "内容加载失败，请点击重试"
        }
        return state.override { CategoryContentState.Error(message) }
    }

    private fun firstLoadRetryReason(result: Either<GenericError, *>?): String? {
        // Null means the whole attempt timed out. Channel disconnect is checked before Timeout;
        // success and all other errors give null, which ends retrying.
        if (result == null) return "timeout"
        val error = result.leftOrNull() ?: return null
        if (error.isChannelDisconnected()) return "channel_disconnected"
        if (error is GenericError.Network.Timeout) return "timeout"
        return null
    }

    // Prefers content already in the state, then the stale model, then the cached fallback.
    private fun <S : CategoryContentState> keepStaleContent(
        state: ChangeableState<S>,
        staleContent: CategoryContentUiModel?,
        fallback: CategoryContentUiModel,
    ): ChangedState<CategoryContentState> = state.override {
        CategoryContentState.Content.Loaded(
            content = (this as? CategoryContentState.Content)?.content ?: staleContent ?: fallback,
            refreshFailed = true,
        )
    }

    private fun <S : CategoryContentState> keepStaleFromCacheFallback(
        state: ChangeableState<S>,
        staleContent: CategoryContentUiModel?,
        fallback: CategoryContentUiModel,
        userRefresh: Boolean,
    ): ChangedState<CategoryContentState> {
        // A user refresh over stale content always shows the message and consumes the gate, so no
        // entry tip can follow later; otherwise the message shows only if the entry tip is taken.
        if (userRefresh && staleContent != null) {
            onMessage("无法连接至异次元世界~")
            entryRefreshPending = false
            offlineEntryTipGate.tryTake()
        } else if (takeEntryTip()) {
            onMessage("无法连接至异次元世界~")
        }
        return keepStaleContent(state, staleContent, fallback)
    }

    private suspend fun loadCachedOrStart(
        state: ChangeableState<CategoryContentState.Idle>,
    ): ChangedState<CategoryContentState> {
        // A cold-start preload takes priority; if it throws, runCatching turns that into null and
        // the use case cache is tried next.
        val data = HomeColdStartPreload.takeCached(categoryId)
            ?.let { preloaded -> runCatching { preloaded.await() }.getOrNull() }
            ?: getCategoryContentUseCase.cached(categoryId)
        // Records a hit or miss for this cache tier before any state change.
        CacheTierStats.process.record(
            CacheTierStats.Tier.WeakHome,
            if (data != null) CacheTierStats.Outcome.Hit else CacheTierStats.Outcome.Miss,
        )
        return if (data != null) {
            // Marks the following Refreshing run as an automatic entry refresh, not a user one.
            entryRefreshPending = true
            state.override { CategoryContentState.Content.Refreshing(data.toUiModel()) }
        } else {
            state.override { CategoryContentState.Loading }
        }
    }

    // A null staleContent means the first load, run by parts with retries; otherwise one combined
    // load without prefetch adoption. On failure the cache is used only for network errors or a
    // timeout (null result).
    private suspend fun <S : CategoryContentState> loadContent(
        state: ChangeableState<S>,
        staleContent: CategoryContentUiModel?,
        userRefresh: Boolean = false,
    ): ChangedState<CategoryContentState> = coroutineScope {
        var bannerMissing = false
        val result = if (staleContent == null) {
            loadFirstScreenByParts().also { bannerMissing = it.bannerMissing }.result
        } else {
            loadOnce(contentLoadTimeoutMillis, false)
        }
        when (result) {
            is Either.Right -> {
                entryRefreshPending = false
                onContentResponse(categoryId)
                // Banners missing while modules succeeded still counts as success, but the model
                // is flagged so Content's onEnter backfills banners.
                if (bannerMissing) onContentPartial(categoryId)
                val loaded = result.value.toUiModel()
                val model = if (bannerMissing) loaded.copy(bannersPending = true) else loaded
                state.override { CategoryContentState.Content.Loaded(content = model) }
            }
            else -> {
                val error = (result as? Either.Left)?.value
                // The cache is read again after the failure, so data stored during this load can
                // still be shown.
                val cached = getCategoryContentUseCase.cached(categoryId)
                if (cached != null && (error == null || error is GenericError.Network)) {
                    keepStaleFromCacheFallback(state, staleContent, cached.toUiModel(), userRefresh)
                } else {
                    failLoad(state, staleContent, error, userRefresh)
                }
            }
        }
    }

    // Loads banners and modules as separate parts and retries only the missing or retryable part
    // until results arrive or the budget runs out. Results already in hand are kept across rounds,
    // and modules succeeding alone is enough to show the screen.
    private suspend fun loadFirstScreenByParts(): FirstScreenOutcome = coroutineScope {
        val useCase = getCategoryContentUseCase
        val bannerPart = FirstLoadPart<BannersResult>("banner.list")
        val modulesPart = FirstLoadPart<Either<GenericError, VideoModulesResult>>("home.load")
        val parts = listOf(bannerPart, modulesPart)
        // Start of the retry budget, measured on the monotonic clock.
        val startMark = TimeSource.Monotonic.markNow()
        // 等通道落定所耗的时长，计入重试预算
        var channelWaitMillis = 0L
        // Allows only one channel-settle wait per load, however many rounds run.
        var channelWaited = false
        // Last retryable modules result; used when the budget ends before a better one arrives.
        var retryableResult: Either<GenericError, VideoModulesResult>? = null

        // Adopted preloads fill those parts, so launchMissing starts only the parts that are still
        // absent.
        HomeColdStartPreload.takeBanner(categoryId)?.let { bannerPart.adopt(this, it, onFirstLoadResponseArrived) }
        HomeColdStartPreload.takeModules(categoryId)?.let { modulesPart.adopt(this, it, onFirstLoadResponseArrived) }

        // Starts each part whose job is null: at first both, after a reset or a retryable failure
        // only that one.
        fun launchMissing() {
            if (bannerPart.job == null) {
                bannerPart.start(this, useCase.parallelContext, onFirstLoadResponseArrived) {
                    useCase.loadBanners(categoryId)
                }
            }
            if (modulesPart.job == null) {
                modulesPart.start(this, useCase.parallelContext, onFirstLoadResponseArrived) {
                    useCase.loadModules(categoryId)
                }
            }
        }

        suspend fun awaitRoundDone() {
            // Nothing more to wait for if modules are absent or failed; harvest then decides on a
            // retry.
            val modules = modulesPart.job?.await() ?: return
            if (!modules.isRight()) return
            val bannerJob = bannerPart.job ?: return
            // Banners get firstLoadBannerWaitMillis after modules succeed; if their response has
            // not even arrived by then, the round ends without them.
            if (withTimeoutOrNull(firstLoadBannerWaitMillis) { bannerJob.join() } != null) return
            if (!bannerPart.arrived.isCompleted) return
            // Banners whose response arrived but is still being parsed get one extra grace period.
            withTimeoutOrNull(responseParseGraceMillis) { bannerJob.join() }
        }

        // 返回本轮是否超时；超时时给已到达但仍在解析的响应一段宽限
        suspend fun awaitRound(timeoutMillis: Long, allowChannelWait: Boolean): Boolean {
            // Used when the caller allows it and the cap is positive; the time spent is added to
            // channelWaitMillis, which extends the budget.
            if (allowChannelWait && channelWaitCapMillis > 0L && isAwaitingChannel()) {
                val waitMark = TimeSource.Monotonic.markNow()
                withTimeoutOrNull(channelWaitCapMillis) { awaitChannelSettled() }
                val waited = waitMark.elapsedNow().inWholeMilliseconds
                channelWaitMillis += waited
                channelWaited = true
                onTimeoutDeferred(waited)
            }
            // Unit returned from awaitRoundDone means the round finished inside the timeout.
            if (withTimeoutOrNull(timeoutMillis) { awaitRoundDone() } != null) return false
            // Parts whose response arrived but whose job is still running; parts with a null job
            // drop out through mapNotNull.
            val parsing = parts.filter { it.pending && it.arrived.isCompleted }.mapNotNull { it.job }
            if (parsing.isEmpty()) return true
            val graceMark = TimeSource.Monotonic.markNow()
            withTimeoutOrNull(responseParseGraceMillis) { parsing.joinAll() }
            onResponseParseGrace(graceMark.elapsedNow().inWholeMilliseconds, parsing.all { it.isCompleted })
            return true
        }

        // 返回需要重试的原因，无需重试时为 null
        fun harvest(timedOut: Boolean): String? {
            if (timedOut) {
                for (part in parts) {
                    // On timeout, unfinished parts are cancelled and cleared so the next round
                    // starts them again; finished parts keep their results.
                    if (part.pending) part.reset()
                }
            }
            val modulesJob = modulesPart.job
            if (modulesJob == null) {
                retryableResult = null
                // Modules never got a job this round, so the round counts as a timeout and any
                // earlier retryable result is dropped.
                return "timeout"
            }
            // Safe to read here: pending jobs were cleared on timeout, and without a timeout
            // awaitRoundDone waited for modules.
            val completed = modulesJob.getCompleted()
            val reason = firstLoadRetryReason(completed)
            if (reason != null) {
                retryableResult = completed
                // Clearing the job makes launchMissing refetch modules, while the error stays as a
                // fallback.
                modulesPart.job = null
                return reason
            }
            // A non-retryable error ends the loop and is returned as is.
            if (completed.isLeft()) return null
            // Modules succeeded but banners were reset on timeout, so another round fetches
            // banners only.
            if (bannerPart.job == null) return "timeout"
            return null
        }

        // Comma-joined names of the matching parts, e.g. "banner.list,home.load", or "none" if no
        // part matches.
        fun names(predicate: (FirstLoadPart<*>) -> Boolean): String =
            parts.filter(predicate).joinToString(",") { it.name }.ifEmpty { "none" }

        launchMissing()
        var retryReason = harvest(awaitRound(contentLoadTimeoutMillis, true))
        val errorWaits = firstLoadRetryBackoffMillis()
        val timeoutWaits = timeoutRetryWaits(errorWaits)
        // 重试总预算：两次加载超时加全部退避，等通道的时长另计
        val budgetMillis = 2 * contentLoadTimeoutMillis + errorWaits.sum()
        // At most one retry per error wait; a timeout reason uses the matching timeout wait
        // instead.
        for ((index, errorWait) in errorWaits.withIndex()) {
            val reason = retryReason ?: break
            val attempt = index + 1
            val wait = retryJitterMs(if (reason == "timeout") timeoutWaits[index] else errorWait)
            // Budget left after this wait. Example: budget 33000, 15200 elapsed and a jittered
            // wait of 1000 leave 16800, so the round timeout becomes min(15000,16800) = 15000.
            val remaining = budgetMillis + channelWaitMillis - startMark.elapsedNow().inWholeMilliseconds - wait
            // Stops once too little time remains for a useful attempt; coerceAtLeast(1) still
            // stops at zero or below when the minimum is zero or negative.
            if (remaining < firstLoadMinAttemptMillis.coerceAtLeast(1L)) {
                // Budget exhaustion is reported only when modules have not succeeded.
                if (modulesPart.job?.takeIf { it.isCompleted }?.getCompleted()?.isRight() != true) {
                    onFirstLoadRetryBudgetExhausted(
                        startMark.elapsedNow().inWholeMilliseconds,
                        budgetMillis + channelWaitMillis,
                    )
                }
                break
            }
            onFirstLoadRetry(attempt, wait, reason)
            onFirstLoadPartsRetry(attempt, names { it.inHand }, names { it.job == null })
            delay(wait)
            launchMissing()
            // The channel wait is allowed again only if no earlier round has used it.
            retryReason = harvest(awaitRound(minOf(contentLoadTimeoutMillis, remaining), !channelWaited))
        }

        // Only completed results are read; unfinished jobs are cancelled next so none outlive this
        // scope.
        val banners = bannerPart.job?.takeIf { it.isCompleted }?.getCompleted()
        val modules = modulesPart.job?.takeIf { it.isCompleted }?.getCompleted()
        for (part in parts) {
            if (part.pending) part.job?.cancel()
        }
        // Falls back to the last retryable result; null (no modules at all) reaches loadContent as
        // a timeout.
        val result = (modules ?: retryableResult)?.map {
            useCase.assemble(categoryId, banners ?: BannersResult(emptyList()), it)
        }
        // bannerMissing is true only when modules succeeded and banners did not; assembly then
        // used an empty banner list.
        FirstScreenOutcome(result, banners == null && modules != null && modules.isRight())
    }

    private suspend fun loadMoreRecommendations(
        state: ChangeableState<CategoryContentState.Content.LoadingMore>,
    ): ChangedState<CategoryContentState> {
        // Requests the next page with a page size of 40.
        val page = state.snapshot.pageIndex + 1
        return getRecommendationsUseCase(categoryId, page, 40).fold(
            ifLeft = {
                state.override {
                    // On failure it returns to Loaded with the page, hasMore, generation and
                    // refreshFailed unchanged and a final true flag.
                    CategoryContentState.Content.Loaded(
                        content,
                        pageIndex,
                        hasMore,
                        automaticLoadGeneration,
                        refreshFailed,
                        true,
                    )
                }
            },
            ifRight = { result ->
                val films = result.videos.map { it.toFilmUiModel() }
                if (films.isNotEmpty()) onGuessPageLoaded(films)
                state.override {
                    // The append uses the content current when the override runs.
                    val appended = appendGuessFilms(content, films)
                    // The page index advances even if every film was a duplicate; the generation
                    // rises only when at least one film was appended.
                    CategoryContentState.Content.Loaded(
                        appended.content,
                        page,
                        result.hasMore,
                        automaticLoadGeneration + if (appended.appendedCount > 0) 1 else 0,
                        refreshFailed,
                    )
                }
            },
        )
    }

    // Fetches banners, then modules, in sequence under one timeout; null means the timeout
    // elapsed. Prefetched parts that fail or are cancelled fall back to fresh calls.
    private suspend fun loadOnce(
        timeoutMillis: Long,
        adoptPrefetched: Boolean,
    ): Either<GenericError, CategoryContentData>? {
        val prefetchedBanner = if (adoptPrefetched) HomeColdStartPreload.takeBanner(categoryId) else null
        val prefetchedModules = if (adoptPrefetched) HomeColdStartPreload.takeModules(categoryId) else null
        return withTimeoutOrNull(timeoutMillis) {
            val banners = prefetchedBanner?.let { awaitAdopted(it.job) }
                ?: getCategoryContentUseCase.loadBanners(categoryId)
            val modules = prefetchedModules?.let { awaitAdopted(it.job) }
                ?: getCategoryContentUseCase.loadModules(categoryId)
            modules.map { getCategoryContentUseCase.assemble(categoryId, banners, it) }
        }
    }

    private fun takeEntryTip(): Boolean {
        // The flag is cleared on every call, so the tip can be claimed only once per cached entry
        // and only while the gate still allows it.
        val pending = entryRefreshPending
        entryRefreshPending = false
        return pending && offlineEntryTipGate.tryTake()
    }

    private fun timeoutRetryWaits(errorWaits: List<Long>): List<Long> {
        // The result has the length of errorWaits. Example: error [1000,2000,4000] and timeout
        // [500] give [500,2000,4000]; extra timeout entries are ignored.
        val timeoutWaits = firstLoadTimeoutRetryBackoffMillis()
        return errorWaits.mapIndexed { index, wait -> timeoutWaits.getOrElse(index) { wait } }
    }

    private fun withBackfilledBanners(
        content: CategoryContentState.Content,
        banners: List<BannerUiModel>,
    ): CategoryContentState.Content {
        // No change if banners were already filled in; otherwise the Content subtype and its other
        // fields stay as they were.
        if (!content.content.bannersPending) return content
        val model = content.content.copy(banners = banners, bannersPending = false)
        return when (content) {
            is CategoryContentState.Content.Loaded -> content.copy(content = model)
            is CategoryContentState.Content.Refreshing -> content.copy(content = model)
            is CategoryContentState.Content.LoadingMore -> content.copy(content = model)
        }
    }

    companion object

    // One part of the first load: its job plus an arrival signal that completes when the response
    // arrives, which can be before parsing finishes.
    class FirstLoadPart<T>(val name: String) {
        var job: Deferred<T>? = null

        /**
         * Replaced by each adopt or start, so only the arrival of the current attempt counts.
         */
        var arrived: CompletableDeferred<Unit> = CompletableDeferred()
            private set

        val inHand: Boolean
            get() = job?.isCompleted == true

        /**
         * True when the job is missing or still running; inHand is its exact opposite.
         */
        val pending: Boolean
            get() = job?.isCompleted != true

        fun adopt(
            scope: CoroutineScope,
            prefetched: HomeColdStartPreload.Prefetched<T>,
            onArrived: (String) -> Unit,
        ) {
            // For an adopted preload, arrival is taken from the preload's own signal by a watcher
            // coroutine in the given scope.
            val arrival = CompletableDeferred<Unit>().also { arrived = it }
            job = prefetched.job
            scope.launch {
                val op = prefetched.arrived.await()
                arrival.complete(Unit)
                onArrived(op)
            }
        }

        fun reset() {
            // Cancels the job and clears it so launchMissing starts it again; arrived keeps its
            // last value until the next start.
            job?.cancel()
            job = null
        }

        fun start(
            scope: CoroutineScope,
            context: CoroutineContext,
            onArrived: (String) -> Unit,
            block: suspend () -> T,
        ) {
            val arrival = CompletableDeferred<Unit>().also { arrived = it }
            // Runs in the use case's parallel context; the RdicResponseArrival element completes
            // arrival and reports the operation name.
            job = scope.async(
                context + RdicResponseArrival { op ->
                    arrival.complete(Unit)
                    onArrived(op)
                },
            ) { block() }
        }
    }

    // result is null when no modules result of any kind was obtained; bannerMissing marks modules
    // loaded without banners.
    class FirstScreenOutcome(
        val result: Either<GenericError, CategoryContentData>?,
        val bannerMissing: Boolean,
    )

    // appendedCount counts only films new to their Guess module and decides whether
    // automaticLoadGeneration rises.
    data class GuessAppendResult(
        val content: CategoryContentUiModel,
        val appendedCount: Int,
    )
}
