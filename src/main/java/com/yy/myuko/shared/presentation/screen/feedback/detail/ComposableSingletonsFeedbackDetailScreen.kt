/*
 * Holds composable lambdas, each created once through composableLambdaInstance under its own
 * integer key, that render either a loading row or FeedbackDetailScreenContent with a fixed
 * FeedbackDetailUiState. The screen lambdas differ only in state; every callback is a no-op, and
 * text and list state are remembered anew inside each lambda.
 */
package com.yy.myuko.shared.presentation.screen.feedback.detail

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.widget.LoadingIndicatorRow

/**
 * Kotlin initialises each field once, on first access to the object, so every caller reuses the
 * same lambda instance instead of building a new one.
 */
internal object ComposableSingletonsFeedbackDetailScreen {
  /**
   * Used as a lazy list item: a full-width row with a running loading indicator and a fixed label
   * about loading earlier records, padded by the theme's large padding.
   */
  internal val lambda1236104034: @Composable (LazyItemScope.() -> Unit) =
      composableLambdaInstance(1236104034, false, @Composable fun LazyItemScope.() {
    LoadingIndicatorRow(
        modifier = Modifier.fillMaxWidth().padding(MyukoTheme.paddings.large),
        text = "正在加载更早的记录…",
        isLoading = true,
    )
  }) as @Composable (LazyItemScope.() -> Unit)

  internal val lambda777204301: @Composable (ColumnScope.() -> Unit) =
      composableLambdaInstance(777204301, false, @Composable fun ColumnScope.() {
    // The populated thread shows the sample replies in reversed order with remainingCount 1,
    // neither loading nor sending.
    FeedbackDetailScreenContent(
        uiState =
            FeedbackDetailUiState(
                isLoading = false,
                origin = sampleOrigin,
                replies = sampleReplies.reversed(),
                remainingCount = 1,
            ),
        textFieldState = rememberTextFieldState(),
        lazyListState = rememberLazyListState(),
        onBackClick = {  },
        onLoadMore = {  },
        onSend = {  },
        onToggleOriginExpand = {  },
    )
  }) as @Composable (ColumnScope.() -> Unit)

  internal val lambda473873534: @Composable (ColumnScope.() -> Unit) =
      composableLambdaInstance(-473873534, false, @Composable fun ColumnScope.() {
    // With no replies, isSending, isOriginExpanded and remainingCount keep the defaults that
    // FeedbackDetailUiState declares.
    FeedbackDetailScreenContent(
        uiState =
            FeedbackDetailUiState(
                isLoading = false,
                origin = sampleOrigin,
                replies = emptyList(),
            ),
        textFieldState = rememberTextFieldState(),
        lazyListState = rememberLazyListState(),
        onBackClick = {  },
        onLoadMore = {  },
        onSend = {  },
        onToggleOriginExpand = {  },
    )
  }) as @Composable (ColumnScope.() -> Unit)

  internal val lambda590499535: @Composable (ColumnScope.() -> Unit) =
      composableLambdaInstance(590499535, false, @Composable fun ColumnScope.() {
    // This state matches the first populated case, except that isSending is true and the text
    // field is prefilled with a sending message, so the sending flag comes with non-empty input.
    FeedbackDetailScreenContent(
        uiState =
            FeedbackDetailUiState(
                isLoading = false,
                origin = sampleOrigin,
                replies = sampleReplies.reversed(),
                isSending = true,
                remainingCount = 1,
            ),
        textFieldState = rememberTextFieldState(initialText = "发送中…"),
        lazyListState = rememberLazyListState(),
        onBackClick = {  },
        onLoadMore = {  },
        onSend = {  },
        onToggleOriginExpand = {  },
    )
  }) as @Composable (ColumnScope.() -> Unit)

  internal val lambda2134682906: @Composable (ColumnScope.() -> Unit) =
      composableLambdaInstance(-2134682906, false, @Composable fun ColumnScope.() {
    // Sets isOriginExpanded to true and raises remainingCount to 2; otherwise the state matches
    // the first populated case.
    FeedbackDetailScreenContent(
        uiState =
            FeedbackDetailUiState(
                isLoading = false,
                origin = sampleOrigin,
                replies = sampleReplies.reversed(),
                isOriginExpanded = true,
                remainingCount = 2,
            ),
        textFieldState = rememberTextFieldState(),
        lazyListState = rememberLazyListState(),
        onBackClick = {  },
        onLoadMore = {  },
        onSend = {  },
        onToggleOriginExpand = {  },
    )
  }) as @Composable (ColumnScope.() -> Unit)
}
