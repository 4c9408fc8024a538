/*
 * Holds one catalog-cover flag. fromConfigs reads a single key through parseEnabled. A missing key
 * means on, but any present value other than "1" or "true" means off, which is stricter than
 * PlaybackFallbackSwitches.parseEnabled.
 */
package com.yy.myuko.shared.domain.playback

/**
 * qualities 预取时是否使用目录封面(catalogCover)。
 * null → 开；其余仅 "1"·"true"(大小写无关) 开，空/未知关。
 */
data class QualitiesPrefetchCoverConfig(
    val catalogCover: Boolean,
) {
    companion object {
        val Default = QualitiesPrefetchCoverConfig(catalogCover = true)

        fun fromConfigs(configs: Map<String, String>?): QualitiesPrefetchCoverConfig =
            QualitiesPrefetchCoverConfig(parseEnabled(configs?.get("player.qualities_prefetch.catalog_cover")))

        /** null → true；否则仅 "1"/"true"(大小写无关) → true，其余 → false。 */
        fun parseEnabled(value: String?): Boolean {
            // Examples: "" gives false, " TRUE " gives true and "yes" gives false.
            val v = value?.trim()?.lowercase() ?: return true
            return v == "1" || v == "true"
        }
    }
}
