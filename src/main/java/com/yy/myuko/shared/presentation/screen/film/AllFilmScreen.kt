/*
 * Renders a filterable film list screen. AllFilmScreen gets an AllFilmViewModel for the given
 * category ids and collects its state and one-off effects. It lays out a title bar, filter rows, a
 * paged film flow and a stale-content bar inside AllFilmScaffold. Every user gesture goes back as
 * an AllFilmAction passed to the view model. Helper methods on the state decide which filter rows
 * appear, which index is selected and which videos are visible.
 */
package com.yy.myuko.shared.presentation.screen.film

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.business.skins.ui.skinsBackground
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.search.model.Video
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Return
import com.yy.myuko.shared.presentation.res.icon.Search
import com.yy.myuko.shared.presentation.screen.film.component.FilmFlow
import com.yy.myuko.shared.presentation.screen.film.component.FilterRow
import com.yy.myuko.shared.presentation.screen.film.mapper.PrefixReusingListMapper
import com.yy.myuko.shared.presentation.widget.SlowLoadingTip
import com.yy.myuko.shared.presentation.widget.StaleContentBar
import com.yy.myuko.shared.presentation.widget.TitleBar
import com.yy.myuko.shared.presentation.widget.film.toFilmUiModel

internal val fakeAllFilmFilterRows = listOf(
    listOf("电影", "短剧", "电视剧", "动漫", "综艺", "纪录片", "儿童"),
    listOf("全部", "内地", "韩国", "日本", "美国", "英国"),
    listOf("全部", "搞笑", "自然", "爱情", "悬疑", "治愈"),
    listOf("全部", "2026", "2025", "2024", "2023", "2022"),
    listOf("全部", "免费", "4K", "青铜VIP", "白银VIP"),
    listOf("最热", "最新", "高分"),
)

/**
 * Lays out a navigation bar above a list area that can take an overlay on top.
 */
@Composable
internal fun AllFilmScaffold(
    navBar: @Composable () -> Unit,
    flow: @Composable ColumnScope.() -> Unit,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // The background Box and the Column are both emitted straight into the caller's layout. The
    // background comes first, so it draws beneath the content when the parent stacks its children.
    // The page colour is passed with Crop scaling, and the trailing lambda reads
    // secondaryPage?.background null-safely.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .skinsBackground(MyukoTheme.colorScheme.bgColorPage, ContentScale.Crop) { secondaryPage?.background },
    )

    Column(
        modifier = Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        navBar()

        // weight(1f) gives the list area all the height left below navBar. The overlay is composed
        // after the flow in the same Box, so it draws on top and can align itself within the list
        // area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                flow()
            }

            overlay()
        }
    }
}

@Composable
fun AllFilmScreen(
    categoryId: String = "",
    subCategoryId: String = "",
    onBack: () -> Unit,
    onEmptyAction: () -> Unit = onBack,
    onItemClick: (String) -> Unit = {},
    onSearch: () -> Unit = {},
) {
    // viewModel reuses an existing instance for this owner, so categoryId and subCategoryId only
    // take effect when the view model is first created. Later recompositions with other ids keep
    // the original instance.
    val viewModel = viewModel { AllFilmViewModel(categoryId, subCategoryId) }
    val state by viewModel.stateCollectAsStateWithLifecycle()

    val toaster = LocalToaster.current
    // ShowMessage is the only effect handled, and each one becomes a single toast.
    viewModel.collectSideEffects { effect ->
        when (effect) {
            is AllFilmEffect.ShowMessage -> toaster.show(effect.message)
        }
    }

    val listLoadFailed = state.isListLoadFailed()
    // The mapper is remembered, so the same instance handles every map call across recompositions.
    val filmMapper = remember { PrefixReusingListMapper(Video::toFilmUiModel) }
    // The keys limit remapping to changes in the list result, in whether the current query has
    // resolved, or in the failure flag. films stays null whenever visibleVideos returns null.
    val films = remember(state.allVideosResult, state.hasResolvedCurrentListQuery, listLoadFailed) {
        state.visibleVideos()?.let(filmMapper::map)
    }

    // The loading flags split the cases. On a first load (hasLoadedOnce false, isLoading true),
    // isRefreshing and isPageLoading are true. On a later non-pull reload, only isReloading is
    // true. canLoadMore needs a resolved query and pageIndex below the page count: pageIndex 2 of
    // 3 pages allows it. With no result, pages defaults to 1, so pageIndex 1 blocks further loads.
    AllFilmScaffold(
        navBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth(),
            ) {
                TitleBar(
                    modifier = Modifier,
                    title = "全部影片",
                    leftIcon = AppIcons.Return,
                    rightIcon = AppIcons.Search,
                    onLeftClick = { onBack() },
                    onRightClick = onSearch,
                )

                // The tip shows only while the state reports a first-screen load.
                SlowLoadingTip(visible = state.isFirstScreenLoading())
            }
        },
        flow = {
            FilmFlow(
                header = {
                    FilmFilterColumn(
                        modifier = Modifier
                            .fillMaxWidth(),
                    ) {
                        // The tapped index is mapped back to a channel through the same
                        // primaryChannels list. An index outside that list sends no action.
                        FilterRow(
                            labels = state.primaryChannels.map { it.name },
                            selectedIndex = state.primaryChannelSelectionIndex(),
                            onSelect = { index ->
                                state.primaryChannels.getOrNull(index)?.let { channel ->
                                    viewModel(AllFilmAction.ChangePrimaryChannel(channel.id))
                                }
                            },
                        )

                        // The rows are computed once per recomposition and reused, both for the
                        // visibility check and for the loop. When the list is empty, the whole
                        // secondary block animates out.
                        val filterBarRows = state.filterBarRows()
                        AnimatedVisibility(
                            visible = filterBarRows.isNotEmpty(),
                            modifier = Modifier
                                .fillMaxWidth(),
                        ) {
                            FilmFilterColumn(
                                modifier = Modifier
                                    .fillMaxWidth(),
                            ) {
                                filterBarRows.forEach { row ->
                                    when (row) {
                                        // The when covers the four FilterBarRow kinds. Each kind
                                        // gets its own row composable, with its own mapping from
                                        // tap index to action.
                                        FilterBarRow.Sort -> SortFilterRow(state, viewModel)
                                        FilterBarRow.Billing -> BillingFilterRow(state, viewModel)
                                        is FilterBarRow.SubChannel -> SubChannelFilterRow(row, state, viewModel)
                                        is FilterBarRow.Dimension -> DimensionFilterRow(row, state, viewModel)
                                    }
                                }
                            }
                        }
                    }
                },
                items = films,
                loadFailed = listLoadFailed,
                onRetry = { viewModel(AllFilmAction.RetryFailedLoad) },
                isRefreshing = state.isPullToRefresh || !state.hasLoadedOnce && state.isLoading,
                isPageLoading = !state.hasLoadedOnce && state.isLoading,
                isReloading = state.hasLoadedOnce && state.isLoading && !state.isPullToRefresh,
                onRefresh = {
                    viewModel(AllFilmAction.Refresh)
                    true
                },
                isLoadingMore = state.isLoadingMore,
                canLoadMore = state.hasResolvedCurrentListQuery && state.pageIndex < (state.allVideosResult?.pageInfo?.pages ?: 1),
                onLoadMore = { viewModel(AllFilmAction.LoadMore) },
                paginationFailed = state.isLoadMoreFailed && !state.isLoading,
                onClickFilm = { film -> onItemClick(film.id) },
                onBackToMainTab = onEmptyAction,
            )
        },
        overlay = {
            StaleContentBar(
                visible = state.isContentStale(),
                onClick = { viewModel(AllFilmAction.Refresh) },
                modifier = Modifier.align(Alignment.TopCenter),
                isRevalidating = state.isPullToRefresh || state.filterRevalidation != null,
                floating = true,
            )
        },
    )
}

