/*
 * Encodes an ad SDK error diagnostic into a JSON string that stays within 1024 UTF-8 bytes. encode
 * first clips name, message and placementId to fixed byte limits. If the payload is still too
 * large, it shrinks message, then placementId, then name, each by binary search against the whole
 * built payload. Raw per-network messages are parsed three ways in turn: as a JSON array, by a
 * lenient brace scan, or as one sdkRaw entry. They are then compacted and given one shared
 * per-entry byte cap, and trailing entries are dropped until some cap fits. Every truncation cuts
 * at a UTF-16 char boundary, never splits a surrogate pair, and appends "...".
 */
package com.yy.myuko.shared.data.ad

import com.yy.myuko.shared.domain.ad.AdEventExtraEncoder
import com.yy.myuko.shared.domain.ad.AdSdkErrorDiagnostic
import com.yy.myuko.shared.domain.ad.AdSdkErrorPhase
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 将 [AdSdkErrorDiagnostic] 编码为 JSON 字符串，总长度硬限制 1024 字节。 */
class AdEventExtraJsonEncoder : AdEventExtraEncoder {

    override fun encode(diagnostic: AdSdkErrorDiagnostic): String {
        val phase = diagnostic.phase.toWireValue()
        var name = truncateUtf8(
            diagnostic.name.ifBlank { "AdError" },
            96,
        )
        var message = truncateUtf8(
            diagnostic.message,
            256,
        )
        var placementId = truncateUtf8(
            diagnostic.placementId,
            128,
        )
        // Starts empty so the three shrinking passes size the fixed fields without any network
        // entries; the entries later fill whatever room remains.
        var adnMessages = emptyList<JsonObject>()

        var payload = buildPayload(
            phase = phase,
            name = name,
            code = diagnostic.code,
            message = message,
            placementId = placementId,
            adnMessages = adnMessages,
        )

        // Each pass runs only while the payload is still over 1024. A null result means even an
        // empty value cannot fit, so the field becomes "".
        if (payload.utf8Size() > 1024) {
            message = fitStringToPayload(message) { candidate ->
                buildPayload(phase, name, diagnostic.code, candidate, placementId, adnMessages)
            } ?: ""
            payload = buildPayload(phase, name, diagnostic.code, message, placementId, adnMessages)
        }

        if (payload.utf8Size() > 1024) {
            placementId = fitStringToPayload(placementId) { candidate ->
                buildPayload(phase, name, diagnostic.code, message, candidate, adnMessages)
            } ?: ""
            payload = buildPayload(phase, name, diagnostic.code, message, placementId, adnMessages)
        }

        if (payload.utf8Size() > 1024) {
            name = fitStringToPayload(name) { candidate ->
                buildPayload(phase, candidate, diagnostic.code, message, placementId, adnMessages)
            } ?: ""
        }

        // GDT entries go last so they are the first to be dropped when space runs out.
        val parsed = parseAdnMessages(diagnostic.rawAdnMessages)
            .map { (key, value) ->
                val safeKey = truncateUtf8(key.ifBlank { "AdError" }, 64)
                val safeValue = if (isGdtSource(safeKey)) gdtBrief(value) else value
                safeKey to safeValue
            }
            .sortedWith(compareBy<Pair<String, String>> { isGdtSource(it.first) })

        if (parsed.isNotEmpty()) {
            var working = parsed
            var cap = fairAdnCap(working) { candidateAdnMessages ->
                buildPayload(phase, name, diagnostic.code, message, placementId, candidateAdnMessages)
            }
            // When the shared cap would be under 64 bytes and message still exceeds 96 bytes,
            // message is cut to 96 bytes to free room, and the cap is computed again.
            if (cap < 64 &&
                message.utf8Size() > 96
            ) {
                message = truncateUtf8(
                    message,
                    96,
                )
                cap = fairAdnCap(working) { candidateAdnMessages ->
                    buildPayload(phase, name, diagnostic.code, message, placementId, candidateAdnMessages)
                }
            }
            // A cap of -1 means the entries do not fit even with empty values. Entries are removed
            // from the end until something fits or one is left; if that last one still fails,
            // adnMessages stays empty.
            while (cap < 0 && working.size > 1) {
                working = working.dropLast(1)
                cap = fairAdnCap(working) { candidateAdnMessages ->
                    buildPayload(phase, name, diagnostic.code, message, placementId, candidateAdnMessages)
                }
            }
            if (cap >= 0) {
                adnMessages = working.map { (key, value) ->
                    createAdnMessage(key, truncateAdnMessage(value, cap))
                }
            }
        }

        return buildPayload(
            phase = phase,
            name = name,
            code = diagnostic.code,
            message = message,
            placementId = placementId,
            adnMessages = adnMessages,
        )
    }

