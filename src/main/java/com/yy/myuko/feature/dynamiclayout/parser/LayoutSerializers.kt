/*
 * Converts Compose layout values to and from the JSON used in layout properties, with one
 * KSerializer object per value type. Most of them read a string, lowercase it, match it against a
 * fixed set of names and fall back to a default instead of failing. They write a name that reads
 * back to the same value. TextStyle and Shape read and write a whole JSON element, so they work
 * only under the Json format. ShapeSerializer is the one that rejects a name it does not know.
 */
package com.yy.myuko.feature.dynamiclayout.parser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.serialization.getFloatOrNull
import com.yy.myuko.core.serialization.getStringOrNull
import com.yy.myuko.core.ui.foundation.util.parseHexColor
import com.yy.myuko.core.ui.foundation.util.toHexString
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The spacing of a spacedBy arrangement in whole dp, or null for the built-in ones. */
internal fun tryExtractSpacing(value: Arrangement.Horizontal): Int? =
    value.spacing.value.toInt().takeIf { value.spacing > 0.dp }

/** Reads names of the nine alignments case-insensitively; unknown names give TopStart. */
object ContentAlignmentSerializer : KSerializer<Alignment> {
    /**
     * Keys are lowercase because deserialize lowercases its input, so "TopStart", "TOPSTART" and
     * "topstart" all hit the same entry.
     */
    private val names = mapOf(
        "topstart" to Alignment.TopStart, "topcenter" to Alignment.TopCenter, "topend" to Alignment.TopEnd,
        "centerstart" to Alignment.CenterStart, "center" to Alignment.Center, "centerend" to Alignment.CenterEnd,
        "bottomstart" to Alignment.BottomStart, "bottomcenter" to Alignment.BottomCenter, "bottomend" to Alignment.BottomEnd,
    )
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ContentAlignment", PrimitiveKind.STRING)
    /**
     * Any name not in the map gives TopStart rather than an error.
     */
    override fun deserialize(decoder: Decoder): Alignment = names[decoder.decodeString().lowercase()] ?: Alignment.TopStart
    /**
     * Writes the lowercase key, which deserialize accepts. An alignment not in the map, such as a
     * custom bias, is written as "topstart" and so reads back as TopStart.
     */
    override fun serialize(encoder: Encoder, value: Alignment) =
        encoder.encodeString(names.entries.firstOrNull { it.value == value }?.key ?: "topstart")
}

/** Start, CenterHorizontally or End; unknown names give Start. */
object HorizontalAlignmentSerializer : KSerializer<Alignment.Horizontal> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("HorizontalAlignment", PrimitiveKind.STRING)
    /**
     * Both "center" and the full "centerhorizontally" give CenterHorizontally; every other name,
     * "start" included, falls to Start.
     */
    override fun deserialize(decoder: Decoder): Alignment.Horizontal = when (decoder.decodeString().lowercase()) {
        "center", "centerhorizontally" -> Alignment.CenterHorizontally
        "end" -> Alignment.End
        else -> Alignment.Start
    }
    /**
     * Writes the mixed-case name, which matches a branch once lowercased on read, so the three
     * values round-trip.
     */
    override fun serialize(encoder: Encoder, value: Alignment.Horizontal) = encoder.encodeString(
        when (value) {
            Alignment.CenterHorizontally -> "CenterHorizontally"
            Alignment.End -> "End"
            else -> "Start"
        },
    )
}

/** Top, CenterVertically or Bottom; unknown names give Top. */
object VerticalAlignmentSerializer : KSerializer<Alignment.Vertical> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("VerticalAlignment", PrimitiveKind.STRING)
    /**
     * As for the horizontal case, both "center" and "centervertically" give CenterVertically.
     */
    override fun deserialize(decoder: Decoder): Alignment.Vertical = when (decoder.decodeString().lowercase()) {
        "center", "centervertically" -> Alignment.CenterVertically
        "bottom" -> Alignment.Bottom
        else -> Alignment.Top
    }
    override fun serialize(encoder: Encoder, value: Alignment.Vertical) = encoder.encodeString(
        when (value) {
            Alignment.CenterVertically -> "CenterVertically"
            Alignment.Bottom -> "Bottom"
            else -> "Top"
        },
    )
}

