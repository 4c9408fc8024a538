package com.yy.myuko.feature.danmaku.config

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** How danmaku text looks: size, weight, opacity and its outline. */
@Immutable
data class DanmakuStyle(
    val fontSize: TextUnit = 18.sp,
    val fontWeight: FontWeight = FontWeight.Normal,
    val alpha: Float = 1f,
    val strokeWidth: Float = 1.5f,
    val strokeColor: Color = Color.Black,
)

/**
 * What the danmaku engine shows and how: the style, scroll speed in dp per second (times the
 * playback speed), the share of the height scrolling lines may use, overlap, and which kinds show.
 */
@Immutable
data class DanmakuConfig(
    val style: DanmakuStyle = DanmakuStyle(),
    val speed: Float = 88f,
    val playbackSpeed: Float = 1f,
    val displayArea: Float = 1f,
    val preventOverlap: Boolean = true,
    val enableTop: Boolean = true,
    val enableBottom: Boolean = true,
    val enableFloating: Boolean = true,
    val showColorfulDanmaku: Boolean = true,
    val safeSeparation: Dp = 8.dp,
    /** 是否渲染 emote。 */
    val render: Boolean = true,
)
