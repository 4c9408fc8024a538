/*
 * Converts between the user's danmaku settings and the danmaku engine's config, in both
 * directions. Settings go into the engine through toEngineConfig, which lays font size, opacity,
 * speed, display area and overlap onto a previous engine config. Engine changes come back as
 * SetRenderConfig mutations, either complete or as a diff against a previous config. The send
 * colour is parsed on its own from the hex string in the settings.
 */
package com.yy.myuko.shared.presentation.screen.episode.mapper

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.feature.danmaku.config.DanmakuConfig as EngineDanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig

/** 引擎默认配置：由用户级默认设置折算而来。 */
@get:JvmName("defaultEngineDanmakuConfigValue")
val defaultEngineDanmakuConfig: EngineDanmakuConfig = DanmakuConfig().toEngineConfig()

/**
 * Function form of the property, returning the same instance that was built once from default
 * settings over a default engine config.
 */
fun getDefaultEngineDanmakuConfig(): EngineDanmakuConfig = defaultEngineDanmakuConfig

/**
 * 用户级设置折算到引擎配置；[previous] 中与设置无关的字段（倍速、描边等）保留。
 */
fun DanmakuConfig.toEngineConfig(previous: EngineDanmakuConfig = EngineDanmakuConfig()): EngineDanmakuConfig =
    previous.copy(
        style = previous.style.copy(fontSize = fontSizeSp.sp, alpha = opacity),
        speed = speedDpPerSecond,
        displayArea = displayArea,
        preventOverlap = preventOverlap,
    )

/** 发送颜色：`#RRGGBB` / `#AARRGGBB`，无法解析时为白色。 */
fun DanmakuConfig.toSendColor(): Color {
    // Surrounding whitespace and one leading '#' are dropped, so " #FF0000 " and "FF0000" parse
    // the same way.
    val hex = sendColorHex.trim().removePrefix("#")
    val argb = when (hex.length) {
        // Six digits get full alpha OR-ed in, so FF0000 becomes 0xFFFF0000 (opaque red); any other
        // length or any non-hex digit falls through to white.
        6 -> hex.toLongOrNull(16)?.let { it or 0xFF000000L }
        8 -> hex.toLongOrNull(16)
        else -> null
    } ?: return Color.White
    // toInt keeps the low 32 bits, so 0xFFFF0000L becomes the negative Int that the ARGB
    // constructor takes.
    return Color(argb.toInt())
}

/** 引擎配置中需持久化的渲染字段。 */
fun EngineDanmakuConfig.toRenderConfigMutation(): DanmakuConfigMutation.SetRenderConfig =
    DanmakuConfigMutation.SetRenderConfig(
        opacity = style.alpha,
        fontSizeSp = style.fontSize.value,
        displayArea = displayArea,
        speedDpPerSecond = speed,
        preventOverlap = preventOverlap,
    )

/** 只带与 [previous] 不同的渲染字段；无差异时为 null。 */
fun toRenderConfigMutation(
    config: EngineDanmakuConfig,
    previous: EngineDanmakuConfig,
): DanmakuConfigMutation.SetRenderConfig? {
    // A field is filled only when it differs from previous; font size is compared as the TextUnit
    // but sent as its float value.
    val mutation = DanmakuConfigMutation.SetRenderConfig(
        opacity = config.style.alpha.takeIf { it != previous.style.alpha },
        fontSizeSp = config.style.fontSize.value.takeIf { config.style.fontSize != previous.style.fontSize },
        displayArea = config.displayArea.takeIf { it != previous.displayArea },
        speedDpPerSecond = config.speed.takeIf { it != previous.speed },
        preventOverlap = config.preventOverlap.takeIf { it != previous.preventOverlap },
    )
    // A mutation equal to the no-argument SetRenderConfig counts as no change and yields null.
    return mutation.takeIf { it != DanmakuConfigMutation.SetRenderConfig() }
}
