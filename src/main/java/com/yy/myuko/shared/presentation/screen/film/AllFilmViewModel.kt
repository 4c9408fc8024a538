/*
 * Runs a film browsing screen as a FlowRedux state machine in three stages: it resolves the
 * primary channel list, loads the filter configuration (filter rows, sort, billing and
 * sub-channels) for the chosen channel, then pages through videos for the current selection.
 * Actions only edit AllFilmState flags such as isLoading, isFilterConfigLoading and isLoadingMore.
 * The condition blocks in spec react to those flags and run the suspending loads, which keeps the
 * order channels, then configuration, then list. Cached configuration and cached first pages are
 * shown first and then refreshed in the background through filterRevalidation and
 * isRevalidatingList. firstFrameReporter records whether data came from cache, network or a
 * failure, and each offline-to-online change in the network replays retryFailedLoad.
 */
package com.yy.myuko.shared.presentation.screen.film

import arrow.core.Either
import arrow.fx.coroutines.parZip
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.domain.category.model.Category
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.model.FilterOption
import com.yy.myuko.shared.domain.category.model.videoStyleFilterDimensionCodes
import com.yy.myuko.shared.domain.category.usecase.GetCategoriesUseCase
import com.yy.myuko.shared.domain.category.usecase.GetCategoryVideosUseCase
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.category.usecase.GetSubTypesUseCase
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.presentation.common.CacheFirstFrameReporter
import com.yy.myuko.shared.presentation.common.CacheFirstFrameSource
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * categoryId is the preferred primary channel and also seeds the initial state. A non-blank
 * initialTagName preselects a matching filter option once. onCacheFirstFrameReported is passed to
 * the first-frame reporter. The use cases are injected lazily through Koin.
 */
