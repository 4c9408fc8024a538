/*
 * Maps a quality code or label to a resolution rank, for example "1080P60" gives 1080, "4K HDR"
 * gives 2160 and "HD" gives 0. An "xxxP" number wins even over a K tag, so "2K 1440P" gives 1440.
 */
package com.yy.myuko.shared.domain.playback.model

/**
 * 清晰度档位解析：
 *  - 优先取 "xxxP" 形式的分辨率数字；
 *  - 否则超高清标签 8K/4K/2K 映成档位；
 *  - 否则取其中最大的 3~4 位数字，都没有则为 0。
 */
fun parseQualityRank(code: String): Int {
    val upper = code.uppercase()
    val pm = Regex("""(\d{3,4})\s*P""").find(upper)
    pm?.groupValues?.get(1)?.toIntOrNull()?.let { return it }
    return when {
        upper.contains("8K") -> 4320
        upper.contains("4K") -> 2160
        upper.contains("2K") -> 1440
        else -> Regex("""\d{3,4}""").findAll(upper).mapNotNull { it.value.toIntOrNull() }
            .maxOrNull() ?: 0
    }
}

/** 是否 2160P(4K) 及以上。 */
fun isUhdQuality(code: String, label: String): Boolean =
    maxOf(parseQualityRank(code), parseQualityRank(label)) >= 2160
