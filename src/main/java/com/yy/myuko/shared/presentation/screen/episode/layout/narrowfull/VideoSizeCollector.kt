/*
 * Turns each emitted list of layout inputs into a target height for the vertical video frame and
 * logs that height alongside the panel state. emit reads four positional values and derives the
 * reserved strip below the available area. It then calls verticalVideoFrameTargetPx. Nothing is
 * stored; the result only reaches the log.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.runtime.MutableIntState
import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 收集布局输入的变化，计算竖屏视频目标高度并输出调试日志。
 */
internal class VideoSizeCollector(
    private val screenHeightPx: Float,
    private val availableHeightPx: Float,
    private val frameProbe: VerticalVideoFrameProbe,
    private val controlPanelHeightPx: MutableIntState,
    private val currentEpisodeNum: Int,
    private val episodePanelState: DraggablePanelState,
    private val commentPanelState: DraggablePanelState,
) : FlowCollector<List<Any?>> {

    override suspend fun emit(value: List<Any?>) {
        // The list must hold at least four items in the order Float, Boolean, Boolean, Boolean, or
        // these casts and index reads throw.
        val activeCoverage = value[0] as Float
        val detailPanelOpen = value[1] as Boolean
        val isClosing = value[2] as Boolean
        val controlsHidden = value[3] as Boolean
        // collapsedReservePx is the height outside the available area; for example, a 2400 screen
        // with 2200 available gives 200. maxHeightOr is given the screen height as its fallback.
        val videoHeight = verticalVideoFrameTargetPx(
            fullHeightPx = screenHeightPx,
            collapsedReservePx = screenHeightPx - availableHeightPx,
            progress = activeCoverage,
            barPx = controlPanelHeightPx.intValue,
            barVisible = !controlsHidden,
            maxHeightPx = frameProbe.maxHeightOr(screenHeightPx.toInt())
        )
        // detailPanelOpen and isClosing are used only in this message and do not affect the
        // computed height.
        VerticalLayoutLogger.d {
            "layout_video_size detailPanelOpen=$detailPanelOpen controlsHidden=$controlsHidden ep=$currentEpisodeNum " +
                "isClosing=$isClosing activeCoverage=$activeCoverage " +
                "episodeCoverage=${episodePanelState.screenCoverage} commentCoverage=${commentPanelState.screenCoverage} " +
                "controlPanel=${controlPanelHeightPx.intValue} " +
                "targetHeight=$videoHeight screenHeight=$screenHeightPx " +
                "availableHeight=$availableHeightPx"
        }
    }
}
