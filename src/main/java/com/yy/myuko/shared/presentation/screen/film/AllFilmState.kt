/*
 * Holds the film list screen's state as one immutable snapshot, and derives from it both what the
 * screen shows and what it requests. Extension functions read the snapshot to build the list
 * query, choose which filter bar rows appear and in what order, and decide between the loading,
 * failed and content views. Sort and billing options come from resolved server config, or from the
 * built-in defaults here on fallback. Selections are matched against the current option lists, and
 * anything unmatched falls back to the first entry or to no filter.
 */
package com.yy.myuko.shared.presentation.screen.film

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.category.model.BillingOption
import com.yy.myuko.shared.domain.category.model.Category
import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.model.SortOption
import com.yy.myuko.shared.domain.search.model.AllVideosResult
import com.yy.myuko.shared.domain.search.model.Video

/**
 * Used only when sort config ends in ErrorFallback; the trailing numbers are each option's order.
 */
private val DEFAULT_SORT_OPTIONS = listOf(
    SortOption(FilmSort.Comprehensive, "综合", 1),
    SortOption(FilmSort.Newest, "最新", 2),
    SortOption(FilmSort.Hottest, "最热", 3),
    SortOption(FilmSort.TopRated, "高分", 4),
    SortOption(FilmSort.MostDiscussed, "讨论最多", 5),
)

/**
 * Used only for BillingConfig.AbsentFallback; "all" here maps to an empty request value through
 * toRequestValue.
 */
private val DEFAULT_BILLING_OPTIONS = listOf(
    BillingOption("all", "全部", 1),
    BillingOption("free", "免费", 2),
    BillingOption("vip", "会员", 3),
    BillingOption("coin", "金币", 4),
)

// Option indices are 1-based; 0 (or out of range) means the dimension is unfiltered.
fun AllFilmState.selectedFilters(): List<DimensionFilter> =
    dimensions.mapNotNull { dim ->
        val index = selectedIndices[dim.id] ?: 0
        // Example: selectedIndices[dim.id] = 2 with three options picks options[1], which yields
        // DimensionFilter(dim.code, thatOption.id); the map is keyed by id but the filter carries
        // code.
        val option = if (index in 1..dim.options.size) dim.options[index - 1] else null
        if (option != null) DimensionFilter(dim.code, option.id) else null
    }

// "all" is sent as an empty value, i.e. no billing restriction.
private fun String.toRequestValue(): String = if (this == "all") "" else this

/**
 * Inside the extension, selectedBilling names the property, so this returns "" for "all" and
 * passes "vip" through unchanged.
 */
fun AllFilmState.selectedBilling(): String = selectedBilling.toRequestValue()

/**
 * A selected sub channel replaces the primary category; with subChannelId null this is categoryId.
 */
fun AllFilmState.dimensionChannelId(): String = subChannelId ?: categoryId

/**
 * Uses the same rule as dimensionChannelId.
 */
fun AllFilmState.videoCategoryId(): String = subChannelId ?: categoryId

/**
 * Built from request-shaped values, so an index of 0 and an out-of-range index give equal
 * identities, because both drop the filter.
 */
fun AllFilmState.listQueryIdentity(): AllFilmQueryIdentity =
    AllFilmQueryIdentity(videoCategoryId(), selectedFilters(), selectedSort, selectedBilling())

fun AllFilmState.sortOptions(): List<SortOption> =
    when (val config = sortConfig) {
        // An empty list hides the sort row through sortRowVisible.
        SortConfig.Loading -> emptyList()
        is SortConfig.Resolved -> config.options
        // Falls back to the built-in defaults.
        SortConfig.ErrorFallback -> DEFAULT_SORT_OPTIONS
    }

fun BillingConfig.billingOptions(): List<BillingOption> =
    when (this) {
        // Both states hide the billing row; Unavailable never turns into the defaults.
        BillingConfig.Loading, BillingConfig.Unavailable -> emptyList()
        is BillingConfig.Resolved -> options
        // Falls back to the built-in defaults.
        BillingConfig.AbsentFallback -> DEFAULT_BILLING_OPTIONS
    }

