package com.yy.myuko.shared.presentation.screen.episode.comment.widget

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/** How many leading cards reveal one after another after a sort switch. */
private const val SORT_SWAP_HEAD_COUNT = 6
private const val SORT_SWAP_REVEAL_MILLIS = 360

/**
 * Reveal progress (0 hidden, 1 shown) after a sort switch: a change of [sortType] starts from 0,
 * and the list under the new sort (its first item [firstItemId]) fades in. The first composition
 * shows at once.
 */
@Composable
internal fun rememberSortSwapRevealState(sortType: Any?, firstItemId: String?): State<Float> {
    val progress = remember { Animatable(1f) }
    val lastSort = remember { arrayOf(sortType) }
    LaunchedEffect(sortType, firstItemId) {
        if (lastSort[0] != sortType) {
            lastSort[0] = sortType
            progress.snapTo(0f)
        }
        if (progress.value < 1f) progress.animateTo(1f, tween(SORT_SWAP_REVEAL_MILLIS))
    }
    return progress.asState()
}

/** Hidden while the next sort's list is still being composed; fades in once [isSortSwapping] clears. */
@Composable
internal fun rememberPrecomposeRevealState(isSortSwapping: Boolean, firstItemId: String?): State<Float> {
    val progress = remember { Animatable(if (isSortSwapping) 0f else 1f) }
    LaunchedEffect(isSortSwapping, firstItemId) {
        if (isSortSwapping) progress.snapTo(0f) else progress.animateTo(1f, tween(SORT_SWAP_REVEAL_MILLIS))
    }
    return progress.asState()
}

/** The lower of two reveal progresses, so a card shows only once both allow it. */
@Composable
internal fun rememberMinRevealState(first: State<Float>, second: State<Float>): State<Float> =
    remember(first, second) { derivedStateOf { minOf(first.value, second.value) } }

/** Ids of the leading items whose reveal is staggered. */
@Composable
internal fun <T> rememberSortSwapHeadIds(items: List<T>, id: (T) -> String): List<String> =
    remember(items) { items.take(SORT_SWAP_HEAD_COUNT).map(id) }

/** Stagger slot of [id] among [headIds]; -1 for an item past the head. */
internal fun sortSwapSlotIndex(headIds: List<String>, id: String): Int = headIds.indexOf(id)

/** Alpha of a card in [slot] at reveal [progress]: leading cards fade in one after another, the rest with the last one. */
internal fun sortSwapSlotAlpha(progress: Float, slot: Int): Float {
    val steps = SORT_SWAP_HEAD_COUNT + 1
    val index = if (slot < 0) SORT_SWAP_HEAD_COUNT else slot
    return (progress * steps - index).coerceIn(0f, 1f)
}

@Composable
internal fun SortSwapRevealSlot(
    state: State<Float>,
    slot: Int,
    content: @Composable () -> Unit,
) {
    Box(Modifier.graphicsLayer { alpha = sortSwapSlotAlpha(state.value, slot) }) {
        content()
    }
}
