/*
 * Turns a debug setting into a failure mode after trimming and lowercasing. For example, " HANG= 5
 * " gives Hang(5). Null, "hang=0", "hang=-2" and "hang=x" all give null.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * 软重开失败的调试模拟。
 *
 * 模式：
 * - `error`：报错。
 * - `hang=N`：卡 N 秒，N 须为正整数。
 *
 * 其余输入解析为 null。
 */
internal object SoftReopenFailDebug {
    sealed interface Mode {
        data object Error : Mode
        data class Hang(val seconds: Int) : Mode
    }

    fun parse(value: String?): Mode? = when (val v = value?.trim()?.lowercase().orEmpty()) {
        "error" -> Mode.Error
        else -> {
            if (v.startsWith("hang=")) v.removePrefix("hang=").trim().toIntOrNull()
                ?.takeIf { it > 0 }?.let { Mode.Hang(it) }
            else null
        }
    }
}