fun AllFilmState.billingOptions(): List<BillingOption> = billingConfig.billingOptions()

/**
 * Content counts as stale if a filter revalidation is stale or the list itself is flagged stale.
 */
fun AllFilmState.isContentStale(): Boolean = isFilterStale() || isListStale

fun AllFilmState.isFilterStale(): Boolean = staleFilterRevalidation != null

/**
 * Returns null while the list counts as failed, so that the failure view wins over cached videos.
 */
fun AllFilmState.visibleVideos(): List<Video>? {
    if (isListLoadFailed()) return null
    // An empty video list shows only once the current query has resolved. Before that, an empty
    // result gives null rather than an empty list.
    return allVideosResult?.videos?.takeIf { it.isNotEmpty() || hasResolvedCurrentListQuery }
}

/**
 * Stays true until the first successful load, unless the failure state takes over.
 */
fun AllFilmState.isFirstScreenLoading(): Boolean = !hasLoadedOnce && !isListLoadFailed()

/**
 * Both the sort config and the billing config must be past Loading, so billing takes part even
 * though only sort is named.
 */
fun AllFilmState.isSortConfigResolved(): Boolean =
    sortConfig !is SortConfig.Loading && billingConfig !is BillingConfig.Loading

/**
 * Failure needs no load or load-more in flight. It is then either a primary channel error, or
 * every prerequisite (channels, filter config, sort and billing config) being ready while the
 * current query has still not resolved.
 */
fun AllFilmState.isListLoadFailed(): Boolean =
    !isLoading && !isLoadingMore &&
        (
            primaryChannelsLoadState is PrimaryChannelsLoadState.Error ||
            (
                primaryChannelsLoadState !is PrimaryChannelsLoadState.Loading &&
                !hasResolvedCurrentListQuery &&
                !isFilterConfigLoading &&
                isSortConfigResolved()
            )
        )

/**
 * indexOfFirst gives -1 for no match or an empty list, which is clamped to the first option.
 */
fun AllFilmState.sortSelectionIndex(): Int =
    sortOptions().indexOfFirst { it.sort == selectedSort }.coerceAtLeast(0)

fun AllFilmState.sortRowVisible(): Boolean = sortOptions().isNotEmpty()

fun AllFilmState.billingRowVisible(): Boolean = billingOptions().isNotEmpty()

fun AllFilmState.billingSelectionIndex(): Int =
    billingOptions().indexOfFirst { it.billing == selectedBilling }.coerceAtLeast(0)

/**
 * An unknown categoryId selects the first channel.
 */
fun AllFilmState.primaryChannelSelectionIndex(): Int =
    primaryChannels.indexOfFirst { it.id == categoryId }.coerceAtLeast(0)

// Sort and billing rows go first unless the server gives them an explicit order.
fun AllFilmState.filterBarRows(): List<FilterBarRow> {
    val rows = buildList {
        // With both orders null, sort (-2) comes before billing (-1).
        if (sortRowVisible()) add((sortRowOrder ?: -2) to FilterBarRow.Sort)
        // An explicit order, say 3, can put billing after dimensions with lower sortOrder.
        if (billingRowVisible()) add((billingRowOrder ?: -1) to FilterBarRow.Billing)
        // Added before the dimensions, so it wins ties with them.
        subChannelDimension?.let { add(it.sortOrder to FilterBarRow.SubChannel(it)) }
        dimensions.forEach { add(it.sortOrder to FilterBarRow.Dimension(it)) }
    }
    // sortedBy is stable, so rows with equal order keep insertion order: sort, billing, sub
    // channel, dimensions.
    return rows.sortedBy { it.first }.map { it.second }
}

// Index 0 stands for "no sub channel"; matching options are shifted by one.
fun AllFilmState.subChannelSelectionIndex(dimension: FilterDimension): Int =
    subChannelId?.let { selectedId ->
        dimension.options.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 }?.plus(1)
    } ?: 0