    private fun buildPayload(
        phase: String,
        name: String,
        code: Int,
        message: String,
        placementId: String,
        adnMessages: List<JsonObject>,
    ): String {
        return buildJsonObject {
            put("phase", phase)
            // "msg" and "name" both carry name, so its bytes count twice toward the limit.
            put("msg", name)
            put("name", name)
            put("code", code)
            put("message", message)
            put("placementId", placementId)
            put("adnMessages", JsonArray(adnMessages))
        }.toString()
    }

    /** Largest per-message byte cap that keeps the payload within 1024 bytes, or -1 if none does. */
    private fun fairAdnCap(
        adnMessages: List<Pair<String, String>>,
        buildPayload: (List<JsonObject>) -> String,
    ): Int {
        // With cap 0, truncateUtf8 turns every non-empty value into "", so this checks whether the
        // keys and JSON structure alone fit.
        if (!fairAdnCapFits(buildPayload, adnMessages, 0)) return -1
        var low = 0
        // The upper bound is the longest value's byte size, since any larger cap leaves every
        // value unchanged; e.g. values of 10 and 300 bytes give high = 300.
        var high = adnMessages.maxOf { it.second.utf8Size() }
        while (low < high) {
            // Rounding mid up keeps low = mid from looping forever when high = low + 1.
            val mid = (low + high + 1) ushr 1
            if (fairAdnCapFits(buildPayload, adnMessages, mid)) {
                low = mid
            } else {
                high = mid - 1
            }
        }
        return low
    }

    private fun fairAdnCapFits(
        buildPayload: (List<JsonObject>) -> String,
        adnMessages: List<Pair<String, String>>,
        cap: Int,
    ): Boolean {
        val jsonMessages = adnMessages.map { (key, value) ->
            createAdnMessage(key, truncateAdnMessage(value, cap))
        }
        return buildPayload(jsonMessages).utf8Size() <= 1024
    }

    private fun fitStringToPayload(
        value: String,
        buildPayload: (String) -> String,
    ): String? {
        // Searches over char counts in [0, value.length]. "..." is added only when the prefix is
        // shorter than the value. Measuring the full payload means JSON escaping is counted too.
        if (buildPayload(value).utf8Size() <= 1024) return value
        val minPayload = buildPayload("")
        // If even an empty value overflows, null tells the caller to give up on this field.
        if (minPayload.utf8Size() > 1024) return null

        var low = 0
        var high = value.length
        var best = ""
        while (low <= high) {
            val mid = (low + high) ushr 1
            val candidate = extraJsonSafePrefix(value, mid).let { prefix ->
                if (prefix.length < value.length) "$prefix..." else prefix
            }
            if (buildPayload(candidate).utf8Size() <= 1024) {
                best = candidate
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return best
    }

    private fun truncateAdnMessage(value: String, cap: Int): String {
        return truncateUtf8(value, cap)
    }

    /**
     * Returns value unchanged if it fits; otherwise returns the longest prefix plus "..." within
     * maxBytes. For example, "abcdef" with maxBytes 5 gives "ab...", because "abc..." is 6 bytes.
     * When maxBytes is under 3, the result is "".
     */
    private fun truncateUtf8(value: String, maxBytes: Int): String {
        if (value.utf8Size() <= maxBytes) return value
        var low = 0
        var high = value.length
        var best = ""
        while (low <= high) {
            val mid = (low + high) ushr 1
            val candidate = extraJsonSafePrefix(value, mid) + "..."
            if (candidate.utf8Size() <= maxBytes) {
                best = candidate
                low = mid + 1
            } else {
                high = mid - 1
            }
        }
        return best
    }

    /**
     * maxChars counts UTF-16 chars. A trailing high surrogate is dropped so the prefix does not
     * end in half a pair.
     */
    private fun extraJsonSafePrefix(value: String, maxChars: Int): String {
        var prefix = value.take(maxChars)
        if (prefix.lastOrNull()?.isHighSurrogate() == true) {
            prefix = prefix.dropLast(1)
        }
        return prefix
    }

    /**
     * Re-encodes the string on every call, so each search step pays the cost of a full encoding.
     */
    private fun String.utf8Size(): Int = encodeToByteArray().size

    private fun createAdnMessage(key: String, text: String): JsonObject =
        buildJsonObject { put(key, text) }

    private fun AdSdkErrorPhase.toWireValue(): String = when (this) {
        AdSdkErrorPhase.Load -> "load"
        AdSdkErrorPhase.Play -> "play"
    }

    private fun parseAdnMessages(raw: String): List<Pair<String, String>> {
        if (raw.isBlank()) return emptyList()
        // Parse failure yields null and falls through to the lenient scan. A valid but non-array
        // value, such as an object, also falls through.
        val parsed = try {
            Json.parseToJsonElement(raw)
        } catch (e: SerializationException) {
            null
        }

        if (parsed is JsonArray) {
            // An object element yields its key/value pairs; any other element becomes one sdkRaw
            // entry holding its JSON text.
            return parsed.flatMap { element -> element.toAdnMessagePairs() }
                .map { (name, message) -> name to compactAdnText(message) }
        }

        val lenientEntries = splitLenientAdnEntries(raw)
        if (lenientEntries.isNotEmpty()) {
            return lenientEntries.map { (name, message) -> name to compactAdnText(message) }
        }

        return listOf("sdkRaw" to compactAdnText(raw))
    }

    private fun splitLenientAdnEntries(raw: String): List<Pair<String, String>> {
        val text = raw.trim()
        // Top-level entries sit at depth 1 inside a leading '[', otherwise at depth 0. Only a '{'
        // opening at that depth starts an entry; nested braces and brackets just move depth. For
        // example, [{gdt: Error(Code=5, Text="x")}, {a:b}] yields gdt → Error(Code=5, Text="x")
        // and a → b.
        val startDepth = if (text.startsWith("[")) 1 else 0
        val entries = mutableListOf<Pair<String, String>>()
        var depth = 0
        var objectStart = -1
        var inString = false
        var escaped = false
        text.forEachIndexed { index, char ->
            if (inString) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == '"' -> inString = false
                }
                return@forEachIndexed
            }
            when (char) {
                '"' -> inString = true
                '{', '[' -> {
                    if (char == '{' && depth == startDepth) {
                        objectStart = index
                    }
                    depth += 1
                }
                '}', ']' -> {
                    depth -= 1
                    // An object that never closes is not collected.
                    if (char == '}' && depth == startDepth && objectStart >= 0) {
                        entries += splitEntryNameAndBody(text.substring(objectStart + 1, index))
                        objectStart = -1
                    }
                }
            }
        }
        return entries
    }

