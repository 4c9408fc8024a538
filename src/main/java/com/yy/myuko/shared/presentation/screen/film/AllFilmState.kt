package com.yy.myuko.shared.presentation.screen.film

import com.yy.myuko.shared.domain.category.model.BillingOption
import com.yy.myuko.shared.domain.category.model.DimensionFilter
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.model.SortOption
import com.yy.myuko.shared.domain.search.model.Video

private val DEFAULT_SORT_OPTIONS = listOf(
    SortOption(FilmSort.Comprehensive, "综合", 1),
    SortOption(FilmSort.Newest, "最新", 2),
    SortOption(FilmSort.Hottest, "最热", 3),
    SortOption(FilmSort.TopRated, "高分", 4),
    SortOption(FilmSort.MostDiscussed, "讨论最多", 5),
)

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
        // With two options, index 3 is out of range, so the dimension is dropped rather than
        // throwing.
        val option = if (index in 1..dim.options.size) dim.options[index - 1] else null
        if (option != null) DimensionFilter(dim.code, option.id) else null
    }

// "all" is sent as an empty value, i.e. no billing restriction.
private fun String.toRequestValue(): String = if (this == "all") "" else this

fun AllFilmState.selectedBilling(): String = selectedBilling.toRequestValue()

fun AllFilmState.dimensionChannelId(): String = subChannelId ?: categoryId

fun AllFilmState.videoCategoryId(): String = subChannelId ?: categoryId

fun AllFilmState.listQueryIdentity(): AllFilmQueryIdentity =
    AllFilmQueryIdentity(videoCategoryId(), selectedFilters(), selectedSort, selectedBilling())

fun AllFilmState.sortOptions(): List<SortOption> =
    when (val config = sortConfig) {
        SortConfig.Loading -> emptyList()
        is SortConfig.Resolved -> config.options
        SortConfig.ErrorFallback -> DEFAULT_SORT_OPTIONS
    }

fun BillingConfig.billingOptions(): List<BillingOption> =
    when (this) {
        // Unavailable hides the billing row, while AbsentFallback shows the defaults.
        BillingConfig.Loading, BillingConfig.Unavailable -> emptyList()
        is BillingConfig.Resolved -> options
        BillingConfig.AbsentFallback -> DEFAULT_BILLING_OPTIONS
    }

fun AllFilmState.billingOptions(): List<BillingOption> = billingConfig.billingOptions()

fun AllFilmState.isContentStale(): Boolean = isFilterStale() || isListStale

fun AllFilmState.isFilterStale(): Boolean = staleFilterRevalidation != null

fun AllFilmState.visibleVideos(): List<Video>? {
    if (isListLoadFailed()) return null
    // An empty list counts as content only after the current query has resolved. Until then, null
    // keeps an old empty result from showing.
    return allVideosResult?.videos?.takeIf { it.isNotEmpty() || hasResolvedCurrentListQuery }
}

fun AllFilmState.isFirstScreenLoading(): Boolean = !hasLoadedOnce && !isListLoadFailed()

fun AllFilmState.isSortConfigResolved(): Boolean =
    sortConfig !is SortConfig.Loading && billingConfig !is BillingConfig.Loading

/**
 * Failure is reported only when nothing is loading: either the channels failed, or every config
 * has settled and the current query is still unresolved.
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
 * A missing match (-1) falls back to the first option.
 */
fun AllFilmState.sortSelectionIndex(): Int =
    sortOptions().indexOfFirst { it.sort == selectedSort }.coerceAtLeast(0)

fun AllFilmState.sortRowVisible(): Boolean = sortOptions().isNotEmpty()

fun AllFilmState.billingRowVisible(): Boolean = billingOptions().isNotEmpty()

fun AllFilmState.billingSelectionIndex(): Int =
    billingOptions().indexOfFirst { it.billing == selectedBilling }.coerceAtLeast(0)

fun AllFilmState.primaryChannelSelectionIndex(): Int =
    primaryChannels.indexOfFirst { it.id == categoryId }.coerceAtLeast(0)

// Sort and billing rows go first unless the server gives them an explicit order.
fun AllFilmState.filterBarRows(): List<FilterBarRow> {
    val rows = buildList {
        // The defaults -2 and -1 put sort before billing, ahead of rows ordered 0 or higher.
        // sortedBy is stable, so ties keep insertion order.
        if (sortRowVisible()) add((sortRowOrder ?: -2) to FilterBarRow.Sort)
        if (billingRowVisible()) add((billingRowOrder ?: -1) to FilterBarRow.Billing)
        subChannelDimension?.let { add(it.sortOrder to FilterBarRow.SubChannel(it)) }
        dimensions.forEach { add(it.sortOrder to FilterBarRow.Dimension(it)) }
    }
    return rows.sortedBy { it.first }.map { it.second }
}

// Index 0 stands for "no sub channel"; matching options are shifted by one.
fun AllFilmState.subChannelSelectionIndex(dimension: FilterDimension): Int =
    subChannelId?.let { selectedId ->
        dimension.options.indexOfFirst { it.id == selectedId }.takeIf { it >= 0 }?.plus(1)
    } ?: 0
