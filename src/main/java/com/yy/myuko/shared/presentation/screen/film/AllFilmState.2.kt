package com.yy.myuko.shared.presentation.screen.film

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.category.model.Category
import com.yy.myuko.shared.domain.category.model.FilmSort
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.search.model.AllVideosResult

/**
 * The override below changes only the printed form. The generated equals and hashCode still
 * compare every field, including the full lists, so two states that differ in one list entry stay
 * unequal.
 */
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
        // A null dimension stays null through the let, so the template prints "null".
        val subChannelDimensionText = subChannelDimension?.let {
            "FilterDimension(id=${it.id}, options=${it.options.size})"
        }
        // Videos are only counted, but pageInfo is printed through its own toString.
        val allVideosResultText = allVideosResult?.let {
            "AllVideosResult(videos=${it.videos.size}, pageInfo=${it.pageInfo})"
        }
        // Only Resolved has its options reduced to a count. Every other config state prints
        // through its own toString.
        val sortConfigText = when (val config = sortConfig) {
            is SortConfig.Resolved -> "Resolved(options=${config.options.size})"
            else -> config.toString()
        }
        // Same reduction as sortConfig: only Resolved is shortened.
        val billingConfigText = when (val config = billingConfig) {
            is BillingConfig.Resolved -> "Resolved(options=${config.options.size})"
            else -> config.toString()
        }
        // Because this replaces the generated toString, a new constructor property is left out of
        // the output until it is added to this chain by hand. selectedIndices and the revalidation
        // fields are printed in full.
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
