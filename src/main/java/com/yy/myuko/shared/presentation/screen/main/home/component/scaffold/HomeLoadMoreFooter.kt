package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.runtime.Immutable
import com.yy.myuko.shared.presentation.widget.ListFooterState

/**
 * 首页列表的 "加载更多" 尾部状态。
 *
 * @property state 当前尾部状态。
 * @property onRetry 失败状态下重试的回调。
 */
@Immutable
data class HomeLoadMoreFooter(
    val state: ListFooterState,
    val onRetry: () -> Unit,
)
