/*
 * Describes one playable source and builds it from a JSON object string. Only "url" is required;
 * getString throws JSONException if it is absent. Every other key is optional and falls back to an
 * empty list, null, an empty map or 0.
 */
package com.garlenex.player.spec

import org.json.JSONException
import org.json.JSONObject

data class GarlenexMediaSpec(
    val url: String,
    val backupHosts: List<String> = emptyList(),
    val subtitleUrl: String?      = null,
    val drmToken: String?         = null,
    val title: String?            = null,
    val headers: Map<String, String> = emptyMap(),
    val width: Int  = 0,
    val height: Int = 0,
    val vCodec: String? = null,
    val aCodec: String? = null
) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(jsonStr: String): GarlenexMediaSpec {
            val o            = JSONObject(jsonStr)
            val url          = o.getString("url")
            val backupHosts  = ArrayList<String>()
            // When "backup_hosts" is missing or not an array, optJSONArray yields null and the
            // list stays empty. Element order is kept.
            val backupArray  = o.optJSONArray("backup_hosts")
            if (backupArray != null) {
                for (i in 0 until backupArray.length()) {
                    backupHosts.add(backupArray.getString(i))
                }
            }
            return GarlenexMediaSpec(
                url         = url,
                backupHosts = backupHosts,
                subtitleUrl = o.optString("subtitle_url").takeIf { it.isNotEmpty() },
                drmToken    = o.optString("drm_token").takeIf { it.isNotEmpty() },
                title       = o.optString("title").takeIf { it.isNotEmpty() },
                headers     = o.optJSONObject("headers")?.let { h ->
                    h.keys().asSequence().associateWith { k -> h.getString(k) }
                } ?: emptyMap(),
                width  = o.optInt("width", 0),
                height = o.optInt("height", 0),
                vCodec = o.optString("v_codec").takeIf { it.isNotEmpty() },
                aCodec = o.optString("a_codec").takeIf { it.isNotEmpty() }
            )
        }
    }
}
