/*
 * Moves one ad at a time across the danmaku area. Each onFrame shifts x left by the clamped
 * frame-clock step, drops the ad once its right edge passes 0, then asks the playout for a new ad
 * and starts it at the right edge. onMeasured must be called after an ad appears: until a width is
 * recorded the offscreen check never fires. Height reservations go out through onReserve, and
 * leave resets them to 0.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.ad

import com.yy.myuko.core.platform.logger

import kotlin.math.roundToInt

/**
 * 广告弹幕的跑马灯状态机——一次只走一条。
 * 画面侧只做三件事：每帧喂 [onFrame]、量出尺寸喂 [onMeasured]、读 [current]。
 *
 * 横向：按帧钟的增量走，单帧增量夹到 ≤100ms。
 * 纵向：基准行 [baseTopPx]（不小于 0）之上叠偏移。
 */
class AdDanmakuRunner(
    private val playout: DanmakuAdPlayout,
    private val baseTopPx: () -> Int,
    private val onReserve: (Int) -> Unit,
) {

    /** 当前在走流的广告；null = 空闲。 */
    var current: AdDanmaku? = null
        private set

    /** 走流左边的画面水平坐标（px，从右缘减到负）。 */
    var x: Float = 0f
        private set

    /** 走流所在行的屏幕纵坐标（px）。 */
    var y: Int = 0
        private set

    private var widthPx: Int = 0
    private var heightPx: Int = 0
    /**
     * Stays null until the first frame, so that frame cannot move x.
     */
    private var lastFrameMs: Long? = null

    /**
     * 一帧。true = 此刻有广告要显示。
     *
     * [nowMs] 帧钟（横向按其增量走）、[posMs] 播放头、[playing] 是否在播；[viewWidth]
     * 弹幕区宽（新广告的出发点）；[yOffset] 叠在基准行之上的纵向偏移。
     */
    fun onFrame(nowMs: Long, posMs: Long, playing: Boolean, viewWidth: Int, yOffset: Int): Boolean {
        val prev = lastFrameMs
        lastFrameMs = nowMs

        val cur = current
        // Paused frames still update lastFrameMs, so resuming does not jump by the whole pause.
        if (cur != null && playing && prev != null) {
            // 单帧增量夹顶 ≤100ms
            val dtMs = (nowMs - prev).coerceIn(0L, 100L)
            x -= dtMs * speedPxPerMs(viewWidth)
        }

        val active = current
        // widthPx is 0 until measured, so a fresh ad at x = viewWidth is not dropped before its
        // first measure.
        if (active != null && widthPx > 0 && x + widthPx < 0f) {
            leave("offscreen")
        }

        // Passes true while an ad is running or playback is paused; current is read after leave,
        // so a new ad can start in the frame the old one left.
        val next = playout.tick(posMs, nowMs, playing, current != null || !playing)
        if (next != null && current == null) {
            current = next
            x = viewWidth.toFloat()
            // For example, base -5 and yOffset 20 give y = 20.
            y = baseTopPx().coerceAtLeast(0) + yOffset
            widthPx = 0
            heightPx = 0
            log.i {
                "dm_ad: show id=${next.adId} style=${next.style.wire} pos=$posMs " +
                        "vw=$viewWidth y=$y playing=${if (playing) 1 else 0}"
            }
        }
        return current != null
    }

    /** 量出的尺寸；高度有变且大于 0 时报备所占的高度。 */
    fun onMeasured(widthPx: Int, heightPx: Int, gap: Int) {
        if (current == null) return
        this.widthPx = widthPx
        // Only a change is reported; a height of 0 is stored but not reserved.
        if (heightPx != this.heightPx) {
            this.heightPx = heightPx
            if (heightPx > 0) onReserve(y + heightPx + gap)
        }
    }

    /** 画面离开时归零，并撤掉报备的高度。 */
    fun dispose() {
        if (current != null) leave("dispose")
    }

    private fun leave(reason: String) {
        log.i { "dm_ad: leave id=${current?.adId} reason=$reason x=${x.roundToInt()} w=$widthPx" }
        current = null
        widthPx = 0
        heightPx = 0
        onReserve(0)
    }

    /**
     * For example, with viewWidth 1080, a convoy 720 px wide moves (1080+720)/9000 = 0.2 px/ms and
     * other styles move 1080/6000 = 0.18 px/ms; an unmeasured convoy uses width 0.
     */
    private fun speedPxPerMs(viewWidth: Int): Float =
        // 车队款：9 秒走完画面宽加自身宽；其余款：6 秒走过一个画面宽
        if (current?.style == AdDanmakuStyle.CONVOY) {
            (viewWidth + widthPx) / 9000f
        } else {
            viewWidth * (1f / 6000f)
        }

    companion object {
        private val log = logger("DanmakuAd")

        internal fun logLayerOn(ads: Int, danmaku: Boolean) {
            log.i { "dm_ad: layer on ads=$ads danmaku=${if (danmaku) 1 else 0}" }
        }
    }
}