class AllFilmViewModel(
    private val categoryId: String = "",
    private val initialTagName: String = "",
    onCacheFirstFrameReported: ((String) -> Unit)? = null,
) : StateMachineMviViewModel<AllFilmState, Any, AllFilmEffect>(), KoinComponent {
    private val filmFilterUseCase: GetFilmFilterUseCase by inject()
    private val categoryVideosUseCase: GetCategoryVideosUseCase by inject()
    private val subTypesUseCase: GetSubTypesUseCase by inject()
    private val log = logger("AllFilmViewModel")
    internal val getCategoriesUseCase: GetCategoriesUseCase by inject()
    /**
     * Gets Cache when cached configuration is rendered, and Network or Failed after configuration
     * is fetched over the network.
     */
    private val firstFrameReporter = CacheFirstFrameReporter("filter", onCacheFirstFrameReported)

    // 网络从离线恢复为在线时发出一次；未注册网络监听时为空流
    private val networkRecovery: Flow<Unit> = flow {
        // With no monitor registered, the flow completes at once, so collectWhileInState never
        // triggers a retry from here.
        val monitor = getKoin().getOrNull<DownloadNetworkMonitor>() ?: return@flow
        // Seeded from the current value, so a first collected value equal to it is not a change.
        // Only a transition from offline to online emits.
        var wasOnline = monitor.isOnline.value
        monitor.isOnline.collect { online ->
            if (online && !wasOnline) {
                emit(Unit)
            }
            wasOnline = online
        }
    }

    /**
     * The machine starts from a state that carries only the constructor categoryId, with every
     * other field at its AllFilmState default.
     */
    override val initialize: (FlowReduxStateMachineFactory<AllFilmState, Any>.() -> Unit) = {
        initializeWith { AllFilmState(categoryId = categoryId) }
    }

    /**
     * All blocks sit under a single inState, so they stay active for the whole lifetime of the
     * machine. Each condition block starts its onEnter work when its predicate becomes true and is
     * cancelled when the predicate turns false. This is how flag changes made by actions drive
     * loading.
     */
    override val spec: FlowReduxBuilder<AllFilmState, Any>.() -> Unit = {
        inState<AllFilmState> {
            // Each recovery of the network resets paging and, if channels or configuration had
            // failed, arms their loading again through retryFailedLoad.
            collectWhileInState(networkRecovery) {
                mutate { retryFailedLoad(this) }
            }
            // Entered whenever primaryChannelsLoadState is Loading, including after
            // retryFailedLoad turns an Error back into Loading. On failure, the Error state ends
            // this block until a retry. On success, resolvePrimaryChannels marks the channels
            // Resolved and may change categoryId.
            condition({ it.primaryChannelsLoadState is PrimaryChannelsLoadState.Loading }) {
                onEnter {
                    getCategoriesUseCase().fold(
                        ifLeft = { error ->
                            mutate { copy(primaryChannelsLoadState = PrimaryChannelsLoadState.Error(error)) }
                        },
                        ifRight = { channels ->
                            mutate { resolvePrimaryChannels(this, channels.categories) }
                        },
                    )
                }
            }
            // Background refresh of the channel list. A failure only clears the flag and keeps the
            // channels already shown.
            condition({ it.isRevalidatingPrimaryChannels }) {
                onEnter {
                    getCategoriesUseCase().fold(
                        ifLeft = {
                            mutate { copy(isRevalidatingPrimaryChannels = false) }
                        },
                        ifRight = { channels ->
                            mutate { copy(primaryChannels = channels.categories, isRevalidatingPrimaryChannels = false) }
                        },
                    )
                }
            }
            // First configuration load for the primary channel. It waits until the channels are
            // Resolved so that categoryId is final. applyPrimaryChannelConfiguration sets
            // isInitialConfigurationLoaded, and that ends this block.
            condition({
                it.primaryChannelsLoadState is PrimaryChannelsLoadState.Resolved &&
                    !it.isInitialConfigurationLoaded
            }) {
                // If categoryId changes during the load, for example through ChangePrimaryChannel,
                // the running load is cancelled and started again for the new id.
                untilIdentityChanges({ it.categoryId }) {
                    onEnter {
                        // snapshot is the state as it was when the block was entered, so the whole
                        // load uses one categoryId.
                        loadPrimaryChannelConfiguration(this, snapshot)
                    }
                }
            }
            // Secondary configuration load after the initial one. It runs when
            // isFilterConfigLoading is set again, for example by ChangeSubChannel or by
            // retryFailedLoad while a sub-channel is selected. It is keyed by dimensionChannelId,
            // so a switch in the middle of a load restarts it.
            condition({ it.isInitialConfigurationLoaded && it.isFilterConfigLoading }) {
                untilIdentityChanges({ it.dimensionChannelId() }) {
                    onEnter {
                        val currentState = snapshot
                        val channelId = currentState.dimensionChannelId()
                        // Passing false keeps transactional legacy sub-types out of this secondary
                        // scope, matching the network call below.
                        val cached = cachedFilterConfiguration(channelId, false)
                        // Cache hit: the configuration is rendered at once and a non-primary
                        // revalidation is scheduled for this channel. The network branch below is
                        // skipped.
                        if (cached != null) {
                            firstFrameReporter.report(CacheFirstFrameSource.Cache)
                            val resolved = resolveFilterConfiguration(Either.Right(cached.filters))
                            // Sub-types that are channels, or that already appear as options of
                            // the sub-channel row, are dropped so they do not appear again as a
                            // category filter. The category row takes subChannelRowOrder, or 0
                            // when the configuration has none.
                            val dimensions = buildFilterDimensions(
                                withoutSubChannels(cached.subTypes, currentState.subChannelOptionIds()),
                                resolved.dimensions,
                                resolved.subChannelRowOrder ?: 0,
                            )
                            return@onEnter mutate {
                                applyFilterConfiguration(this, resolved, dimensions).copy(
                                    filterRevalidation = FilterRevalidation(channelId = channelId, isPrimary = false),
                                )
                            }
                        }
                        // An empty channel id is sent as null to the filter use case but passed
                        // unchanged to the sub-type call.
                        val filterResult = filmFilterUseCase(channelId.ifEmpty { null })
                        val subTypeResult = subTypesUseCase.getAllSubTypes(channelId)
                        // A failure of either call is reported as Failed. The configuration is
                        // still applied with whatever succeeded, and a failed sub-type call simply
                        // yields no category row.
                        reportNetworkConfiguration(filterResult.isLeft() || subTypeResult.isLeft())
                        // If the filter call failed, the resolution carries the error and sort
                        // falls back to ErrorFallback. That is what lets retryFailedLoad arm this
                        // load again later.
                        val first = resolveFilterConfiguration(filterResult)
                        val dimensions = buildFilterDimensions(
                            withoutSubChannels(subTypeResult.getOrNull().orEmpty(), currentState.subChannelOptionIds()),
                            first.dimensions,
                            first.subChannelRowOrder ?: 0,
                        )
                        // A network load schedules no revalidation. applyFilterConfiguration
                        // clears isFilterConfigLoading, which ends this block and lets the list
                        // load start. Its default also resets selectedIndices to empty.
                        mutate {
                            applyFilterConfiguration(this, first, dimensions)
                        }
                    }
                }
            }
            // Background revalidation after cached configuration was rendered. It is keyed on the
            // whole FilterRevalidation value, so a new request restarts it. The block ends when
            // revalidateFilterConfiguration sets filterRevalidation back to null.
            condition({ it.filterRevalidation != null }) {
                untilIdentityChanges({ it.filterRevalidation }) {
                    onEnter {
                        // The condition makes this value non-null on entry; the null branch only
                        // satisfies the type checker.
                        val revalidation = snapshot.filterRevalidation ?: return@onEnter noChange()
                        revalidateFilterConfiguration(this, revalidation)
                    }
                }
            }
            on<AllFilmAction.ChangePrimaryChannel>(ExecutionPolicy.CancelPrevious) { action ->
                if (action.categoryId == snapshot.categoryId) {
                    // Choosing the channel that is already current is ignored, so filters are not
                    // wiped and nothing reloads.
                    return@on noChange()
                }
                // Clears everything tied to the old channel. Setting isInitialConfigurationLoaded
                // to false enters the primary configuration block again for the new categoryId.
                // isFilterConfigLoading holds the list load back until that configuration is
                // applied, and isLoading with pageIndex 1 queues a fresh first page.
                mutate {
                    copy(
                        categoryId = action.categoryId,
                        subChannelDimension = null,
                        subChannelId = null,
                        selectedIndices = emptyMap(),
                        isInitialConfigurationLoaded = false,
                        isFilterConfigLoading = true,
                        isLoading = true,
                        hasResolvedCurrentListQuery = false,
                        pageIndex = 1,
                        isLoadingMore = false,
                    )
                }
            }
            on<AllFilmAction.ChangeFilter>(ExecutionPolicy.CancelPrevious) { action ->
                mutate {
                    // An index outside the dimensions list leaves the state unchanged.
                    val dim = dimensions.firstOrNull { it.id == action.dimensionId } ?: return@mutate this
                    val newSelectedIndices = selectedIndices
                        .toMutableMap()
                        .apply {
                            // Index 0 means no selection, the same rule remapSelectedIndices
                            // follows, so the key is removed. Any other index is stored as given:
                            // one above the option's position in dim.options.
                            if (action.optionIndex == 0) {
                                remove(dim.id)
                            } else {
                                put(dim.id, action.optionIndex)
                            }
                        }
                    // Any change to the filters restarts paging at page 1. isLoading true brings
                    // the first-page load block back into play.
                    copy(
                        selectedIndices = newSelectedIndices,
                        isLoading = true,
                        hasResolvedCurrentListQuery = false,
                        pageIndex = 1,
                        isLoadingMore = false,
                    )
                }
            }
            on<AllFilmAction.ChangeSort>(ExecutionPolicy.CancelPrevious) { action ->
                val nextSort = action.sort
                // An unchanged sort does not reload the list.
                if (snapshot.selectedSort == nextSort) {
                    return@on noChange()
                }
                mutate {
                    copy(
                        selectedSort = nextSort,
                        isLoading = true,
                        hasResolvedCurrentListQuery = false,
                        pageIndex = 1,
                        isLoadingMore = false,
                    )
                }
            }
            on<AllFilmAction.ChangeBilling>(ExecutionPolicy.CancelPrevious) { action ->
                val nextBilling = action.billing
                // An unchanged billing choice does not reload the list.
                if (snapshot.selectedBilling == nextBilling) {
                    return@on noChange()
                }
                mutate {
                    copy(
                        selectedBilling = nextBilling,
                        isLoading = true,
                        hasResolvedCurrentListQuery = false,
                        pageIndex = 1,
                        isLoadingMore = false,
                    )
                }
            }
            on<AllFilmAction.ChangeSubChannel>(ExecutionPolicy.CancelPrevious) { action ->
                val nextSubChannelId = action.subChannelId
                // Besides restarting the list, this sets isFilterConfigLoading. That enters the
                // secondary configuration block, keyed by dimensionChannelId, and holds the list
                // load until that configuration is applied.
                if (snapshot.subChannelId == nextSubChannelId) {
                    return@on noChange()
                }
                mutate {
                    copy(
                        subChannelId = nextSubChannelId,
                        isFilterConfigLoading = true,
                        isLoading = true,
                        hasResolvedCurrentListQuery = false,
                        pageIndex = 1,
                        isLoadingMore = false,
                    )
                }
            }
            on<AllFilmAction.RetryFailedLoad>(ExecutionPolicy.CancelPrevious) {
                // Uses the same reset as network recovery.
                mutate { retryFailedLoad(this) }
            }
            on<AllFilmAction.Refresh>(ExecutionPolicy.CancelPrevious) {
                // Same as a retry, but it also sets isPullToRefresh. loadVideos clears that flag on
                // either outcome.
                mutate { retryFailedLoad(this).copy(isPullToRefresh = true) }
            }
            on<AllFilmAction.LoadMore>(ExecutionPolicy.CancelPrevious) {
                mutate {
                    val videosData = allVideosResult
                    // The page only advances when no configuration, first-page or page load is
                    // running, a list exists and that list has not reported end. Example:
                    // pageIndex 2 with end false becomes pageIndex 3 with isLoadingMore true,
                    // which starts the load-more block. In any other case the action changes
                    // nothing.
                    if (!isFilterConfigLoading && !isLoading && !isLoadingMore && videosData != null && pageIndex < videosData.pageInfo.pages) {
                        copy(pageIndex = pageIndex + 1, isLoadingMore = true)
                    } else {
                        this
                    }
                }
            }
            // First-page load. It waits for configuration to finish and for isSortConfigResolved
            // on the state. Keyed by listQueryIdentity, so a change of selection during a load
            // cancels it and starts a new one.
            condition({ !it.isFilterConfigLoading && it.isSortConfigResolved() && it.isLoading && !it.isLoadingMore }) {
                untilIdentityChanges({ it.listQueryIdentity() }) {
                    onEnter {
                        val state = snapshot
                        // Only page 1 looks in the cache. A cached page is shown at once with
                        // isRevalidatingList and isListStale set, and that triggers the
                        // revalidation block below.
                        val cached = if (state.pageIndex == 1) cachedFirstPage(state) else null
                        if (cached != null) {
                            mutate {
                                copy(
                                    allVideosResult = cached,
                                    isLoading = false,
                                    hasResolvedCurrentListQuery = true,
                                    isShowingListCache = true,
                                    isRevalidatingList = true,
                                    isListStale = true,
                                )
                            }
                        } else {
                            // On a cache miss, a network failure posts a message, because
                            // isNetworkRecovery stays false here.
                            loadVideos(this, state, isLoadMore = false)
                        }
                    }
                }
            }
            // Refreshes a list shown from cache once no other load is running. It passes
            // isNetworkRecovery true so that a failure posts no message, since the cached content
            // is already on screen.
            condition({ it.isRevalidatingList && !it.isLoading && !it.isLoadingMore }) {
                untilIdentityChanges({ it.listQueryIdentity() }) {
                    onEnter {
                        loadVideos(this, snapshot, isLoadMore = false, isNetworkRecovery = true)
                    }
                }
            }
            // Next-page load, started by LoadMore. It restarts if the query identity changes
            // during the load.
            condition({ it.isLoadingMore }) {
                untilIdentityChanges({ it.listQueryIdentity() }) {
                    onEnter {
                        loadVideos(this, snapshot, isLoadMore = true)
                    }
                }
            }
        }
    }

    /**
     * Output of resolveFilterConfiguration: the regular rows plus the sort and billing settings
     * taken from the reserved rows. Each row order is null when its row was missing or the load
     * failed.
     */
    data class FilterConfigurationResolution(
        val error: GenericError?,
        val dimensions: List<FilterDimension>,
        val sortConfig: SortConfig,
        val defaultSort: FilmSort,
        val billingConfig: BillingConfig,
        val sortRowOrder: Int?,
        val billingRowOrder: Int?,
        val subChannelRowOrder: Int?,
    )

    /**
     * Copies a resolved configuration into a state and clears isFilterConfigLoading. By default it
     * resets selectedIndices to empty, unless the caller passes remapped indices or indices from
     * the initial tag.
     */
    private fun applyFilterConfiguration(
        state: AllFilmState,
        configuration: FilterConfigurationResolution,
        dimensions: List<FilterDimension> = configuration.dimensions,
        selectedIndices: Map<String, Int> = emptyMap(),
    ): AllFilmState {
        /**
         * Comprehensive counts as no explicit choice and is replaced by the configuration's
         * default sort. Any other sort already chosen is kept.
         */
        val selectedSort = if (state.selectedSort == FilmSort.Comprehensive) {
            configuration.defaultSort
        } else {
            state.selectedSort
        }
        val billingConfig = configuration.billingConfig
        val selectedBilling = resolveSelection(configuration.billingConfig, state.selectedBilling)
        /**
         * Only the sortOrder of the existing sub-channel row is updated here. Example: an order of
         * 3 turns a row with order 1 into order 3, while a null order leaves the row as it was.
         * The row itself is rebuilt by applyPrimaryChannelConfiguration and by primary
         * revalidation.
         */
        return state.copy(
            dimensions = dimensions,
            subChannelDimension = configuration.subChannelRowOrder
                ?.let { order -> state.subChannelDimension?.copy(sortOrder = order) }
                ?: state.subChannelDimension,
            selectedIndices = selectedIndices,
            selectedSort = selectedSort,
            selectedBilling = selectedBilling,
            sortConfig = configuration.sortConfig,
            billingConfig = billingConfig,
            sortRowOrder = configuration.sortRowOrder,
            billingRowOrder = configuration.billingRowOrder,
            isFilterConfigLoading = false,
        )
    }

    // 当前选择仍在可选项中则保留，否则退回第一项，没有选项时为 "all"
    private fun resolveSelection(config: BillingConfig, selectedBilling: String): String {
        val options = config.billingOptions()
        if (options.any { it.billing == selectedBilling }) {
            return selectedBilling
        }
        return options.firstOrNull()?.billing ?: "all"
    }

    /**
     * Sub-types flagged isChannel become the sub-channel row and the others become the category
     * filter row. A failed sub-type call leaves both rows empty. The first error, from filters
     * before sub-types, is only logged here.
     */
    private suspend fun applyPrimaryChannelConfiguration(
        state: ChangeableState<AllFilmState>,
        previousState: AllFilmState,
        filterConfiguration: Either<GenericError, List<FilterDimension>>,
        subTypeResult: Either<GenericError, List<Category>>,
        revalidation: FilterRevalidation?,
    ): ChangedState<AllFilmState> {
        val configuration = resolveFilterConfiguration(filterConfiguration)
        val (subTypeError, subTypes) = when (subTypeResult) {
            is Either.Right -> null to subTypeResult.value
            is Either.Left -> subTypeResult.value to emptyList()
        }
        // partition puts isChannel items first. Example: [A (channel), B, C (channel)] gives
        // primaryChannels [A, C] and filterSubTypes [B].
        val (primaryChannels, filterSubTypes) = subTypes.partition { it.isChannel }
        val error = configuration.error ?: subTypeError
        if (error != null) {
            log.i { "all_film filter_config failed error=$error" }
        }
        val mergedDimensions = buildFilterDimensions(
            subTypes = filterSubTypes,
            apiDimensions = configuration.dimensions,
            subTypeOrder = configuration.subChannelRowOrder ?: 0,
        )
        // The initial tag is applied only to the first configuration of this view model.
        // hasAppliedInitialTag is set below, so later channel switches start with nothing
        // selected.
        val selectedIndices = if (previousState.hasAppliedInitialTag) {
            emptyMap()
        } else {
            resolveInitialTagSelectedIndices(mergedDimensions)
        }
        // Setting isInitialConfigurationLoaded to true ends the primary configuration block.
        // revalidation is non-null only on the cached path, and then it starts the revalidation
        // block.
        return state.mutate {
            applyFilterConfiguration(
                state = this,
                configuration = configuration,
                dimensions = mergedDimensions,
                selectedIndices = selectedIndices,
            ).copy(
                subChannelDimension = buildSubChannelDimension(
                    subTypes = primaryChannels,
                    subTypeOrder = configuration.subChannelRowOrder ?: 0,
                ),
                hasAppliedInitialTag = true,
                isInitialConfigurationLoaded = true,
                filterRevalidation = revalidation,
            )
        }
    }

    /**
     * Returns null for an empty list, so no empty row is added. The fixed id keeps the row
     * matchable by id across rebuilds, which remapSelectedIndices relies on.
     */
    private fun buildCategoryDimension(subTypes: List<Category>, order: Int): FilterDimension? =
        subTypes
            .takeIf { it.isNotEmpty() }
            ?.let { list ->
                FilterDimension(
                    id = "__category_filter__",
                    name = "分类",
                    code = "categoryId",
                    canonicalCode = "category",
                    sortOrder = order,
                    options = list.map { cat -> FilterOption(id = cat.id, name = cat.name, code = cat.code) },
                )
            }

    /**
     * The category row, when there is one, comes before all API rows in the result.
     */
    private fun buildFilterDimensions(
        subTypes: List<Category>,
        apiDimensions: List<FilterDimension>,
        subTypeOrder: Int,
    ): List<FilterDimension> =
        buildList {
            buildCategoryDimension(subTypes, subTypeOrder)?.let(::add)
            addAll(apiDimensions)
        }

    /**
     * Built like the category row but with its own id. It is stored in subChannelDimension rather
     * than in dimensions.
     */
    private fun buildSubChannelDimension(subTypes: List<Category>, subTypeOrder: Int): FilterDimension? =
        subTypes
            .takeIf { it.isNotEmpty() }
            ?.let { list ->
                FilterDimension(
                    id = "__sub_type__",
                    name = "二级频道",
                    code = "categoryId",
                    canonicalCode = "category",
                    sortOrder = subTypeOrder,
                    options = list.map { cat -> FilterOption(id = cat.id, name = cat.name, code = cat.code) },
                )
            }

    /**
     * Cached filters and sub-types read together. If either part is missing, there is no cached
     * configuration.
     */
    data class CachedFilterConfiguration(
        val filters: List<FilterDimension>,
        val subTypes: List<Category>,
    )

    /**
     * Returns null unless the filters are cached and, for a non-empty scope, the sub-types are
     * cached too. An empty scope asks for filters with a null id and skips sub-types, giving them
     * as an empty list.
     */
    private suspend fun cachedFilterConfiguration(
        cacheScopeId: String,
        allowTransactionalLegacy: Boolean,
    ): CachedFilterConfiguration? {
        val filters = filmFilterUseCase.cached(cacheScopeId.ifEmpty { null }) ?: return null
        val subTypes = if (cacheScopeId.isEmpty()) {
            emptyList()
        } else {
            subTypesUseCase.getAllSubTypesCached(cacheScopeId)
                ?: return null
        }
        return CachedFilterConfiguration(filters, subTypes)
    }

    // 先用缓存配置渲染并登记后台校验；无缓存时并行请求筛选配置与子类型
    private suspend fun loadPrimaryChannelConfiguration(
        state: ChangeableState<AllFilmState>,
        previousState: AllFilmState,
    ): ChangedState<AllFilmState> {
        // Every call below uses this one id, taken from the snapshot at entry, even if the live
        // state changes during the load.
        val currentCategoryId = previousState.categoryId
        val cached = cachedFilterConfiguration(currentCategoryId, true)
        if (cached != null) {
            firstFrameReporter.report(CacheFirstFrameSource.Cache)
            // On the cached path, the revalidation is marked isPrimary true, so the later refresh
            // also rebuilds the sub-channel row.
            return applyPrimaryChannelConfiguration(
                state = state,
                previousState = previousState,
                filterConfiguration = Either.Right(cached.filters),
                subTypeResult = Either.Right(cached.subTypes),
                revalidation = FilterRevalidation(channelId = currentCategoryId, isPrimary = true),
            )
        }
        // Both requests run at the same time on Dispatchers.Default, and parZip waits for both.
        // Failures come back as Either values, not exceptions, so a Left does not cancel the other
        // request.
        val (filterResult, subTypeResult) = parZip(
            Dispatchers.Default,
            { filmFilterUseCase(currentCategoryId.ifEmpty { null }) },
            { subTypesUseCase.getAllSubTypes(currentCategoryId) },
        ) { filters, subTypes -> filters to subTypes }
        reportNetworkConfiguration(filterResult.isLeft() || subTypeResult.isLeft())
        return applyPrimaryChannelConfiguration(
            state = state,
            previousState = previousState,
            filterConfiguration = filterResult,
            subTypeResult = subTypeResult,
            revalidation = null,
        )
    }

    /**
     * degraded is true when at least one of the two network calls failed.
     */
    private fun reportNetworkConfiguration(degraded: Boolean) {
        firstFrameReporter.report(
            if (degraded) CacheFirstFrameSource.Failed else CacheFirstFrameSource.Network,
        )
    }

    // 解析筛选配置：sort/billing/category 单独抽出，其余维度作为常规筛选行
    private fun resolveFilterConfiguration(
        filterConfiguration: Either<GenericError, List<FilterDimension>>,
    ): FilterConfigurationResolution {
        // A Left yields no raw rows, so every value derived below takes its fallback.
        val (error, rawDimensions) = when (filterConfiguration) {
            is Either.Right -> null to filterConfiguration.value
            is Either.Left -> filterConfiguration.value to emptyList()
        }
        // For each reserved code, only the first row that carries it is used.
        val sortDimension = rawDimensions.firstOrNull { it.canonicalCode == "sort" }
        val billingDimension = rawDimensions.firstOrNull { it.canonicalCode == "billing" }
        val categoryDimension = rawDimensions.firstOrNull { it.canonicalCode == "category" }
        // Rows coded sort, billing and category are removed from the regular rows. The category
        // row only gives its sortOrder, which the synthetic sub-type rows then use.
        val dimensions = rawDimensions.filterNot { it.canonicalCode in SYNTHETIC_DIMENSION_CODES }

        val sortOptions = sortDimension?.sortOptions.orEmpty()
        // On error, sort falls back to ErrorFallback with Comprehensive as the default. Otherwise
        // the first sort option is the default, or Comprehensive when there are no options.
        // retryFailedLoad checks for ErrorFallback to decide whether configuration must be loaded
        // again.
        val sortConfig = when {
            error != null -> SortConfig.ErrorFallback
            else -> SortConfig.Resolved(sortOptions)
        }
        val defaultSort = if (error == null) {
            sortOptions.firstOrNull()?.sort ?: FilmSort.Comprehensive
        } else {
            FilmSort.Comprehensive
        }
        // Billing tells a failed load (Unavailable) apart from a successful configuration that has
        // no billing row (AbsentFallback).
        val billingConfig = when {
            error != null -> BillingConfig.Unavailable
            billingDimension == null -> BillingConfig.AbsentFallback
            else -> BillingConfig.Resolved(billingDimension.billingOptions)
        }

        // All row orders are dropped on error. In that case applyFilterConfiguration leaves the
        // order of the sub-channel row as it was.
        return FilterConfigurationResolution(
            error = error,
            dimensions = dimensions,
            sortConfig = sortConfig,
            defaultSort = defaultSort,
            billingConfig = billingConfig,
            sortRowOrder = sortDimension?.sortOrder.takeIf { error == null },
            billingRowOrder = billingDimension?.sortOrder.takeIf { error == null },
            subChannelRowOrder = categoryDimension?.sortOrder.takeIf { error == null },
        )
    }

    /**
     * Compares the trimmed tag with option names, ignoring case. Dimensions are tried in the order
     * of videoStyleFilterDimensionCodes and the first hit wins. The stored index is the position
     * plus one, because 0 means no selection. Example: a match at position 2 of row d gives {d.id:
     * 3}.
     */
    private fun resolveInitialTagSelectedIndices(dimensions: List<FilterDimension>): Map<String, Int> {
        val initialTag = initialTagName.trim()
        if (initialTag.isBlank()) {
            return emptyMap()
        }
        val match = videoStyleFilterDimensionCodes.asSequence()
            .mapNotNull { code -> dimensions.firstMatchedOption(code, initialTag) }
            .firstOrNull() ?: return emptyMap()
        return mapOf(match.dimension.id to match.optionIndex + 1)
    }

    private fun List<FilterDimension>.firstMatchedOption(
        code: String,
        initialTag: String,
    ): InitialTagFilterMatch? {
        // Only the first row with this code is searched. It is matched on code, not on
        // canonicalCode.
        val dimension = firstOrNull { it.code == code }
        return dimension?.matchedOption(initialTag)
    }

    private fun FilterDimension.matchedOption(initialTag: String): InitialTagFilterMatch? {
        // Option names are trimmed before comparing; the caller has already trimmed the tag. With
        // duplicate names, the first match is used.
        val optionIndex = options.indexOfFirst { option ->
            option.name.trim().equals(initialTag, ignoreCase = true)
        }
        if (optionIndex < 0) {
            return null
        }
        return InitialTagFilterMatch(this, optionIndex)
    }

    // 优先保留构造时传入的频道，其次取第一个频道
    internal fun resolvePrimaryChannels(state: AllFilmState, channels: List<Category>): AllFilmState {
        // Example: a constructor id of x, with channels [a, b] that do not include it, gives a. An
        // empty channel list keeps state.categoryId.
        val nextCategoryId = categoryId
            .takeIf { id -> channels.any { it.id == id } }
            ?: channels.firstOrNull()?.id
            ?: state.categoryId
        return state.copy(
            categoryId = nextCategoryId,
            primaryChannels = channels,
            primaryChannelsLoadState = PrimaryChannelsLoadState.Resolved,
        )
    }

    /**
     * Resets paging and marks a first-page reload. It then arms again only the earliest stage that
     * failed: channels in Error go back to Loading. Otherwise, only when sort is ErrorFallback,
     * configuration is reloaded. With no sub-channel selected, that is the full primary load,
     * because isInitialConfigurationLoaded becomes false. With a sub-channel selected, only the
     * secondary load runs.
     */
    internal fun retryFailedLoad(state: AllFilmState): AllFilmState {
        val retrying = state.copy(
            isLoading = true,
            pageIndex = 1,
            isLoadingMore = false,
        )
        if (state.primaryChannelsLoadState is PrimaryChannelsLoadState.Error) {
            return retrying.copy(primaryChannelsLoadState = PrimaryChannelsLoadState.Loading)
        }
        if (state.sortConfig !is SortConfig.ErrorFallback) {
            return retrying
        }
        if (state.subChannelId == null) {
            return retrying.copy(
                sortConfig = SortConfig.Loading,
                billingConfig = BillingConfig.Loading,
                isFilterConfigLoading = true,
                isInitialConfigurationLoaded = false,
            )
        }
        return retrying.copy(isFilterConfigLoading = true)
    }

    /**
     * Fetches one page for the query captured in currentState and merges the result into the live
     * state. A message effect is posted only when a plain first-page load fails, never for
     * load-more or cache revalidation.
     */
    internal suspend fun loadVideos(
        state: ChangeableState<AllFilmState>,
        currentState: AllFilmState,
        isLoadMore: Boolean,
        isNetworkRecovery: Boolean = false,
    ): ChangedState<AllFilmState> {
        val pageIndex = currentState.pageIndex
        val targetId = currentState.videoCategoryId()
        val selectedFilters = currentState.selectedFilters()
        val sortRule = currentState.selectedSort
        val billing = currentState.selectedBilling()
        return categoryVideosUseCase(
            pageIndex = pageIndex,
            categoryId = targetId,
            filters = selectedFilters,
            sortRule = sortRule,
            videoBilling = billing,
        ).fold(
            ifLeft = { error ->
                if (!isLoadMore && !isNetworkRecovery) {
                    poseEffect(AllFilmEffect.ShowMessage(error.friendlyLoadErrorMessage()))
                }
                state.mutate {
                    // fallback is true only when a cached page for this query is on screen. After
                    // a failed first-page load or revalidation that cache stays visible and marked
                    // stale; otherwise the cache flags are cleared.
                    val fallback = !isLoadMore && isShowingListCache && hasResolvedCurrentListQuery
                    copy(
                        isLoading = false,
                        allVideosResult = if (isLoadMore || hasResolvedCurrentListQuery) {
                            allVideosResult
                        } else {
                            null
                        },
                        isPullToRefresh = false,
                        isLoadingMore = false,
                        isLoadMoreFailed = isLoadMore,
                        isShowingListCache = if (isLoadMore) isShowingListCache else fallback,
                        isRevalidatingList = if (isLoadMore) isRevalidatingList else false,
                        isListStale = if (isLoadMore) isListStale else fallback,
                    )
                }
            },
            ifRight = { result ->
                state.mutate {
                    // Pages are joined and deduplicated by id, keeping the first occurrence.
                    // Example: page 1 [a, b] plus page 2 [b, c] gives [a, b, c]. A first-page load
                    // replaces the list.
                    val previousVideos = if (isLoadMore) allVideosResult?.videos.orEmpty() else emptyList()
                    // A first-page success clears all cache flags because the list is now live; on
                    // load-more they stay as they were. pageIndex is written back as the page that
                    // was requested.
                    copy(
                        isLoading = false,
                        hasLoadedOnce = true,
                        allVideosResult = result.copy(
                            videos = (previousVideos + result.videos).distinctBy { it.id },
                        ),
                        hasResolvedCurrentListQuery = true,
                        pageIndex = currentState.pageIndex,
                        isPullToRefresh = false,
                        isLoadingMore = false,
                        isLoadMoreFailed = false,
                        isShowingListCache = isLoadMore && isShowingListCache,
                        isRevalidatingList = isLoadMore && isRevalidatingList,
                        isListStale = isLoadMore && isListStale,
                    )
                }
            },
        )
    }

    /**
     * An empty cached page counts as no cache. Cancellation is rethrown so that coroutine
     * cancellation still propagates. Any other read failure is logged and treated as a cache miss.
     */
    internal suspend fun cachedFirstPage(currentState: AllFilmState): AllVideosResult? =
        try {
            categoryVideosUseCase.cached(
                categoryId = currentState.videoCategoryId(),
                filters = currentState.selectedFilters(),
                sortRule = currentState.selectedSort,
                videoBilling = currentState.selectedBilling(),
            )?.takeIf { it.videos.isNotEmpty() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            log.i { "all_film list_cache read failed error=${error.message}" }
            null
        }

    /**
     * Fetches the configuration again for a channel whose cached configuration was shown. Each
     * mutate first checks that filterRevalidation still equals this request. If a newer request
     * has replaced it, the result is discarded.
     */
    private suspend fun revalidateFilterConfiguration(
        state: ChangeableState<AllFilmState>,
        revalidation: FilterRevalidation,
    ): ChangedState<AllFilmState> {
        val channelId = revalidation.channelId
        val (filterResult, subTypeResult) = parZip(
            Dispatchers.Default,
            { filmFilterUseCase(channelId.ifEmpty { null }) },
            { subTypesUseCase.getAllSubTypes(channelId) },
        ) { filters, subTypes -> filters to subTypes }
        // On failure, the cached configuration stays. The request moves to staleFilterRevalidation and
        // filterRevalidation is cleared, which ends the revalidation block.
        if (filterResult.isLeft() || subTypeResult.isLeft()) {
            firstFrameReporter.report(CacheFirstFrameSource.Failed)
            return state.mutate {
                if (filterRevalidation != revalidation) {
                    return@mutate this
                }
                copy(
                    filterRevalidation = null,
                    staleFilterRevalidation = revalidation,
                )
            }
        }

        firstFrameReporter.report(CacheFirstFrameSource.Network)
        val configuration = resolveFilterConfiguration(filterResult)
        val subTypes = subTypeResult.getOrNull().orEmpty()
        // A primary revalidation builds both rows from the sub-types. A secondary one has no
        // sub-channel row of its own and drops channels and current sub-channel options, as the
        // secondary load does. It reads the live snapshot at the time of the call.
        val (subChannels, filterSubTypes) = if (revalidation.isPrimary) {
            subTypes.partition { it.isChannel }
        } else {
            emptyList<Category>() to withoutSubChannels(subTypes, state.snapshot.subChannelOptionIds())
        }
        val dimensions = buildFilterDimensions(
            subTypes = filterSubTypes,
            apiDimensions = configuration.dimensions,
            subTypeOrder = configuration.subChannelRowOrder ?: 0,
        )
        return state.mutate {
            if (filterRevalidation != revalidation) {
                return@mutate this
            }
            // Selections are carried over to the new rows by option id rather than cleared.
            val applied = applyFilterConfiguration(
                state = this,
                configuration = configuration,
                dimensions = dimensions,
                selectedIndices = remapSelectedIndices(this.dimensions, dimensions, selectedIndices),
            ).let { next ->
                if (revalidation.isPrimary) {
                    next.copy(
                        subChannelDimension = buildSubChannelDimension(
                            subTypes = subChannels,
                            subTypeOrder = configuration.subChannelRowOrder ?: 0,
                        ),
                        filterRevalidation = null,
                        staleFilterRevalidation = null,
                    )
                } else {
                    next.copy(
                        filterRevalidation = null,
                        staleFilterRevalidation = null,
                    )
                }
            }
            // The receiver here is the state from before revalidation, so this compares the query
            // before and after applying the new configuration.
            if (applied.listQueryIdentity() == listQueryIdentity()) {
                applied
            } else {
                // 筛选条件变化后重新从第一页加载
                applied.copy(
                    isLoading = true,
                    hasResolvedCurrentListQuery = false,
                    pageIndex = 1,
                    isLoadingMore = false,
                )
            }
        }
    }

    // 按选项 id 把旧维度的选中下标映射到新维度，0 表示未选中
    private fun remapSelectedIndices(
        oldDimensions: List<FilterDimension>,
        newDimensions: List<FilterDimension>,
        oldSelectedIndices: Map<String, Int>,
    ): Map<String, Int> =
        oldSelectedIndices.mapNotNull { (dimensionId, oldIndex) ->
            if (oldIndex <= 0) return@mapNotNull null
            // An entry is dropped when any of these is missing: the old row, the option at
            // oldIndex - 1, that option's id, the new row, or a matching option in it. Example:
            // old index 2 points at option id p; if p sits at position 0 in the new row, the
            // result is 1.
            val oldDimension = oldDimensions.firstOrNull { it.id == dimensionId } ?: return@mapNotNull null
            val selectedOption = oldDimension.options.getOrNull(oldIndex - 1) ?: return@mapNotNull null
            val optionId = selectedOption.id ?: return@mapNotNull null
            val newDimension = newDimensions.firstOrNull { it.id == dimensionId } ?: return@mapNotNull null
            val newOptionIndex = newDimension.options.indexOfFirst { it.id == optionId }
                .takeIf { it >= 0 }
                ?: return@mapNotNull null
            dimensionId to (newOptionIndex + 1)
        }.toMap()

    /**
     * Ids of the options in the current sub-channel row, or an empty set when there is no row.
     */
    private fun AllFilmState.subChannelOptionIds(): Set<String> =
        subChannelDimension?.options?.mapTo(LinkedHashSet()) { it.id }.orEmpty()

    /**
     * Used by the secondary paths so that sub-channels do not show up again in the category filter
     * row.
     */
    private fun withoutSubChannels(
        subTypes: List<Category>,
        subChannelOptionIds: Set<String>,
    ): List<Category> =
        subTypes.filterNot { subType ->
            subType.isChannel || subType.id in subChannelOptionIds
        }

    companion object {
        /**
         * Reserved canonical codes that resolveFilterConfiguration takes out of the API rows and
         * handles on their own.
         */
        private val SYNTHETIC_DIMENSION_CODES = setOf(
            "sort",
            "billing",
            "category",
        )
    }

    /**
     * optionIndex is the 0-based position in dimension.options; resolveInitialTagSelectedIndices
     * adds one before storing it.
     */
    data class InitialTagFilterMatch(
        val dimension: FilterDimension,
        val optionIndex: Int,
    )
}