/** Like [HorizontalArrangementSerializer], with Top and Bottom for Start and End. */
object VerticalArrangementSerializer : KSerializer<Arrangement.Vertical> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("VerticalArrangement", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): Arrangement.Vertical {
        // Lowercased first, so the "spacedby:" prefix test below also matches "SpacedBy:8".
        val raw = decoder.decodeString().lowercase()
        // Other input is read as a spacing in whole dp, with or without the "spacedby:" prefix.
        // Both "spacedBy:8" and "8" give spacedBy(8.dp), while text that is not an integer, such
        // as "8.5" or "wide", gives Top.
        return when (raw) {
            "top" -> Arrangement.Top
            "bottom" -> Arrangement.Bottom
            "center" -> Arrangement.Center
            "spacebetween" -> Arrangement.SpaceBetween
            "spacearound" -> Arrangement.SpaceAround
            "spaceevenly" -> Arrangement.SpaceEvenly
            else -> raw.removePrefix("spacedby:").toIntOrNull()?.let { Arrangement.spacedBy(it.dp) } ?: Arrangement.Top
        }
    }
    /**
     * Any value other than the six named arrangements writes its spacing as a bare number, which
     * the read path accepts without a prefix: spacedBy(12.dp) writes "12". A fractional spacing is
     * cut to whole dp, so 12.7 writes "12", and a spacing of zero or less writes "Top".
     */
    override fun serialize(encoder: Encoder, value: Arrangement.Vertical) = encoder.encodeString(
        when (value) {
            Arrangement.Top -> "Top"
            Arrangement.Bottom -> "Bottom"
            Arrangement.Center -> "Center"
            Arrangement.SpaceBetween -> "SpaceBetween"
            Arrangement.SpaceAround -> "SpaceAround"
            Arrangement.SpaceEvenly -> "SpaceEvenly"
            else -> value.spacing.value.toInt().takeIf { value.spacing > 0.dp }?.toString() ?: "Top"
        },
    )
}

/** Clip, Ellipsis or Visible; unknown names give Clip. */
object TextOverflowSerializer : KSerializer<TextOverflow> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TextOverflow", PrimitiveKind.STRING)
    /**
     * Only ellipsis and visible are recognised; every other name, clip included, gives Clip.
     */
    override fun deserialize(decoder: Decoder): TextOverflow = when (decoder.decodeString().lowercase()) {
        "ellipsis" -> TextOverflow.Ellipsis
        "visible" -> TextOverflow.Visible
        else -> TextOverflow.Clip
    }
    /**
     * Any overflow value other than Ellipsis and Visible is written as "Clip".
     */
    override fun serialize(encoder: Encoder, value: TextOverflow) = encoder.encodeString(
        when (value) {
            TextOverflow.Ellipsis -> "Ellipsis"
            TextOverflow.Visible -> "Visible"
            else -> "Clip"
        },
    )
}

/** A hex colour such as "#FF8800" or "#80FF8800"; text that is no colour gives Unspecified. */
object ColorSerializer : KSerializer<Color> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Color", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): Color = parseHexColor(decoder.decodeString()) ?: Color.Unspecified
    override fun serialize(encoder: Encoder, value: Color) =
        encoder.encodeString(value.toHexString())
}

/** A dp length as a plain number. */
object DpSerializer : KSerializer<Dp> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Dp", PrimitiveKind.FLOAT)
    /**
     * Read as a number of dp, so 16 gives 16.dp; writing gives the raw dp value back, so 16.dp
     * writes 16.0.
     */
    override fun deserialize(decoder: Decoder): Dp = decoder.decodeFloat().dp
    override fun serialize(encoder: Encoder, value: Dp) = encoder.encodeFloat(value.value)
}

