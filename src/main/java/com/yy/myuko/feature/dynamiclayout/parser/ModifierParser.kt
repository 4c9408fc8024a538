/*
 * Builds a Compose Modifier chain from a JSON array of entries, each an object with a "type"
 * string and a "value", and appends them in array order to the modifier passed in. Primitive
 * values such as numbers and flags call the matching extension directly. Object values go to
 * private helpers that return a standalone Modifier, which is added with then. An entry that is
 * not an object, lacks type or value, has the wrong kind of value, or whose helper returns null is
 * skipped without stopping the loop.
 */
package com.yy.myuko.feature.dynamiclayout.parser

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.serialization.getFloatOrNull
import com.yy.myuko.core.serialization.getIntOrNull
import com.yy.myuko.core.serialization.getStringOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull

/**
 * 解析 modifiers 数组
 */
fun parseModifiers(modifiersArray: JsonArray, modifier: Modifier): Modifier {
    // result is reassigned for each entry, so array order is chain order: padding listed before
    // background leaves the padding outside the coloured area, and the reverse colours it.
    var result = modifier

    // Each return@forEach acts as a continue, dropping only the current entry while result keeps
    // what earlier entries built.
    modifiersArray.forEach { element ->
        val modifierObj = element as? JsonObject ?: return@forEach
        val type = modifierObj.getStringOrNull("type") ?: return@forEach
        val value = modifierObj["value"] ?: return@forEach

        // Any type not listed falls to else and leaves the chain unchanged.
        result = when (type) {
            // === 尺寸修饰符 ===
            "size" -> {
                // The value must be a primitive that reads as an int, so
                // {"type":"size","value":48} gives size(48.dp), while a fractional 48.5 does not
                // read as an int and the entry is skipped.
                val size = (value as? JsonPrimitive)?.intOrNull ?: return@forEach
                result.size(size.dp)
            }
            "width" -> {
                val width = (value as? JsonPrimitive)?.intOrNull ?: return@forEach
                result.width(width.dp)
            }
            "height" -> {
                val height = (value as? JsonPrimitive)?.intOrNull ?: return@forEach
                result.height(height.dp)
            }
            "fillMaxWidth" -> {
                val fill = (value as? JsonPrimitive)?.booleanOrNull ?: return@forEach
                // A false flag is accepted but adds nothing; the other boolean types below follow
                // the same pattern.
                if (fill) result.fillMaxWidth() else result
            }
            "fillMaxHeight" -> {
                val fill = (value as? JsonPrimitive)?.booleanOrNull ?: return@forEach
                if (fill) result.fillMaxHeight() else result
            }
            "fillMaxSize" -> {
                val fill = (value as? JsonPrimitive)?.booleanOrNull ?: return@forEach
                if (fill) result.fillMaxSize() else result
            }
            "wrapContentWidth" -> {
                val wrap = (value as? JsonPrimitive)?.booleanOrNull ?: return@forEach
                if (wrap) result.wrapContentWidth() else result
            }
            "wrapContentHeight" -> {
                val wrap = (value as? JsonPrimitive)?.booleanOrNull ?: return@forEach
                if (wrap) result.wrapContentHeight() else result
            }
            "aspectRatio" -> {
                val ratio = (value as? JsonPrimitive)?.floatOrNull ?: return@forEach
                // Zero and negative ratios are ignored, since Compose's aspectRatio accepts only
                // positive ratios.
                if (ratio > 0) result.aspectRatio(ratio) else result
            }

            // === 内边距修饰符 ===
            "padding" -> {
                val paddingObj = value as? JsonObject ?: return@forEach
                val paddingModifier = parsePaddingModifier(paddingObj) ?: return@forEach
                result.then(paddingModifier)
            }

            // === 视觉样式修饰符 ===
            "background" -> {
                val bgObj = value as? JsonObject ?: return@forEach
                val bgModifier = parseBackgroundModifier(bgObj) ?: return@forEach
                result.then(bgModifier)
            }
            "border" -> {
                val borderObj = value as? JsonObject ?: return@forEach
                val borderModifier = parseBorderModifier(borderObj) ?: return@forEach
                result.then(borderModifier)
            }
            "clip" -> {
                val clipObj = value as? JsonObject ?: return@forEach
                // parseShape throws on a malformed shape; runCatching turns that into skipping
                // this clip entry.
                val shape = runCatching { clipObj.parseShape() }.getOrNull() ?: return@forEach
                result.clip(shape)
            }

            // === 变换修饰符 ===
            "alpha" -> {
                val alpha = (value as? JsonPrimitive)?.floatOrNull ?: return@forEach
                // Out-of-range values are clamped rather than skipped, so 1.5 becomes 1 and -0.2
                // becomes 0.
                result.alpha(alpha.coerceIn(0f, 1f))
            }
            "rotate" -> {
                val rotation = (value as? JsonPrimitive)?.floatOrNull ?: return@forEach
                // 旋转角度为 0 时不应用
                if (rotation != 0f) {
                    result.rotate(rotation)
                } else {
                    result
                }
            }
            "scale" -> {
                val scaleObj = value as? JsonObject ?: return@forEach
                val scaleModifier = parseScaleModifier(scaleObj) ?: return@forEach
                result.then(scaleModifier)
            }
            "offset" -> {
                val offsetObj = value as? JsonObject ?: return@forEach
                val offsetModifier = parseOffsetModifier(offsetObj) ?: return@forEach
                result.then(offsetModifier)
            }

            else -> result
        }
    }
    return result
}

