/*
 * Ties lazy list scroll states to a SaverStateManager so they survive configuration changes, and
 * creates that manager through rememberSaveable. Each helper keys remember on the manager and the
 * id, then calls getOrCreate. That call returns the stored entry, restores one from saved data, or
 * builds a new one. Reading LocalSaverStateManager with no provider fails.
 */
@file:JvmName("SaverStateManagerKt")

package com.yy.myuko.core.ui.foundation.state

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.layout.LazyLayoutCacheWindow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * 用于配置变更状态保持的状态管理器的局部管理
 */
val LocalSaverStateManager = staticCompositionLocalOf<SaverStateManager> {
    // Reading the local with no provider throws IllegalStateException with this message.
    error("CompositionLocal LocalSaverStateManager not present")
}

/**
 * 记住并维护 [LazyListState] 的状态，支持在指定的 [SaverStateManager] 中通过 ID 持久化和恢复状态。
 *
 */
@Composable
fun SaverStateManager.rememberLazyListState(
    id: String,
    init: () -> LazyListState = { LazyListState(0, 0) }
): LazyListState {
    return remember(this, id) {
        getOrCreate(
            saver = LazyListState.Saver,
            id = id,
            initializer = init
        )
    }
}

/**
 * 记住并创建带有 [LazyLayoutCacheWindow] 配置的 [LazyListState]。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SaverStateManager.rememberLazyListStateWithCacheWindow(
    id: String,
    cacheWindow: LazyLayoutCacheWindow,
): LazyListState {
    // Only the first visible index and its offset are saved, e.g. [5, 120]. On restore the state
    // is rebuilt with the current cacheWindow, because the window itself is not saved.
    val saver: Saver<LazyListState, Any> = remember(cacheWindow) {
        listSaver(
            save = { listOf(it.firstVisibleItemIndex, it.firstVisibleItemScrollOffset) },
            restore = {
                LazyListState(cacheWindow, it[0], it[1])
            }
        )
    }
    // cacheWindow is a remember key, but getOrCreate returns whatever is already stored under id,
    // so a new window does not replace an existing state.
    return remember(this, id, cacheWindow) {
        getOrCreate(
            saver = saver,
            id = id,
            initializer = {
                LazyListState(cacheWindow, 0, 0)
            }
        )
    }
}

@Composable
fun rememberSaverStateManager(): SaverStateManager {
    return rememberSaveable(saver = SaverStateManager.saver()) {
        SaverStateManager()
    }
}
