package com.yy.myuko.shared.presentation.screen.main.home

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toUiModel
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import kotlin.time.TimeSource

class HomeViewModel(
    private val categoriesRetryBackoffMillis: List<Long>,
    private val ioDispatcher: CoroutineDispatcher,
    private val onFirstContentResponse: () -> Unit,
    private val firstFrameSeeder: HomeFirstFrameSeeder,
    private val snapshotSeedWaitMillis: Long,
    private val firstScreenTrace: HomeFirstScreenTrace,
    private val prefetchScope: CoroutineScope,
) : StateMachineMviViewModel<HomeState, HomeAction, HomeEffect>(
    initialState = HomeState(),
    loggerTag = "Home",
), KoinComponent {

    private var categoriesRefreshJob: Job? = null

    private var firstScreenStartMark: TimeSource.Monotonic.ValueTimeMark? = null

    private var snapshotSeedResolved = false

    private val firstContentResponseSeen: AtomicBoolean = atomic(false)

    class OwnedSnapshotSeed(val seed: HomeFirstFrameSeeder.Seed, val owner: String?)

    private suspend fun loadCategories(state: ChangeableState<HomeState>): ChangedState<HomeState> {
        // The start mark is set only on the first load, so elapsed times are measured from the
        // first skeleton.
        if (firstScreenStartMark == null) {
            firstScreenStartMark = TimeSource.Monotonic.markNow()
        }
        logger.d { "首屏打点｜骨架屏出现(首页频道列表 Loading)" }

        val snapshotSeed = loadSnapshotSeedOffMain()
        if (snapshotSeed != null) {
            return state.mutate {
                // The seed is applied only while categories are still Loading, so it never
                // overwrites a result that is already loaded.
                if (categoriesLoadState is CategoriesLoadState.Loading) {
                    applySnapshotSeed(this, snapshotSeed.seed, snapshotSeed.owner)
                } else {
                    this
                }
            }
        }

        val capturedOwner = currentSnapshotOwner()
        // Prefer the cold-start preload; fall back to the locally cached categories.
        val coldStartCategories = HomeColdStartPreload.takeCategories()?.runCatching { await() }?.getOrNull()
        val cached = coldStartCategories ?: getCachedCategoriesUseCase.invoke()
        val channelCategories = cached?.categories?.map { category -> category.toUiModel() }
            ?.takeIf { categories -> categories.isNotEmpty() }

        if (channelCategories != null) {
            firstScreenTrace.mark(HomeFirstScreenPoint.CategoriesResponseReceived, "result=cache")
            logger.d { "首屏打点｜频道列表先用本机缓存(${channelCategories.size} 个) +${firstScreenElapsedMs()}ms" }
            refreshCategoriesInBackground()
        } else {
            logger.d { "首屏打点｜本机没有频道列表,先落「推荐」单页签,频道列表后台取 +${firstScreenElapsedMs()}ms" }
            // This skips starting a second retrying refresh while one is already active.
            if (categoriesRefreshJob?.isActive != true) {
                refreshCategoriesInBackground(categoriesRetryBackoffMillis)
            }
        }
        // The recommend tab always comes first, so lastIndex is at least 0. With 3 cached channels
        // there are 4 tabs, and categoryIndex is clamped to 0..3.
        val firstCategories = buildList {
            add(recommendChannelTab())
            addAll(channelCategories.orEmpty())
        }
        return state.mutate {
            copy(
                categoryIndex = categoryIndex.coerceIn(0, firstCategories.lastIndex),
                categoriesLoadState = CategoriesLoadState.Loaded(firstCategories, usingFallbackTabs = channelCategories == null),
                feedPositions = firstCategories.associate { it.id to CategoryContentState.Idle },
                ownerlineScope = capturedOwner,
            )
        }
    }

    private suspend fun loadSnapshotSeedOffMain(): OwnedSnapshotSeed? {
        // The snapshot seed is tried only once per ViewModel; every later load skips straight to
        // the cache or network path.
        if (snapshotSeedResolved) return null
        snapshotSeedResolved = true
        val seedMark = TimeSource.Monotonic.markNow()
        val capturedOwner = currentSnapshotOwner()
        // The load runs in prefetchScope, so a timeout here stops only the wait; the load itself
        // keeps running.
        val seedLoad = prefetchScope.async { firstFrameSeeder.load() }
        // Waits at most snapshotSeedWaitMillis; any failure other than cancellation counts as a miss.
        val seed = try {
            withContext(ioDispatcher) { withTimeoutOrNull(snapshotSeedWaitMillis) { seedLoad.await() } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        fun seedLog(src: String, hitFlag: Boolean, timeoutFlag: Boolean, ownerChangedFlag: Boolean, costMs: Long, computeMs: Long) {
            logger.i { "home_snapshot seed src=$src hit=$hitFlag timeout=$timeoutFlag owner_changed=$ownerChangedFlag cost_ms=$costMs compute_ms=$computeMs" }
        }
        // If the owner changed while the seed loaded, the seed is dropped and the normal path
        // runs.
        val ownerChangedOnSeed = seed != null && currentSnapshotOwner() != capturedOwner
        if (seed == null) {
            // A load that failed has already completed, so only a load still running when the wait
            // ended is logged as a timeout.
            val timedOut = !seedLoad.isCompleted
            seedLog("offmain", false, timedOut, false, seedMark.elapsedNow().inWholeMilliseconds, -1L)
            return null
        }
        seedLog("offmain", true, false, ownerChangedOnSeed, seedMark.elapsedNow().inWholeMilliseconds, seed.costMs)
        if (ownerChangedOnSeed) return null
        return OwnedSnapshotSeed(seed = seed, owner = capturedOwner)
    }

    private fun markFirstContentResponse() {
        // compareAndSet makes the callback run at most once, even when called from several
        // threads.
        if (firstContentResponseSeen.compareAndSet(false, true)) {
            onFirstContentResponse()
        }
    }

}
