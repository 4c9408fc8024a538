/*
 * Parses a JSON array of season entries into VideoSeason objects, reading each field through
 * helpers that try several keys in order and accept loosely typed values. Entries without an id or
 * a label are dropped, and a repeated videoId keeps only its first entry. The result is empty
 * unless at least two seasons remain and one of them is the current video.
 */
package com.yy.myuko.shared.data.video.mapper

import com.yy.myuko.shared.domain.video.model.VideoSeason
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Returns the first key whose value is a primitive with non-blank trimmed content other than the
 * text "null"; e.g. {"videoId":" ","id":"a1"} read with videoId, id gives "a1".
 */
fun JsonObject.firstString(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key ->
        val p = this[key] as? JsonPrimitive ?: return@firstNotNullOfOrNull null
        if (p is JsonNull) return@firstNotNullOfOrNull null
        p.content.trim().takeIf { it.isNotEmpty() && it != "null" }
    }

/**
 * Accepts an integer, a whole-number double such as 3.0, or a numeric string such as " 4 "; a
 * value like 2.5 fails all three and the next key is tried.
 */
fun JsonObject.firstInt(vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { key ->
        val p = this[key] as? JsonPrimitive ?: return@firstNotNullOfOrNull null
        if (p is JsonNull) return@firstNotNullOfOrNull null
        p.intOrNull
            ?: p.doubleOrNull?.takeIf { it % 1.0 == 0.0 }?.toInt()
            ?: p.content.trim().toIntOrNull()
    }

/**
 * Accepts true or false, or the text 1 or 0; any other value moves on to the next key.
 */
fun JsonObject.firstFlag(vararg keys: String): Boolean? =
    keys.firstNotNullOfOrNull { key ->
        val p = this[key] as? JsonPrimitive ?: return@firstNotNullOfOrNull null
        if (p is JsonNull) return@firstNotNullOfOrNull null
        p.booleanOrNull
            ?: when (p.content.trim()) {
                "1" -> true
                "0" -> false
                else -> null
            }
    }

internal fun parseVideoSeasons(element: JsonElement?, currentVideoId: String): List<VideoSeason> {
    val arr = element as? JsonArray ?: return emptyList()
    val seen = HashSet<String>()
    val list = ArrayList<VideoSeason>()
    for (el in arr) {
        val o = el as? JsonObject ?: continue
        val videoId = o.firstString("videoId", "id") ?: continue
        // Skips a duplicate before any other field is read, so the first entry for an id wins.
        if (!seen.add(videoId)) continue
        val seasonNo = o.firstInt("seasonNo", "season")
        // Without a label key, a label is built from the season number; with neither, the entry is
        // dropped.
        val label = o.firstString("label", "name", "seasonName")
            ?: seasonNo?.let { "第${it}季" }
            ?: continue
        val finishedFlag = o.firstFlag("isFinished")
        // A missing or unreadable flag counts as not finished.
        val isFinished = finishedFlag ?: false
        list.add(
            VideoSeason(
                videoId = videoId,
                label = label,
                seasonNo = seasonNo,
                title = o.firstString("title").orEmpty(),
                posterUrl = o.firstString("posterUrl", "poster").orEmpty(),
                totalEpisodes = o.firstInt("totalEpisodes") ?: 0,
                currentEpisodes = o.firstInt("currentEpisodes") ?: 0,
                isFinished = isFinished,
                // Only an explicit "not finished" implies updating when the flag is absent.
                isUpdating = o.firstFlag("isUpdating") ?: (finishedFlag == false),
            )
        )
    }
    // E.g. seasons a and b with current video c, or a lone season, give an empty list.
    if (list.size < 2 || list.none { it.videoId == currentVideoId }) return emptyList()
    return list
}
