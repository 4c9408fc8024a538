/*
 * Fetches a video's decoded key chain with one GET to an auth URL that has the video id appended.
 * It then parses the JSON reply into algorithm ids and Base64-decoded keys. fetchKeys builds the
 * URL and calls the injected httpGet, whose default throws IOException when the response is null.
 * parse is public and can be used on its own.
 */
package com.garlenex.player.media

import android.util.Base64
import com.garlenex.player.net.GarlenexApi
import java.io.IOException
import org.json.JSONObject

/**
 * 生产取钥：GET {authUrl}?videoId={id}，把返回的 JSON（{"algorithmIds":[…],
 * "keys":["base64…"],…}）解算法 id 与 base64 解 key。网络经可注入的
 * [httpGet]（默认 GarlenexApi.getText）。
 */
class HttpImageVodKeyProvider(
    private val httpGet: (String) -> String = { url ->
        GarlenexApi.getText(url) ?: throw IOException("取密钥失败: $url")
    },
) : ImageVodKeyProvider {

    override fun fetchKeys(authUrl: String, videoId: String): ImageVodChainKeys {
        // A blank authUrl skips the network and returns an empty chain.
        if (authUrl.isBlank()) return ImageVodChainKeys(emptyList(), emptyList())
        val sep = if ('?' in authUrl) '&' else '?'
        return parse(httpGet("$authUrl${sep}videoId=$videoId"))
    }

    fun parse(json: String): ImageVodChainKeys {
        val o = JSONObject(json)
        // A missing array gives an empty list instead of an error.
        val ids = o.optJSONArray("algorithmIds")?.let { a -> List(a.length()) { a.getInt(it) } }.orEmpty()
        val ks = o.optJSONArray("keys")?.let { a ->
            List(a.length()) { Base64.decode(a.getString(it), Base64.NO_WRAP) }
        }.orEmpty()
        return ImageVodChainKeys(ids, ks)
    }
}
