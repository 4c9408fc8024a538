package com.yy.myuko.shared.data.popup

import com.yy.myuko.core.io.DigestAlgorithm
import com.yy.myuko.core.io.digest
import kotlinx.io.bytestring.ByteString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** UTF-8 size of the three sections. */
fun WebPopupBodyDto.byteSize(): Long = (html.encodeToByteArray().size + css.encodeToByteArray().size + js.encodeToByteArray().size).toLong()

/** SHA-256 over the NUL-joined sections, see [webPopupContentHash]. */
fun WebPopupBodyDto.computedHash(): String = webPopupContentHash(html, css, js)

/** Lowercase hex SHA-256 of html, css and js joined by NUL characters. */
fun webPopupContentHash(
    html: String,
    css: String,
    js: String,
): String =
    ByteString("$html\u0000$css\u0000$js".encodeToByteArray())
        .digest(DigestAlgorithm.SHA256)
        .joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }

fun webPopupListOf(rulesBody: String?): WebPopupList {
    // With no body at all, the feed keeps its current cache.
    if (rulesBody == null) return WebPopupList.Missing
    // parse and shape failures are both "can't trust this", collapse them.
    val root = runCatching { popupRulesJson.parseToJsonElement(rulesBody) }.getOrNull() as? JsonObject
        ?: return WebPopupList.Missing
    // An object with no "popups" array still becomes Listed with zero entries, and accepting it
    // prunes every cached body.
    val entries = root["popups"] as? JsonArray ?: JsonArray(emptyList())
    // Only string entries count as revoked ids; other values are dropped, and duplicates collapse
    // in the set.
    val revoked = (root["revoked"] as? JsonArray).orEmpty()
        .mapNotNullTo(HashSet()) { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
    return WebPopupList.Listed(entries, revoked)
}
