/*
 * Keeps a Compose pager's page converging on an externally chosen episode index, and tells
 * programmatic scrolls apart from pages the user settles on. A small state holder records the
 * target and a syncing flag. The composable updates that holder on every composition and runs a
 * scroll loop keyed on the index, which clears the flag in its finally block. Settled pages are
 * reported only when the holder says no sync is pending, and a separate effect re-snaps the pager
 * after page-size changes. Extension helpers test resting state, snap to the nearest page and wait
 * for scrolling to stop.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.animation.core.animate
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * [VerticalPagerEpisodeSync] の生成と副作用の結線をまとめた Composable。
 * [currentIndex] を目標ページとし、必要ならスクロールして収束させる。
 *
 * @return 同期中、または目標ページが未反映なら true を返す。
 */
@Composable
fun VerticalPagerEpisodeSyncEffect(
    pagerState: PagerState,
    currentIndex: Int,
    snapToTarget: (targetEpisodeIndex: Int) -> Boolean = { false },
    onUserSettled: (episodeIndex: Int) -> Unit,
): Boolean {
    // Keyed on pagerState, so a new pager gets a fresh holder; later changes to currentIndex reach
    // it only through onTargetChanged.
    val sync = remember(pagerState) { VerticalPagerEpisodeSync(initialTarget = currentIndex) }
    // The long-lived effects below read these wrappers, so they always call the newest lambdas
    // without restarting.
    val latestOnUserSettled by rememberUpdatedState(onUserSettled)
    val latestSnapToTarget by rememberUpdatedState(snapToTarget)

    // 合成ごとに目標ページを同期状態へ反映する。
    SideEffect {
        // Runs after each applied composition, before the keyed effect starts, so a page that
        // settles in that gap is already treated as syncing and is not reported.
        if (sync.target != currentIndex) sync.onTargetChanged(currentIndex, pagerState.currentPage)
    }

    // 目標ページへスクロールし、終了時に同期状態を解除する。
    LaunchedEffect(pagerState, currentIndex) {
        // The pager may have moved since the SideEffect ran, so syncing is decided again against
        // the current page.
        sync.onTargetChanged(currentIndex, pagerState.currentPage)
        try {
            val shouldSnap = latestSnapToTarget(currentIndex)
            if (shouldSnap && !pagerState.isRestingOn(currentIndex)) {
                if (currentIndex in 0..<pagerState.pageCount) {
                    try {
                        pagerState.scrollToPage(currentIndex)
                    } catch (e: CancellationException) {
                        // Rethrows only if this effect itself was cancelled. A scroll interrupted
                        // by another mutation, such as a user drag, falls through to the retry
                        // loop.
                        coroutineContext.ensureActive()
                    }
                }
            }

            // 目標ページに静止するまで最大 4 回試行する。
            var syncAttemptCount = 0
            while (
                !pagerState.isRestingOn(currentIndex) &&
                syncAttemptCount < 4
            ) {
                syncAttemptCount++
                try {
                    // Animates on the first attempt or when within one page. For example, with the
                    // target at 7 and an interrupted animation left at page 5, the second attempt
                    // jumps instead.
                    if (!shouldSnap &&
                        (
                            syncAttemptCount <= 1 ||
                                abs(pagerState.currentPage - currentIndex) <= 1
                        )
                    ) {
                        pagerState.animateScrollToPage(currentIndex)
                    } else {
                        pagerState.scrollToPage(currentIndex)
                    }
                } catch (e: CancellationException) {
                    // スクロールがキャンセルされた場合にアイドルを待ち再試行する。
                    coroutineContext.ensureActive()
                    // Waits at most 1000 ms for scrolling to stop; if it does not stop, the loop
                    // is abandoned.
                    if (!awaitScrollIdle(snapshotFlow { pagerState.isScrollInProgress })) {
                        break
                    }
                }
            }

            // A final jump is made only for an index inside the page range.
            val now = currentIndex
            if (
                !pagerState.isRestingOn(now) &&
                now in 0..<pagerState.pageCount
            ) {
                try {
                    pagerState.scrollToPage(now)
                } catch (e: CancellationException) {
                    coroutineContext.ensureActive()
                }
            }
        } finally {
            // Runs even on cancellation. If a newer target has already replaced this one, for
            // example 6 replacing 5, onScrollFinished(5) leaves syncing set for the newer effect.
            sync.onScrollFinished(currentIndex)
        }
    }

    LaunchedEffect(pagerState) {
        // Emits only while no scroll is running. distinctUntilChanged stops the same settled page
        // from being reported twice in a row.
        snapshotFlow { pagerState.settledPage.takeIf { !pagerState.isScrollInProgress } }
            .filterNotNull()
            .distinctUntilChanged()
            .collect { settledPage ->
                if (!sync.shouldReportSettledPage(settledPage)) return@collect
                latestOnUserSettled(settledPage)
            }
    }

    LaunchedEffect(pagerState) {
        // Page size changes when the layout resizes, which can leave the offset partway through a
        // page.
        snapshotFlow { pagerState.layoutInfo.pageSize }
            .distinctUntilChanged()
            .collect {
                sync.realignAfterLayoutChange(pagerState)
            }
    }

    // 目標ページがまだ同期状態にも現在ページにも反映されていないか。
    val layoutRequiresSync = currentIndex != sync.target &&
        currentIndex != pagerState.currentPage
    // Also true during the composition where the index changed but the holder has not caught up
    // yet.
    return sync.isSyncing() || layoutRequiresSync
}

