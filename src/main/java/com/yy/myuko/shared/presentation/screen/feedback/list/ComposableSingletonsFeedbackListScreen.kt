/*
 * Keeps composable lambdas as singleton values. One draws the loading footer row for lazy lists.
 * Two preview bodies render FeedbackListScreenContent with no-op callbacks: one with a non-loading
 * default state, one filled with sample records.
 */
package com.yy.myuko.shared.presentation.screen.feedback.list

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState

internal object ComposableSingletonsFeedbackListScreen {
    /**
     * Because this is a val, every caller gets the same lambda instance, which draws the footer in
     * its Loading state.
     */
    internal val loadingFooterItem: @Composable LazyItemScope.() -> Unit = {
        ListFooterRow(ListFooterState.Loading)
    }

    /**
     * Empty case: only isLoading is set, so items and loadedCount keep the state's defaults.
     */
    private val PreviewFeedbackListEmpty: @Composable ColumnScope.() -> Unit = {
        FeedbackListScreenContent(
            state = FeedbackListUiState(isLoading = false),
            onDispatch = {},
            onBack = {},
            toDetail = {},
        )
    }

    /**
     * loadedCount equals the sample list size.
     */
    private val PreviewFeedbackListWithSamples: @Composable ColumnScope.() -> Unit = {
        FeedbackListScreenContent(
            state = FeedbackListUiState(
                isLoading = false,
                items = sampleFeedbackRecords,
                loadedCount = sampleFeedbackRecords.size
            ),
            onDispatch = {},
            onBack = {},
            toDetail = {},
        )
    }
}
