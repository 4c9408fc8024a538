package com.yy.myuko.feature.danmaku.dfm

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableIntStateOf
import com.yy.myuko.feature.danmaku.config.DanmakuConfig
import master.flame.danmaku.danmaku.model.BaseDanmaku

/**
 * The DFM danmaku host: scrolling and fixed danmaku are drawn by [view] on its own clock, the
 * positioned ones by Compose from [positionedLayer] over it. Each emitted [DanmakuConfig] is mapped
 * to [DfmSettings] and applied to the view's [master.flame.danmaku.danmaku.model.android.DanmakuContext].
 */
@Stable
class DfmDanmakuHost(
    private val view: MyukoDanmakuTextureView,
) {
    /** Positioned danmaku, drawn over the DFM view. */
    val positionedLayer = DfmPositionedLayer()

    /** Bumped on each frame the positioned overlay changed, for the composables that draw it. */
    val overlayFrame = mutableIntStateOf(0)

    @Volatile
    private var config: DanmakuConfig? = null

    /** The DFM clock in ms; null until the view is prepared. */
    fun currentDfmMillis(): Long? = if (view.isPrepared) view.currentTime else null

    /**
     * Applies [config] to the view's danmaku context; an unchanged config is skipped. A config
     * emitted before the view has its context is not kept as applied.
     */
    fun onConfigEmitted(config: DanmakuConfig) {
        if (config == this.config) return
        val context = view.config ?: return
        this.config = config
        val resources = view.resources
        val settings = dfmSettings(
            config,
            resources.displayMetrics.density,
            resources.configuration.fontScale,
            view.width,
            view.height,
            null,
            0f,
        )
        val scrollLines = settings.maxScrollLines
        context.setDanmakuTransparency(settings.transparency)
            .setScaleTextSize(settings.scaleTextSize)
            .setScrollSpeedFactor(settings.scrollSpeedFactor)
            .setDanmakuMargin(settings.lineMarginPx)
            .setMaximumVisibleSizeInScreen(settings.maxOnScreen)
            .setMaximumLines(
                if (scrollLines == null) null
                else mapOf(BaseDanmaku.TYPE_SCROLL_RL to scrollLines, BaseDanmaku.TYPE_SCROLL_LR to scrollLines),
            )
            .preventOverlapping(
                mapOf(
                    BaseDanmaku.TYPE_SCROLL_RL to settings.preventOverlap,
                    BaseDanmaku.TYPE_SCROLL_LR to settings.preventOverlap,
                    BaseDanmaku.TYPE_FIX_TOP to settings.preventOverlap,
                    BaseDanmaku.TYPE_FIX_BOTTOM to settings.preventOverlap,
                ),
            )
    }
}