/**
 * 長押しによる早送りを許可するか判定する。スクロール中やページ境界の途中なら禁止し、
 * 最寄りページへのスナップを起動する。
 */
fun PagerState.allowLongPressSpeedUp(
    scope: CoroutineScope,
    isUserScrollPending: Boolean,
): Boolean =
    when {
        isUserScrollPending -> false
        isScrollInProgress || !isRestingOn(currentPage) -> {
            // The snap runs in the caller's scope; this call returns false without waiting for it.
            scope.launch { snapToNearestPage() }
            false
        }
        else -> true
    }

internal suspend fun awaitScrollIdle(
    scrollInProgress: Flow<Boolean>,
    timeoutMillis: Long = 1000L,
): Boolean =
    withTimeoutOrNull(timeoutMillis) {
        // first also checks the current value, so an already idle pager returns true at once.
        scrollInProgress.first { inProgress -> !inProgress }
    } != null

/**
 * Resting means less than one pixel from the page start: a page size of 800 with a fraction of
 * 0.001 gives 0.8 px.
 */
private fun PagerState.isRestingOn(targetPage: Int): Boolean =
    currentPage == targetPage &&
        abs(currentPageOffsetFraction * layoutInfo.pageSize) < 1f

suspend fun PagerState.snapToNearestPage() {
    // Spacing is part of the stride: a fraction of 0.25 with a size of 800 and spacing of 16 gives
    // −204 px.
    val pageStride = layoutInfo.pageSize + layoutInfo.pageSpacing
    val settleDistancePx = -currentPageOffsetFraction * pageStride
    if (abs(settleDistancePx) < 1f) return

    try {
        scroll(MutatePriority.PreventUserInput) {
            var consumed = 0f
            // consumed tracks only what the pager actually scrolled, so each frame requests the
            // remaining difference.
            animate(
                initialValue = 0f,
                targetValue = settleDistancePx,
            ) { value, _ ->
                consumed += scrollBy(value - consumed)
            }
        }
    } catch (e: CancellationException) {
        // 呼び出し元がキャンセルされていれば再送出する。
        coroutineContext.ensureActive()
    }
}

/**
 * 目標ページとページャーの同期状態。目標が現在ページと異なる間は同期中とし、その間に静止した
 * ページはユーザー操作として報告しない。
 */
class VerticalPagerEpisodeSync(initialTarget: Int) {
    var target by mutableStateOf(initialTarget)
        private set
    private var syncing by mutableStateOf(false)

    fun isSyncing(): Boolean = syncing

    fun onTargetChanged(target: Int, currentPage: Int) {
        this.target = target
        // Only ever sets the flag; clearing it is left to onScrollFinished.
        if (target != currentPage) syncing = true
    }

    fun onScrollFinished(target: Int) {
        if (this.target == target) syncing = false
    }

    /** 同期中でなく、目標以外のページに静止したときだけ報告する。 */
    fun shouldReportSettledPage(settledPage: Int): Boolean = !syncing && settledPage != target

    /** レイアウト変更で目標ページの途中に止まった場合、目標ページへ戻す。 */
    suspend fun realignAfterLayoutChange(pagerState: PagerState) {
        if (syncing || pagerState.currentPage != target) return
        // Uses an exact nonzero check rather than isRestingOn's one-pixel tolerance.
        if (pagerState.currentPageOffsetFraction != 0f && target in 0..<pagerState.pageCount) {
            try {
                pagerState.scrollToPage(target)
            } catch (e: CancellationException) {
                coroutineContext.ensureActive()
            }
        }
    }
}