/**
 * Stacks filter rows left-aligned with extraSmall spacing. It wraps both the outer header and the
 * nested secondary rows.
 */
@Composable
fun FilmFilterColumn(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun SortFilterRow(
    state: AllFilmState,
    viewModel: AllFilmViewModel,
) {
    // Labels and tap handling both read this one options list, so a tapped index always refers to
    // the option that was shown.
    val options = state.sortOptions()
    FilterRow(
        labels = options.map { it.label },
        selectedIndex = state.sortSelectionIndex(),
        onSelect = { index ->
            options.getOrNull(index)?.let { option ->
                viewModel(AllFilmAction.ChangeSort(option.sort))
            }
        },
    )
}

@Composable
private fun BillingFilterRow(
    state: AllFilmState,
    viewModel: AllFilmViewModel,
) {
    // Follows the same pattern as the sort row: the label index maps directly into billingOptions,
    // and an out-of-range index sends nothing.
    val options = state.billingOptions()
    FilterRow(
        labels = options.map { it.label },
        selectedIndex = state.billingSelectionIndex(),
        onSelect = { index ->
            options.getOrNull(index)?.let { option ->
                viewModel(AllFilmAction.ChangeBilling(option.billing))
            }
        },
    )
}

@Composable
private fun DimensionFilterRow(
    row: FilterBarRow.Dimension,
    state: AllFilmState,
    viewModel: AllFilmViewModel,
) {
    val dimension = row.dimension
    // A dimension with no options gets no labels at all, not even the leading "全部" entry.
    val labels = if (dimension.options.isEmpty()) {
        emptyList()
    } else {
        listOf("全部") + dimension.options.map { it.name }
    }
    // A dimension with no stored selection shows index 0, the leading entry.
    val selectedIndex = state.selectedIndices[dimension.id] ?: 0
    // ChangeFilter receives the raw label index, so 0 is the leading entry and 2 is options[1].
    FilterRow(
        labels = labels,
        selectedIndex = selectedIndex,
        onSelect = { index -> viewModel(AllFilmAction.ChangeFilter(dimension.id, index)) },
    )
}

@Composable
private fun SubChannelFilterRow(
    row: FilterBarRow.SubChannel,
    state: AllFilmState,
    viewModel: AllFilmViewModel,
) {
    val dimension = row.dimension
    // Unlike the dimension row, the leading "全部" entry is added even when options is empty.
    val labels = listOf("全部") + dimension.options.map { it.name }
    FilterRow(
        labels = labels,
        selectedIndex = state.subChannelSelectionIndex(dimension),
        onSelect = { optionIndex ->
            // Index 0 is the leading "all" entry, so options are shifted by one.
            if (optionIndex == 0) {
                viewModel(AllFilmAction.ChangeSubChannel(null))
            } else {
                // Tapping index 3 selects options[2]. An index past the end sends nothing, while
                // index 0 clears the sub-channel with null.
                dimension.options.getOrNull(optionIndex - 1)?.let { option ->
                    viewModel(AllFilmAction.ChangeSubChannel(option.id))
                }
            }
        },
    )
}
