package com.yy.myuko.shared.presentation.screen.coin

import androidx.compose.runtime.Composable
import com.yy.myuko.shared.presentation.widget.ListFooterRow
import com.yy.myuko.shared.presentation.widget.ListFooterState

/** The foot of the record list while its next page loads. */
@Composable
internal fun loadingMoreIndicatorItem() = ListFooterRow(ListFooterState.Loading)

/** The foot of the record list once every page is in. */
@Composable
internal fun noMoreFooterItem() = ListFooterRow(ListFooterState.End)