/** A text style as an object of fontSize (sp), fontWeight (a FontWeightSerializer name) and color. */
object TextStyleSerializer : KSerializer<TextStyle> {
    /**
     * Borrows JsonObject's descriptor because the style is read and written as one whole JSON
     * object rather than field by field.
     */
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor
    override fun deserialize(decoder: Decoder): TextStyle {
        // The cast means this serializer works only under the Json format. A value that is not a
        // JSON object, such as a string, gives TextStyle.Default instead of failing.
        val json = (decoder as JsonDecoder).decodeJsonElement() as? JsonObject ?: return TextStyle.Default
        return TextStyle(
            fontSize = json.getFloatOrNull("fontSize")?.sp ?: TextStyle.Default.fontSize,
            fontWeight = json.getStringOrNull("fontWeight")?.let {
                // The weight name is passed back through the same Json instance as a string
                // primitive, so FontWeightSerializer parses it. A missing fontWeight leaves the
                // weight null.
                decoder.json.decodeFromJsonElement(FontWeightSerializer, JsonPrimitive(it))
            },
            color = json.getStringOrNull("color")?.let(::parseHexColor) ?: Color.Unspecified,
        )
    }
    /**
     * Only fields that are set are written, so TextStyle.Default encodes as an empty object. Other
     * style attributes, such as letter spacing, are not carried.
     */
    override fun serialize(encoder: Encoder, value: TextStyle) {
        (encoder as JsonEncoder).encodeJsonElement(
            buildJsonObject {
                if (value.fontSize.isSpecified) put("fontSize", value.fontSize.value)
                // Written as "w" plus the numeric weight, so FontWeight.Bold gives "w700".
                value.fontWeight?.let { put("fontWeight", "w${it.weight}") }
                if (value.color != Color.Unspecified) put("color", value.color.toHexString())
            },
        )
    }
}

/** A hex colour for a modifier; text that is no colour gives Unspecified, which draws nothing. */
internal fun parseColor(hex: String): Color = parseHexColor(hex) ?: Color.Unspecified

/**
 * A shape: "rectangle", "circle", or {"type": "rounded", "radius": dp}; anything else fails to
 * decode.
 */
object ShapeSerializer : KSerializer<Shape> {
    /**
     * Uses JsonElement's descriptor because the input may be either a bare string or an object.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
    override fun deserialize(decoder: Decoder): Shape {
        val element = (decoder as JsonDecoder).decodeJsonElement()
        // The name comes from the object's "type" field or from a bare string, so "circle" and
        // {"type":"circle"} decode alike. A bare "rounded" has no radius field and gives 0.dp
        // corners.
        val type = (element as? JsonObject)?.getStringOrNull("type") ?: (element as? JsonPrimitive)?.content
        // A missing or unknown name throws SerializationException, unlike the other serializers
        // here, which fall back to a default.
        return when (type?.lowercase()) {
            "rectangle" -> RectangleShape
            "circle" -> CircleShape
            "rounded" -> RoundedCornerShape(((element as? JsonObject)?.getFloatOrNull("radius") ?: 0f).dp)
            else -> throw SerializationException("unknown shape: $element")
        }
    }
    /**
     * RectangleShape and any shape not matched below write "rectangle".
     */
    override fun serialize(encoder: Encoder, value: Shape) =
        (encoder as JsonEncoder).encodeJsonElement(
            when {
                // CircleShape is checked before the RoundedCornerShape case because it is itself a
                // RoundedCornerShape with 50 percent corners. Measured against Size.Zero it would
                // write radius 0 and read back as a square.
                value == CircleShape -> JsonPrimitive("circle")
                value is RoundedCornerShape -> buildJsonObject {
                    put("type", "rounded")
                    // Only the top-start corner is kept. With density 1 a dp corner converts to
                    // the same number, so 8.dp writes 8.0, while a percent corner measured against
                    // Size.Zero writes 0.
                    put("radius", value.topStart.toPx(Size.Zero, Density(1f)))
                }
                else -> JsonPrimitive("rectangle")
            },
        )
}
