package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.screen.main.home.CategoryContentState
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel

internal val LocalHomeSplashOverlayCompleted: ProvidableCompositionLocal<Boolean> =
    compositionLocalOf { localHomeSplashOverlayCompletedDefault() }

internal val LocalHomeLoadMoreFooter: ProvidableCompositionLocal<HomeLoadMoreFooter> =
    compositionLocalOf { localHomeLoadMoreFooterDefault() }

@Composable
private fun SkeletonVideoModule(
    index: Int,
    horizontalPadding: Dp,
    itemSpacing: Dp,
    blockSpacing: Dp,
) {
    // Width fractions per palette; each module picks one palette by its index.
    val titleWidths = listOf(0.30f, 0.24f, 0.34f)
    val posterLineWidths = listOf(
        listOf(0.82f, 0.70f, 0.90f),
        listOf(0.90f, 0.82f, 0.68f),
        listOf(0.75f, 0.88f, 0.80f),
    )
    val subtitleLineWidths = listOf(
        listOf(0.50f, 0.42f, 0.60f),
        listOf(0.60f, 0.50f, 0.42f),
        listOf(0.44f, 0.58f, 0.50f),
    )
    // Palettes repeat every three modules, e.g. index 4 uses palette 1. All three lists must keep
    // the same number of palettes.
    val paletteIndex = index % titleWidths.size
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(blockSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes a fraction of the row width, while the block at the far end keeps a
            // fixed size.
            SkeletonBlock(
                modifier = Modifier
                    .fillMaxWidth(titleWidths[paletteIndex])
                    .height(18.dp),
                shape = RoundedCornerShape(HomeSkeletonRadius.title),
            )
            SkeletonBlock(
                modifier = Modifier
                    .width(40.dp)
                    .height(14.dp),
                shape = RoundedCornerShape(HomeSkeletonRadius.title),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(itemSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // The count of 3 must match the length of each inner width list, since cardIndex
            // indexes them directly.
            repeat(3) { cardIndex ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SkeletonBlock(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(0.76086956f),
                        shape = RoundedCornerShape(HomeSkeletonRadius.poster),
                    )
                    SkeletonBlock(
                        modifier = Modifier
                            .fillMaxWidth(posterLineWidths[paletteIndex][cardIndex])
                            .height(13.dp),
                        shape = RoundedCornerShape(HomeSkeletonRadius.nameLine),
                    )
                    SkeletonBlock(
                        modifier = Modifier
                            .fillMaxWidth(subtitleLineWidths[paletteIndex][cardIndex])
                            .height(11.dp),
                        shape = RoundedCornerShape(HomeSkeletonRadius.nameLine),
                    )
                }
            }
        }
    }
}

@Composable
private fun BindsValue.UpdateHomeHeaderBinds(
    pageAvailable: Boolean,
    pagerState: PagerState,
    categories: List<CategoryUiModel>,
) {
    // When the page is not available, page 0 and a null category id are published rather than the
    // pager's current page.
    val safePage = if (pageAvailable) pagerState.currentPage else 0
    set("currentPage", safePage)
    set("currentCategoryId", if (pageAvailable) categories.getOrNull(safePage)?.id else null)
}

@Composable
private fun BindsValue.UpdateHomeScaffoldBinds(
    maxHeight: Dp,
    maxWidth: Dp,
    categories: List<CategoryUiModel>,
    contentsByCategory: Map<String, CategoryContentState>,
    guide: GuideUiModel,
    currentPage: Int,
) {
    set("maxHeightDp", maxHeight)
    set("maxWidthDp", maxWidth)
    set("guide", guide)
    // getOrNull gives null when currentPage is past the end of categories, so the lookup falls
    // through to the defaults instead of throwing.
    val currentCategoryId = categories.getOrNull(currentPage)?.id
    val contentState = currentCategoryId?.let { contentsByCategory[it] }
    // Only the Content state carries pagination data; Idle, Loading, Error or a missing entry
    // publish generation 0 and pagination as unavailable.
    val contentUiModel = contentState as? CategoryContentState.Content
    set("guessPaginationGeneration", contentUiModel?.automaticLoadGeneration ?: 0)
    set(
        "guessPaginationAvailable",
        contentUiModel?.let { content ->
            content.hasGuessModule && content.hasMore
        } ?: false,
    )
}

/**
 * Exhaustive over every state; only Content yields a model, all others give null.
 */
private fun CategoryContentState.contentOrNull(): CategoryContentUiModel? {
    return when (this) {
        is CategoryContentState.Content -> content
        CategoryContentState.Idle -> null
        is CategoryContentState.Loading -> null
        is CategoryContentState.Error -> null
    }
}

/**
 * Idle and Loading share one key, so moving between those two states does not change the key.
 */
private val CategoryContentState.contentKey: String
    get() = when (this) {
        is CategoryContentState.Idle -> "loading"
        is CategoryContentState.Loading -> "loading"
        is CategoryContentState.Error -> "error"
        is CategoryContentState.Content -> "content"
    }
