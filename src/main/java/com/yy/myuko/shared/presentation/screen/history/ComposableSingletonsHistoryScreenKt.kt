/*
 * Provides composable lambdas for the history screen as properties of one object: two preview
 * bodies that draw HistoryScreenContent from a hand-built HistoryState, an adapter that draws an
 * edge indicator, and a skeleton placeholder. Both previews set isLoading to false and pass false
 * plus six empty callbacks, so the content draws but nothing happens on interaction. The three
 * sample entries are dated now, one day back (24*60*60*1000 = 86,400,000 ms) and fifteen days back
 * (1,296,000,000 ms). The last entry has playPositionMs equal to durationMs, while the first stops
 * at 750,000 of 2,700,000 ms, about 28%.
 */
package com.yy.myuko.shared.presentation.screen.history

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.ui.foundation.widgets.EdgeDisplayState
import com.yy.myuko.core.ui.foundation.widgets.LodeEdge
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.presentation.widget.AppEdgeIndicator
import com.yy.myuko.shared.presentation.widget.HorizontalMediaListSkeleton

/**
 * Each property is set once, when the object is first accessed, so every reference reuses the same
 * lambda instance. The two internal properties can be used from elsewhere in the module; the
 * private preview bodies can be used only inside this object.
 */
public object `ComposableSingletons$HistoryScreenKt` {
    // Preview with three sample history entries.
    private val `lambda$-159138853`: @Composable ColumnScope.() -> Unit = {
        val now = currentTimeMillis()
        HistoryScreenContent(
            HistoryState(
                historyItems =
                    listOf(
                        PlayHistory(
                            viewerKey = "u:1",
                            videoId = "1",
                            videoTitle = "小小的我",
                            videoName = "小小的我",
                            coverUrl = "https://picsum.photos/300/170?random=1",
                            currentEpisodes = 24,
                            playerCode = "线路1",
                            episodeNum = 6,
                            episodeName = "更新至24集",
                            playPositionMs = 750_000L,
                            durationMs = 2_700_000L,
                            createdAt = now,
                            updatedAt = now,
                        ),
                        PlayHistory(
                            viewerKey = "u:1",
                            videoId = "2",
                            videoTitle = "落花时节",
                            videoName = "落花时节",
                            coverUrl = "https://picsum.photos/300/170?random=2",
                            isFinished = true,
                            totalEpisodes = 32,
                            playerCode = "线路1",
                            episodeNum = 1,
                            episodeName = "全32集",
                            playPositionMs = 750_000L,
                            durationMs = 2_700_000L,
                            createdAt = now - 24 * 60 * 60 * 1000L,
                            updatedAt = now - 24 * 60 * 60 * 1000L,
                        ),
                        PlayHistory(
                            viewerKey = "u:1",
                            videoId = "4",
                            videoTitle = "行尸走肉 第一季",
                            videoName = "行尸走肉 第一季",
                            coverUrl = "https://picsum.photos/300/170?random=4",
                            isFinished = true,
                            totalEpisodes = 10,
                            playerCode = "线路1",
                            episodeNum = 10,
                            episodeName = "全10集",
                            playPositionMs = 2_700_000L,
                            durationMs = 2_700_000L,
                            createdAt = now - 15 * 24 * 60 * 60 * 1000L,
                            updatedAt = now - 15 * 24 * 60 * 60 * 1000L,
                        ),
                    ),
                isLoading = false,
            ),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Fits a slot that passes an edge, its display state and a Float. The Float is ignored, so the
     * indicator looks the same whatever that value is.
     */
    internal val `lambda$-692284496`: @Composable (LodeEdge, EdgeDisplayState, Float) -> Unit =
        { lodeEdge, displayState, _ ->
            AppEdgeIndicator(lodeEdge, displayState)
        }

    // Preview with an empty history list.
    private val `lambda$1347008450`: @Composable ColumnScope.() -> Unit = {
        HistoryScreenContent(
            HistoryState(
                isLoading = false,
            ),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Draws HorizontalMediaListSkeleton with its default arguments and takes no input.
     */
    internal val `lambda$-852862583`: @Composable () -> Unit = {
        HorizontalMediaListSkeleton()
    }
}