@Stable
data class AllFilmState(
    val categoryId: String = "",
    val primaryChannels: List<Category> = emptyList(),
    val primaryChannelsLoadState: PrimaryChannelsLoadState = PrimaryChannelsLoadState.Loading,
    val isLoading: Boolean = true,
    val hasLoadedOnce: Boolean = false,
    val dimensions: List<FilterDimension> = emptyList(),
    val subChannelDimension: FilterDimension? = null,
    val selectedIndices: Map<String, Int> = emptyMap(),
    val allVideosResult: AllVideosResult? = null,
    val hasResolvedCurrentListQuery: Boolean = false,
    val pageIndex: Int = 1,
    val isPullToRefresh: Boolean = false,
    val isLoadingMore: Boolean = false,
    val isLoadMoreFailed: Boolean = false,
    val selectedSort: FilmSort = FilmSort.Comprehensive,
    val selectedBilling: String = "all",
    val sortConfig: SortConfig = SortConfig.Loading,
    val billingConfig: BillingConfig = BillingConfig.Loading,
    val sortRowOrder: Int? = null,
    val billingRowOrder: Int? = null,
    val subChannelId: String? = null,
    val isFilterConfigLoading: Boolean = true,
    val isInitialConfigurationLoaded: Boolean = false,
    val hasAppliedInitialTag: Boolean = false,
    val filterRevalidation: FilterRevalidation? = null,
    val isRevalidatingPrimaryChannels: Boolean = false,
    val staleFilterRevalidation: FilterRevalidation? = null,
    val isShowingListCache: Boolean = false,
    val isRevalidatingList: Boolean = false,
    val isListStale: Boolean = false
) {
    // Lists and nested results are printed by size only.
    override fun toString(): String {
        // Shows only the dimension id and its option count.
        val subChannelDimensionText = subChannelDimension?.let {
            "FilterDimension(id=${it.id}, options=${it.options.size})"
        }
        val allVideosResultText = allVideosResult?.let {
            "AllVideosResult(videos=${it.videos.size}, pageInfo=${it.pageInfo})"
        }
        // A Resolved config prints its option count; other configs use their own toString.
        val sortConfigText = when (val config = sortConfig) {
            is SortConfig.Resolved -> "Resolved(options=${config.options.size})"
            else -> config.toString()
        }
        val billingConfigText = when (val config = billingConfig) {
            is BillingConfig.Resolved -> "Resolved(options=${config.options.size})"
            else -> config.toString()
        }
        // This override replaces the generated toString, so any new constructor field must also be
        // added here or it will be missing from logs.
        return "AllFilmState(categoryId=$categoryId" +
            ", primaryChannels=${primaryChannels.size}" +
            ", primaryChannelsLoadState=$primaryChannelsLoadState" +
            ", isLoading=$isLoading" +
            ", hasLoadedOnce=$hasLoadedOnce" +
            ", dimensions=${dimensions.size}" +
            ", subChannelDimension=$subChannelDimensionText" +
            ", selectedIndices=$selectedIndices" +
            ", allVideosResult=$allVideosResultText" +
            ", hasResolvedCurrentListQuery=$hasResolvedCurrentListQuery" +
            ", pageIndex=$pageIndex" +
            ", isPullToRefresh=$isPullToRefresh" +
            ", isLoadingMore=$isLoadingMore" +
            ", isLoadMoreFailed=$isLoadMoreFailed" +
            ", selectedSort=$selectedSort" +
            ", selectedBilling=$selectedBilling" +
            ", sortConfig=$sortConfigText" +
            ", billingConfig=$billingConfigText" +
            ", sortRowOrder=$sortRowOrder" +
            ", billingRowOrder=$billingRowOrder" +
            ", subChannelId=$subChannelId" +
            ", isFilterConfigLoading=$isFilterConfigLoading" +
            ", isInitialConfigurationLoaded=$isInitialConfigurationLoaded" +
            ", hasAppliedInitialTag=$hasAppliedInitialTag" +
            ", filterRevalidation=$filterRevalidation" +
            ", isRevalidatingPrimaryChannels=$isRevalidatingPrimaryChannels" +
            ", staleFilterRevalidation=$staleFilterRevalidation" +
            ", isShowingListCache=$isShowingListCache" +
            ", isRevalidatingList=$isRevalidatingList" +
            ", isListStale=$isListStale" +
            ")"
    }
}
