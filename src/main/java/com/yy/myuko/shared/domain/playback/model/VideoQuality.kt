package com.yy.myuko.shared.domain.playback.model

import java.util.Locale

/** 清晰度：code 为档位码，label 为展示名（默认同 code），rank 由 code 解析（≤0 为仅展示档）。 */
data class VideoQuality(
    val code: String,
    val label: String = code,
    val isVipOnly: Boolean = false,
    val requiredLevelId: String? = null,
) {
    val rank: Int get() = parseQualityRank(code)

    val display: String get() = formatQualityDisplay(code, label)

    /** 码值忽略大小写比较。 */
    infix fun sameCodeAs(other: VideoQuality): Boolean = code.equals(other.code, ignoreCase = true)

    companion object {
        private val LEGACY_LABELS = mapOf(
            "流畅" to "360P", "高清" to "480P", "准高清" to "720P", "超清" to "1080P", "2K" to "1440P", "4K" to "2160P",
        )

        /** 旧版按展示名存的偏好映射回档位码；不是旧标签则 null。 */
        fun legacyLabelToCode(label: String): VideoQuality? =
            LEGACY_LABELS[label.trim().uppercase()]?.let { VideoQuality(it, label.trim()) }
    }
}

/** 화질 표시 문자열. label 이 비면 code 폴백. */
fun formatQualityDisplay(code: String, label: String): String =
    label.ifBlank { code }

/**
 * vcode 를 소문자·안전 문자열로 바꾼 화질 태그. rank 와 같은 표기("${rank}p", "$rank"),
 * 2k/4k/8k 또는 빈 값이면 `${rank}p`.
 */
private fun p2pQualityTag(code: String, rank: Int): String {
    val lower = code.lowercase(Locale.ROOT)
    val safe = p2pSafeVcode(lower)
    // A tag equal to the rank, 2k/4k/8k, or an empty code all become "${rank}p". For example, code
    // "1080" with rank 1080 gives "1080p".
    if (safe == "${rank}p" || safe == "$rank" || safe == "2k" || safe == "4k" || safe == "8k" ||
        safe.isEmpty()
    ) return "${rank}p"
    return safe
}

/** P2P roomId. vcode 가 비었거나 표시 전용(rank≤0) 화질이면 null. */
fun p2pRoomIdOf(vcode: String?, quality: VideoQuality): String? {
    if (vcode.isNullOrBlank()) return null
    // rank ≤ 0 means display-only, so such a quality gets no room.
    val rank = quality.rank.takeIf { it > 0 } ?: return null
    return p2pSafeVcode(vcode) + "_" + p2pQualityTag(quality.code, rank)
}

/** roomId 에 안전한 문자만 남기고 비안전 글자는 -hex- 로 치환. */
private fun p2pSafeVcode(vcode: String): String {
    val sb = StringBuilder(vcode.length)
    for (ch in vcode) {
        val code = ch.code
        if (code in 'a'.code..'z'.code || code in 'A'.code..'Z'.code ||
            code in '0'.code..'9'.code || ch == '_'
        ) {
            sb.append(ch)
        } else {
            // Non-ASCII letters and '-' are escaped too. "." becomes "-2e-" and "-" becomes
            // "-2d-", so every '-' in the output comes from an escape.
            sb.append('-').append(code.toString(16)).append('-')
        }
    }
    return sb.toString()
}
