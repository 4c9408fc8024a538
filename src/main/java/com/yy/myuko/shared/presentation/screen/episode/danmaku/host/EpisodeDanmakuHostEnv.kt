package com.yy.myuko.shared.presentation.screen.episode.danmaku.host

import android.content.res.Resources
import android.util.TypedValue
import com.yy.myuko.feature.danmaku.config.DanmakuConfig

/** 集详情页弹幕宿主的环境量。 */
object EpisodeDanmakuHostEnv {
    /** [DanmakuConfig] 弹幕字号（sp）按当前屏幕折算成的像素。 */
    fun fontPx(config: DanmakuConfig): Float =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            config.style.fontSize.value,
            Resources.getSystem().displayMetrics,
        )
}
