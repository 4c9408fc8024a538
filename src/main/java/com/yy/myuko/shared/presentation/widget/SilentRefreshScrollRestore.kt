/*
 * Restores a LazyListState's scroll position after a silent refresh by anchoring to a stable item
 * key instead of a lazy index. On pause it saves the first visible item's key, its pixel offset
 * and the whole key list. After a later composition in which the column count, key list or segment
 * changed, resolveReturnAnchor finds where that key now sits and the list is scrolled back to it.
 * The anchor is dropped as soon as a scroll starts. Lazy indices and item indices are converted
 * through the two mapping lambdas built from the segments and column count.
 */
package com.yy.myuko.shared.presentation.widget

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

/**
 * 回弹用稳定 item key 而非 lazy index。
 * 位置锚仍用像素偏移，命中按 item 维度 [ReturnAnchorTarget]（前向优先 / 后向降级 / 否则 null）。
 */
@Composable
private fun RestoreScrollOnSilentRefreshByItemKey(
    state: LazyListState,
    columns: Int,
    list: List<String>,
    segment: Int,
    lazyToItemIndex: (Int) -> Int?,
    itemToLazyIndex: (Int) -> Int?,
) {
    // ON_PAUSE 回调读取最新的 list 与映射。
    val latestList = rememberUpdatedState(list)
    // Only this mapper needs updated state, because the ON_PAUSE lambda can outlive a composition;
    // itemToLazyIndex is read inside SideEffect, which sees each composition's current value.
    val latestLazyToItemIndex = rememberUpdatedState(lazyToItemIndex)

    // These are saveable, so the anchor survives recreation; the key list is kept as one
    // newline-joined String so that it can be saved.
    var anchorKey by rememberSaveable { mutableStateOf<String?>(null) }
    var anchorOffset by rememberSaveable { mutableIntStateOf(0) }
    var keysAtPauseText by rememberSaveable { mutableStateOf("") }
    // 暂停时记录首个可见 item 的 key、像素偏移与当时的 key 列表。
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        val keysNow = latestList.value
        // If the mapper returns null for the first visible row, or getOrNull finds no key,
        // anchorKey becomes null and no restore happens.
        val lazy = latestLazyToItemIndex.value(state.firstVisibleItemIndex)
        anchorKey = lazy?.let { keysNow.getOrNull(it) }
        anchorOffset = state.firstVisibleItemScrollOffset
        // 标记化 keys 快照：用于 resolveReturnAnchor 在插入/重排后找到 anchorKey 并重定位（不别名可变集合）。
        keysAtPauseText = keysNow.joinToString("\n")
    }

    // 用户开始滚动时丢弃锚点。
    LaunchedEffect(state) {
        snapshotFlow { state.isScrollInProgress }.collect { scrolling ->
            if (scrolling) anchorKey = null
        }
    }

    // 记录上次组合的 columns / list / segment，用于判断是否变化。
    val lastColumns = remember { intArrayOf(columns) }
    // Plain arrays hold the previous values without being state, so writing them never triggers
    // recomposition. lastLists starts as null, so the first SideEffect sees a list change and a
    // restored anchor is applied once.
    val lastLists = remember { arrayOfNulls<List<String>>(1) }
    val lastSegment = remember { intArrayOf(segment) }
    SideEffect {
        val colChanged = lastColumns[0] != columns
        lastColumns[0] = columns
        // This uses List equality, so a new list with the same keys in the same order counts as
        // unchanged.
        val listChanged = lastLists[0] != list
        lastLists[0] = list
        val segmentChanged = lastSegment[0] != segment
        lastSegment[0] = segment
        // The trackers above are updated before this early return, so changes made while no anchor
        // exists are still recorded.
        val ak = anchorKey ?: return@SideEffect
        if (!colChanged && !listChanged && !segmentChanged) return@SideEffect
        val resolved = resolveReturnAnchor(ak, anchorOffset, keysAtPauseText.split("\n"), list)
        val lazyIdx = resolved?.let { itemToLazyIndex(it.index) }
        // This skips the request when the list already shows the target index at the target
        // offset.
        if (resolved != null && lazyIdx != null &&
            (lazyIdx != state.firstVisibleItemIndex || resolved.offset != state.firstVisibleItemScrollOffset)
        ) {
            state.requestScrollToItem(lazyIdx, resolved.offset)
        }
        // columns 变化时重定位一次后清除锚点。
        if (colChanged) anchorKey = null
    }

}

/**
 * 按 [segments] 的稳定 item key 在静默刷新后恢复滚动位置。
 */
@Composable
fun RestoreScrollOnSilentRefreshByKey(
    listState: LazyListState,
    columns: Int,
    segments: List<AdaptiveListSegment>,
    segment: Int,
) {
    val list = remember(segments) { itemKeyStrings(segments) }
    RestoreScrollOnSilentRefreshByItemKey(
        state = listState,
        columns = columns,
        list = list,
        segment = segment,
        lazyToItemIndex = { lazy -> itemIndexAtLazyIndex(segments, lazy, columns) },
        itemToLazyIndex = { item -> lazyIndexOfItemIndex(segments, item, columns) },
    )
}

/**
 * The JvmName is needed because this extension and the function above both compile to
 * (LazyListState, Int, List, Int) parameters. silentRefreshSeq is passed as segment, so a new
 * sequence number alone triggers a restore.
 */
@Composable
@JvmName("restoreScrollOnSilentRefreshByKeyOf")
fun LazyListState.RestoreScrollOnSilentRefreshByKey(silentRefreshSeq: Int, layout: List<AdaptiveListSegment>, columnCount: Int): Unit =
    RestoreScrollOnSilentRefreshByKey(this, columnCount, layout, silentRefreshSeq)

/**
 * 回老列表时解析锚点：
 * 1. 当前 list 含 anchorKey → 用当前 index 与原像素偏移；
 * 2. 不含 → 在暂停时的 keys 中先向后、再向前找第一条仍在当前 list 中的 key，锚在其顶部（offset=0）；
 * 3. 全找不到 → null。
 */
internal fun resolveReturnAnchor(
    anchorKey: String,
    anchorOffset: Int,
    keysAtPause: List<String>,
    currentKeys: List<String>,
): ReturnAnchorTarget? {
    // Example: with keys [a,b,c,d] at pause, anchor b and offset 30, a current list [x,a,b] gives
    // (2, 30). A current list [d,a] gives (0, 0) through the forward search.
    val currentIndex = currentKeys.indexOf(anchorKey)
    if (currentIndex >= 0) return ReturnAnchorTarget(currentIndex, anchorOffset)

    val pauseIndex = keysAtPause.indexOf(anchorKey)
    if (pauseIndex < 0) return null

    // currentKeys 可能含重复 key，只记第一次出现的 index。
    val indexByKey = HashMap<String, Int>(currentKeys.size * 2)
    for ((index, key) in currentKeys.withIndex()) {
        if (indexByKey[key] == null) indexByKey[key] = index
    }
    // When the anchor was the last key, this sublist is empty and only the backward search runs.
    for (key in keysAtPause.subList((pauseIndex + 1).coerceAtMost(keysAtPause.size), keysAtPause.size)) {
        val idx = indexByKey[key]
        if (idx != null) return ReturnAnchorTarget(idx, 0)
    }
    for (i in (pauseIndex - 1) downTo 0) {
        val idx = indexByKey[keysAtPause[i]]
        if (idx != null) return ReturnAnchorTarget(idx, 0)
    }
    return null
}