/**
 * 解析 padding 修饰符
 */
private fun parsePaddingModifier(obj: JsonObject): Modifier? {
    val all = obj.getIntOrNull("all")
    // Each side resolves from most to least specific: start falls back to horizontal, which falls
    // back to all. {"all":8,"start":16} gives start 16, top 8, end 8, bottom 8.
    val horizontal = obj.getIntOrNull("horizontal") ?: all
    val vertical = obj.getIntOrNull("vertical") ?: all

    val start = obj.getIntOrNull("start") ?: horizontal
    val top = obj.getIntOrNull("top") ?: vertical
    val end = obj.getIntOrNull("end") ?: horizontal
    val bottom = obj.getIntOrNull("bottom") ?: vertical
    // Returns null only when none of the seven keys gave a value, so the caller skips the entry;
    // any side still unset becomes 0.
    return when {
        start != null || top != null || end != null || bottom != null -> {
            Modifier.padding(
                start = (start ?: 0).dp,
                top = (top ?: 0).dp,
                end = (end ?: 0).dp,
                bottom = (bottom ?: 0).dp
            )
        }
        else -> null
    }
}

/**
 * 解析 background 修饰符
 */
private fun parseBackgroundModifier(obj: JsonObject): Modifier? {
    // Colour is required, so a background without a colour is dropped even when it has a shape.
    val colorHex = obj.getStringOrNull("color") ?: return null
    val color = parseColor(colorHex)
    // A malformed shape drops the whole background, while an absent shape falls back to a
    // rectangle in parseShape.
    val shape = runCatching { obj.parseShape() }.getOrNull() ?: return null
    return Modifier.background(color, shape)
}

/**
 * 解析 border 修饰符
 */
private fun parseBorderModifier(obj: JsonObject): Modifier? {
    // Width defaults to 1 dp when absent, but colour and a well-formed shape are still required.
    val width = obj.getIntOrNull("width") ?: 1
    val colorHex = obj.getStringOrNull("color") ?: return null
    val color = parseColor(colorHex)
    val shape = runCatching { obj.parseShape() }.getOrNull() ?: return null
    return Modifier.border(width.dp, color, shape)
}

/**
 * 解析 scale 修饰符
 */
private fun parseScaleModifier(obj: JsonObject): Modifier? {
    val scaleX = obj.getFloatOrNull("scaleX") ?: 1f
    val scaleY = obj.getFloatOrNull("scaleY") ?: 1f
    // Both factors default to 1, so {} or {"scaleX":1} returns null and the caller adds nothing;
    // {"scaleY":2} gives scale(1, 2).
    return if (scaleX != 1f || scaleY != 1f) {
        Modifier.scale(scaleX, scaleY)
    } else {
        null
    }
}

/**
 * 解析 offset 修饰符
 */
private fun parseOffsetModifier(obj: JsonObject): Modifier? {
    val x = obj.getIntOrNull("x") ?: 0
    val y = obj.getIntOrNull("y") ?: 0
    // Both axes default to 0, so an all-zero or empty object returns null; {"x":4} gives
    // offset(4.dp, 0.dp).
    return if (x != 0 || y != 0) {
        Modifier.offset(x.dp, y.dp)
    } else {
        null
    }
}

/**
 * 从 JsonObject 解析 Shape
 */
private fun JsonObject.parseShape(): Shape {
    val shapeElement = this["shape"]
    return if (shapeElement != null) {
        // A malformed shape makes the decode throw; callers catch it so that only their own entry
        // is skipped, like a malformed value.
        Json.decodeFromJsonElement(ShapeSerializer, shapeElement)
    } else {
        // Without a "shape" key the result is a rectangle, so background, border and clip then
        // cover the element's full bounds.
        RectangleShape
    }
}
