package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.runtime.staticCompositionLocalOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * 首页 tab 重复点击事件流；未提供时为空流。
 * Static local with an empty-flow default. Collectors outside a provider need no null check;
 * they just never receive a reselect event.
 */
val LocalHomeTabReselectEvents = staticCompositionLocalOf<Flow<Unit>> { emptyFlow() }
