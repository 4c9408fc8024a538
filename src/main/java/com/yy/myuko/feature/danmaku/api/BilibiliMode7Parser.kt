package com.yy.myuko.feature.danmaku.api

import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Classic-Bilibili **positioned** danmaku: the `mode=7` payload, an untrusted JSON array of at
 * least 5 elements that animates a message between two absolute points and optionally an SVG path:
 *
 * `[x_start, y_start, alpha_range, duration_sec, text, rotation_z, rotation_y, x_end, y_end,
 *   delay_ms, fade_ms, move_fill, animation_css?, hot?, svg_path?]`.
 *
 * A pure, portable parser (no Android types).
 */
internal object BilibiliMode7Parser {

    // Indices whose values must be finite (non-NaN/Infinity) when present.
    private val FINITE_REQUIRED = intArrayOf(0, 1, 5, 6, 7, 8)

    private val json = Json { isLenient = true }
    private val pathCharset = Regex("[ML0-9.,\\s-]+")
    /** Numbers within an SVG path string. */
    private val pathNumber = Regex("-?\\d+(?:\\.\\d+)?")

    fun parse(content: String, stageHeight: Int): PositionedDanmakuSpec? {
        // Oversize content drops the whole comment (null) rather than being truncated into a partial spec.
        if (content.length > 8192) return null
        val arr = runCatching { json.parseToJsonElement(content.trim()) }.getOrNull() as? JsonArray
            ?: return null
        if (arr.size < 5) return null

        // The literal "/n" becomes a newline before the blank check. Blank text drops the message.
        val rawText = str(arr, 4)?.replace("/n", "\n")?.takeIf { it.isNotBlank() } ?: return null
        val text = rawText.take(256)

        // Any present non-finite value rejects the whole message.
        for (i in FINITE_REQUIRED) if (isNonFinite(arr, i)) return null

        val xStart = coordAt(arr, 0, 672f) ?: 0f
        val yStart = coordAt(arr, 1, 438f) ?: 0f

        // alpha "a-b"; a non-finite token drops the message, an absent or malformed alpha falls
        // back to fully opaque.
        val alphaStr = str(arr, 2)
        val a = parseAlpha(alphaStr) ?: return null
        val alphaStart = a.first
        val alphaEnd = a.second

        // Seconds become milliseconds, so 2.5 gives 2500. A value of zero or below falls back to
        // 4500, and the result is capped at 300000.
        val durationMs = num(arr, 3)?.let { (it * 1000f).toLong() }?.takeIf { it > 0 }
            ?.coerceAtMost(300000L) ?: 4500L

        // An absent end point keeps the message still at its start.
        val xEnd = coordAt(arr, 7, 672f) ?: xStart
        val yEnd = coordAt(arr, 8, 438f) ?: yStart

        val rotateZ = num(arr, 5) ?: 0f
        val rotateY = num(arr, 6) ?: 0f
        // An absent delay defaults to the full duration.
        val delayMs = num(arr, 9)?.toLong()?.coerceAtLeast(0) ?: durationMs
        val fadeInMs = num(arr, 10)?.toLong()?.coerceAtLeast(0) ?: 0L
        val translateInOrigin = flag(arr, 11) ?: true
        val styleName = str(arr, 12)?.takeIf { it.isNotBlank() }
        val hot = flag(arr, 13) ?: false
        val path = parsePath(str(arr, 14))

        // Stage heights of zero or below use 25. Other heights are clamped to 12..64.
        val fontSizePx = stageHeight.takeIf { it > 0 }?.toFloat()?.coerceIn(12f, 64f) ?: 25f

        return PositionedDanmakuSpec(
            xStart, yStart, xEnd, yEnd,
            alphaStart, alphaEnd,
            durationMs, text, rotateZ, rotateY,
            delayMs, fadeInMs, translateInOrigin,
            styleName, hot, path, fontSizePx,
        )
    }

    /**
     * Normalize a JSON position/size token on the 672×438 reference. An integer token is an
     * absolute pixel and returned **unchanged** (`"0"` top-left, `"100"` +100px); a decimal token
     * within -1..1 is a fraction scaled by [fraction], any other decimal is returned unchanged.
     */
    internal fun coord(raw: String, fraction: Float): Float? {
        val s = raw.trim()
        val v = s.toFloatOrNull()?.takeIf { it.isFinite() } ?: return null
        // A '.' or exponent marks a fraction token, so "0.5" becomes 336 on the x axis while "1"
        // stays 1px and "1.0" becomes 672.
        return if (s.any { it == '.' || it == 'e' || it == 'E' }) {
            if (abs(v) <= 1f) v * fraction else v
        } else {
            v
        }
    }

    /** [coord] applied to element [i], or null if absent/blank/malformed. */
    private fun coordAt(arr: JsonArray, i: Int, fraction: Float): Float? =
        str(arr, i)?.let { coord(it, fraction) }

    private fun parseAlpha(raw: String?): Pair<Float, Float>? {
        // An absent alpha means opaque. Splitting on '-' leaves a negative token empty, so "-0.5"
        // falls back to 1 to 1, while "0.2-1" gives 0.2 to 1.
        val parts = raw?.trim()?.split('-')?.map { it.trim().toFloatOrNull() } ?: return Pair(1f, 1f)
        // A NaN or Infinity token drops the whole message rather than falling back to opaque.
        if (parts.any { it != null && !it.isFinite() }) return null
        val startToken = parts.getOrNull(0)
        val endToken = parts.getOrNull(1)
        val alpha = when {
            parts.size == 1 && startToken != null -> startToken to startToken
            parts.size == 2 && startToken != null && endToken != null -> startToken to endToken
            else -> 1f to 1f
        }
        return alpha.first.coerceIn(0f, 1f) to alpha.second.coerceIn(0f, 1f)
    }

    private fun parsePath(raw: String?): List<PositionedPoint> {
        val d = raw?.trim().orEmpty()
        if (!d.startsWith("M") || !pathCharset.matches(d)) return emptyList()
        val nums = pathNumber.findAll(d).map { it.value }.toList()
        // An odd count rejects the whole path, and a path needs at least two points. Beyond 64
        // points the rest are cut off, not rejected.
        if (nums.size < 4 || nums.size % 2 != 0) return emptyList()
        val points = ArrayList<PositionedPoint>()
        for (pair in nums.chunked(2).take(64)) {
            val x = coord(pair[0], 672f) ?: return emptyList()
            val y = coord(pair[1], 438f) ?: return emptyList()
            points += PositionedPoint(x, y)
        }
        return points
    }

    private fun prim(arr: JsonArray, i: Int): JsonPrimitive? =
        (arr.getOrNull(i) as? JsonPrimitive)?.takeUnless { it is JsonNull }

    private fun str(arr: JsonArray, i: Int): String? = prim(arr, i)?.content

    private fun num(arr: JsonArray, i: Int): Float? {
        val v = str(arr, i)?.trim()?.toFloatOrNull() ?: return null
        return if (v.isFinite()) v else null
    }

    /** Loose bool: 0/false → false, 1/true → true, else null. */
    private fun flag(arr: JsonArray, i: Int): Boolean? = when (str(arr, i)?.trim()?.lowercase()) {
        "0", "false" -> false
        "1", "true" -> true
        else -> null
    }

    /** True only when element [i] is present and clearly non-finite (NaN/Infinity). */
    private fun isNonFinite(arr: JsonArray, i: Int): Boolean {
        val tok = str(arr, i)?.trim() ?: return false
        val v = tok.toFloatOrNull() ?: return false   // non-numeric tokens are ignored, not NaN
        return !v.isFinite()
    }
}
