/*
 * Holds one flag read from a non-null config map. Only a trimmed value of exactly "1" or "0"
 * overrides Default, which is false.
 */
package com.yy.myuko.shared.domain.playback

/**
 * 画质菜单只有一个可选项时是否仍展示菜单。
 * accept "1" 显式开、"0" 显式关；空/未知/缺省 → 取默认(关)。
 */
data class QualityMenuConfig(val showSingle: Boolean) {
    companion object {
        val Default = QualityMenuConfig(showSingle = false)

        fun fromConfigs(configs: Map<String, String>): QualityMenuConfig {
            // The value is not lowercased and words are not matched, so "true" or "yes" fall to
            // else and give false.
            val showSingle = when (configs["player.quality.show_single"]?.trim()) {
                "1" -> true
                "0" -> false
                else -> Default.showSingle
            }
            return QualityMenuConfig(showSingle = showSingle)
        }
    }
}
