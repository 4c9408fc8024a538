/*
 * Turns one JSON value from a layout template into a typed action, or null when it is malformed.
 * parse wraps a bare string into an object keyed "to", dispatches on that value, and checks each
 * kind's fields with the companion's regexes and the parseStr, parseId and parseHttps helpers. A
 * missing or invalid field rejects the whole action, while an unrecognised "to" yields Unknown.
 * The companion holds only immutable patterns, so parse keeps no state between calls.
 */
package com.yy.myuko.feature.dynamiclayout.action

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 模板动作——协议白名单 intent（安全边界的核心）：
 * 只有白名单内的路由/跳外链 https/弹 Toast/回传 track。
 *
 * 线上协议：string=短码 / object={to, ...}。
 * 字符串短码即常用动作的简写（"search"/"mine" 等）；完整值见 [parse]。
 */
sealed interface TemplateAction {
    /** 模板页路由 id。 */
    data class TemplatePage(val id: String) : TemplateAction

    /**
     * Built only by the "app" case; args keeps every params entry, with numbers and booleans as
     * their text (e.g. {"n":3} gives n="3") and nested objects, arrays and JSON null mapped to an
     * empty string.
     */
    data class AppPage(val page: String, val args: Map<String, String>) : TemplateAction

    /** 跳搜索页（预填 keyword）。短码 "search" 对应无关键词。 */
    data class Search(val keyword: String?) : TemplateAction
    data object Calendar : TemplateAction
    data object VipCenter : TemplateAction
    data class HomeTab(val tab: String) : TemplateAction
    data object Mine : TemplateAction

    data object Welfare : TemplateAction

    data object Settings : TemplateAction

    /** 固定 op 动作（op 名 + params） */
    data class CallOp(val op: String, val params: JsonObject) : TemplateAction

    data class Play(val videoId: String, val episode: Int) : TemplateAction

    data class VideoDetail(val videoId: String) : TemplateAction

    data class InAppWeb(val url: String) : TemplateAction

    data class ExternalBrowser(val url: String) : TemplateAction

    data class Toast(val text: String) : TemplateAction

    data class Track(val event: String) : TemplateAction

    companion object {
        /**
         * Bounds count the first character: ID_PATTERN allows 1 to 64 chars and may start with a
         * digit or hyphen, NAME_PATTERN allows 1 to 64 and TRACK_EVENT_PATTERN 1 to 60, both
         * starting with a letter.
         */
        private val ID_PATTERN = Regex("^[A-Za-z0-9_-]{1,64}$")
        private val NAME_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9_.]{0,63}$")
        private val TRACK_EVENT_PATTERN = Regex("^[a-zA-Z][a-zA-Z0-9_.]{0,59}$")

        fun parse(element: JsonElement): TemplateAction? {
            val obj: JsonObject =
                when (element) {
                    is JsonObject -> element
                    is JsonPrimitive ->
                        if (element.isString) {
                            // "mine" then parses exactly like {"to":"mine"}; since no other key
                            // exists, short codes needing a field, such as "template" or "play",
                            // return null.
                            JsonObject(mapOf("to" to element)) // 短码
                        } else {
                            return null
                        }
                    else -> return null
                }
            // "to" must be a non-blank JSON string; it is trimmed, so " vip " matches "vip", but
            // matching stays case-sensitive.
            val to =
                (obj["to"] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() } ?: return null
            return when (to) {
                "template" -> TemplatePage(parseId(obj, "id") ?: return null)
                // {"to": "app", "page": key, "params": {...}}: the page key is routed by the host.
                "app" -> AppPage(
                    parseId(obj, "page") ?: return null,
                    (obj["params"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull.orEmpty() }.orEmpty(),
                )
                "search" -> Search(parseStr(obj, "keyword")?.take(64)) // 长度上限
                "calendar" -> Calendar
                "vip" -> VipCenter
                "home" -> HomeTab(parseId(obj, "tab") ?: return null)
                "mine" -> Mine

                "welfare" -> Welfare

                "settings" -> Settings

                "play" -> {
                    val videoId = parseId(obj, "videoId") ?: return null
                    val episodeElement = obj["episode"] as? JsonPrimitive ?: return null
                    // episode must end up a positive Int: 3000000000 fails both conversions and 0
                    // or -2 is rejected by the check below.
                    val episode =
                        episodeElement.intOrNull ?: episodeElement.longOrNull?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()
                            ?: return null
                    if (episode < 1) return null
                    Play(videoId, episode)
                }

                "video" -> VideoDetail(parseId(obj, "videoId") ?: return null)
                "call" -> {
                    // e.g. "share.open" passes while "1share" or "share-open" returns null.
                    val op = parseStr(obj, "op") ?: return null
                    if (!NAME_PATTERN.matches(op)) return null
                    val paramsElement = obj["params"]
                    val params =
                        when (paramsElement) {
                            null -> JsonObject(emptyMap())
                            is JsonObject -> {
                                // Length is measured on the serialized JSON text, so oversized
                                // params discard the whole action; absent params become an empty
                                // object, and any non-object params return null.
                                if (paramsElement.toString().length > 2048) return null
                                paramsElement
                            }
                            else -> return null
                        }
                    CallOp(op, params)
                }
                "web" -> InAppWeb(parseHttps(obj, "url") ?: return null)
                "browser" -> ExternalBrowser(parseHttps(obj, "url") ?: return null)
                "toast" -> {
                    // Trimming comes before the empty check, so "   " yields null; long text is
                    // cut to 64 chars rather than rejected.
                    val text = parseStr(obj, "text")?.trim() ?: return null
                    if (text.isEmpty()) return null
                    Toast(text.take(64))
                }
                "track" -> {
                    // Unlike the search keyword or toast text, an overlong event is rejected
                    // rather than truncated.
                    val event = parseStr(obj, "event")?.takeIf { TRACK_EVENT_PATTERN.matches(it) } ?: return null
                    Track(event)
                }
                else -> Unknown(to.take(64))
            }
        }

        /** string 字段：只取字符串类型的值。 */
        private fun parseStr(
            obj: JsonObject,
            key: String,
        ): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /**
         * Returns the string value only when it matches ID_PATTERN; a non-string, empty or
         * overlong value gives null.
         */
        private fun parseId(
            obj: JsonObject,
            key: String,
        ): String? = parseStr(obj, key)?.takeIf { ID_PATTERN.matches(it) }

        /** 只接 https；禁 http/JS/data/scheme/用户信息；长度 ≤ 2048。 */
        private fun parseHttps(
            obj: JsonObject,
            key: String,
        ): String? {
            // Trimmed before checking, so the returned URL never carries surrounding whitespace.
            val raw = parseStr(obj, key)?.trim() ?: return null
            return raw.takeIf(::isSafeHttps)
        }

        private fun isSafeHttps(s: String): Boolean {
            if (s.length > 2048) return false
            if (!s.startsWith("https://")) return false
            if (s.any { it.isWhitespace() || it.code < 0x20 || it.code == 0x7F }) return false
            val afterScheme = s.substring("https://".length)
            val hostEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
            val host = afterScheme.substring(0, if (hostEnd < 0) afterScheme.length else hostEnd)
            if (host.isEmpty() || host.contains('@')) return false
            return true
        }
    }

    /** 未识别的 to（截断至 64 字符）。 */
    data class Unknown(val to: String) : TemplateAction
}