    private fun splitEntryNameAndBody(entry: String): Pair<String, String> {
        val colonIndex = entry.indexOf(':')
        // No colon, or a colon at index 0, keeps the whole trimmed body under sdkRaw.
        if (colonIndex <= 0) {
            return "sdkRaw" to entry.trim()
        }
        // Splits at the first colon, so later colons stay in the message. Surrounding single or
        // double quotes are stripped from the name.
        val name = entry.substring(0, colonIndex).trim().trim('"', '\'')
        val message = entry.substring(colonIndex + 1).trim()
        return name to message
    }

    private fun JsonElement.toAdnMessagePairs(): List<Pair<String, String>> = when (this) {
        is JsonObject -> entries.map { (key, value) ->
            key to if (value is JsonPrimitive && value.isString) value.content else value.toString()
        }.ifEmpty { listOf("sdkRaw" to toString()) }
        else -> listOf("sdkRaw" to toString())
    }

    private fun compactAdnText(raw: String): String {
        // Pulls the number from "Error(Code=N" and the quoted text after Text=, with \" unescaped.
        // For example, Error(Code=6000, Text="no fill") gives "code=6000 no fill". If neither is
        // found, the result is the raw text with whitespace collapsed.
        val code = ADN_ERROR_CODE.find(raw)?.groupValues?.get(1)
        val message = ADN_ERROR_TEXT.find(raw)
            ?.groupValues
            ?.get(1)
            ?.replace("\\\"", "\"")
            ?.collapseWhitespace()
            ?.takeIf { it.isNotEmpty() }
        val parts = listOfNotNull(code?.let { "code=$it" }, message)
        return if (parts.isEmpty()) raw.collapseWhitespace() else parts.joinToString(" ")
    }

    private fun String.collapseWhitespace(): String =
        replace(WHITESPACE_RUN, " ").trim()

    private fun isGdtSource(name: String): Boolean {
        val normalized = name.lowercase()
        return normalized.startsWith("gdt") || normalized.startsWith("ylh") || name.contains("优量汇")
    }

    private fun gdtBrief(value: String): String {
        // A value compacted to "code=N ..." keeps only "code=N"; any other value is cut to 32
        // bytes.
        if (value.startsWith("code=")) {
            return value.substringBefore(' ')
        }
        return truncateUtf8(value, 32)
    }
}

private val WHITESPACE_RUN = Regex("\\s+")
private val ADN_ERROR_CODE = Regex("""Error\(Code=(-?\d+)""")
/**
 * The captured group accepts escaped quotes \" inside the quoted text and stops at the first
 * unescaped quote.
 */
private val ADN_ERROR_TEXT = Regex("""Text=\"((?:\\\"|[^\"])*)\"""")
