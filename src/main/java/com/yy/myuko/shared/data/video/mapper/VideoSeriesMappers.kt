/*
 * Builds a VideoSeries from a JSON object, returning null when it has no name or when no seasons
 * survive parsing, so a returned series has at least two seasons including the current video.
 */
package com.yy.myuko.shared.data.video.mapper

import com.yy.myuko.shared.domain.video.model.VideoSeries
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun parseVideoSeries(element: JsonElement?, currentVideoId: String): VideoSeries? {
    val o = element as? JsonObject ?: return null
    val name = o.firstString("name", "seriesName") ?: return null
    val seasons = parseVideoSeasons(o["seasons"], currentVideoId)
    if (seasons.isEmpty()) return null
    // Keeps trimmed non-blank primitive contents without duplicates, dropping JSON null; a missing
    // or non-array field gives an empty list.
    val favoriteIds = (o["favoriteIds"] as? JsonArray)
        ?.mapNotNull {
            (it as? JsonPrimitive)?.content
                ?.takeIf { s -> s != "null" }?.trim()?.takeIf { s -> s.isNotEmpty() }
        }
        .orEmpty()
        .distinct()
    // Without an id, one is derived from the season ids, e.g. seasons a1 and b2 give "v:a1,b2".
    val seriesId = o.firstString("seriesId", "id")
        ?: seasons.joinToString(",", prefix = "v:") { it.videoId }
    return VideoSeries(
        seriesId = seriesId,
        name = name,
        seasons = seasons,
        favoriteIds = favoriteIds,
    )
}
