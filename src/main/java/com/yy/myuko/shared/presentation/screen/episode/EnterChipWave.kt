package com.yy.myuko.shared.presentation.screen.episode

import androidx.compose.ui.graphics.Color
import com.yy.myuko.shared.presentation.screen.episode.player.panel.AudioWaveRowGeometry

/**
 * 选中集数块左下角的播放波形：离块左边与底边各 [inset] px，再向右移 [offsetX] px，
 * 画在 [box] px 见方的框里。
 */
class EnterChipWave(
    val inset: Int,
    val box: Int,
    val geometry: AudioWaveRowGeometry,
    val color: Color,
    val offsetX: Int = 0,
)
