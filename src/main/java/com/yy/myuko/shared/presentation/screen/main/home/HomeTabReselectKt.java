package com.yy.myuko.shared.presentation.screen.main.home;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.Unit;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

/**
 * 首页 tab 重复点击事件流；未提供时为空流。
 */
public final class HomeTabReselectKt {
    /**
     * Static local with an empty-flow default. Collectors outside a provider need no null check;
     * they just never receive a reselect event.
     */
    private static final ProvidableCompositionLocal<Flow<Unit>> LocalHomeTabReselectEvents =
        CompositionLocalKt.staticCompositionLocalOf(() -> FlowKt.emptyFlow());

    public static final ProvidableCompositionLocal<Flow<Unit>> getLocalHomeTabReselectEvents() {
        return LocalHomeTabReselectEvents;
    }
}
