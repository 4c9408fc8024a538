/*
 * Holds fixed composable lambdas that build the all-films screen from no-op callbacks and an empty
 * item list. appPreviewContent puts a TitleBar in AllFilmScaffold's navBar slot and a FilmFlow in
 * its flow slot. That flow's header is a FilmFilterColumn with one FilterRow for each entry of
 * fakeAllFilmFilterRows.
 */
package com.yy.myuko.shared.presentation.screen.film

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Return
import com.yy.myuko.shared.presentation.res.icon.Search
import com.yy.myuko.shared.presentation.screen.film.component.FilmFlow
import com.yy.myuko.shared.presentation.screen.film.component.FilterRow
import com.yy.myuko.shared.presentation.widget.TitleBar

internal object ComposableSingletonsAllFilmScreen {
    // Empty box content
    internal val emptyBoxContent: @Composable (BoxScope.() -> Unit) = {}

    /**
     * The back and search actions are remembered empty lambdas, so taps do nothing and the same
     * instances survive recomposition.
     */
    private val titleBarContent: @Composable (() -> Unit) = {
      val primaryBackAction = remember { {} }
      TitleBar(
        title = "全部影片",
        leftIcon = AppIcons.Return,
        rightIcon = AppIcons.Search,
        onLeftClick = primaryBackAction,
        onRightClick = remember { {} },
      )
    }

    /**
     * Every row starts with index 0 selected and its onSelect ignores the index, so the selection
     * never changes.
     */
    private val filterRowsContent: @Composable (ColumnScope.() -> Unit) = {
      fakeAllFilmFilterRows.forEach { row ->
        FilterRow(
          labels = row,
          selectedIndex = 0,
          onSelect = remember { { _: Int -> } },
        )
      }
    }

    private val filmFilterColumnSection: @Composable (() -> Unit) = {
      FilmFilterColumn(modifier = Modifier.fillMaxWidth(), content = filterRowsContent)
    }

    /**
     * The list has no items and is not refreshing; onRefresh just returns true and onLoadMore does
     * nothing.
     */
    private val filmFlowContent: @Composable (ColumnScope.() -> Unit) = {
      FilmFlow(
        header = filmFilterColumnSection,
        items = emptyList(),
        isRefreshing = false,
        onRefresh = remember { { true } },
        onLoadMore = remember { {} },
      )
    }

    private val appPreviewContent: @Composable (ColumnScope.() -> Unit) = {
      AllFilmScaffold(
        navBar = titleBarContent,
        flow = filmFlowContent,
      )
    }
}
