/*
 * Converts Compose FontWeight values to and from one JSON string. Decoding lowercases the text, so
 * names match in any case. The nine named weights map to their constants, a "w" followed by digits
 * becomes a numeric weight, and any other text falls back to Normal. Encoding writes a name for
 * the nine standard weights and "W" plus the number otherwise, and the decoder reads that back
 * through the lowercasing.
 */
package com.yy.myuko.feature.dynamiclayout.parser

import androidx.compose.ui.text.font.FontWeight
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object FontWeightSerializer : KSerializer<FontWeight> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FontWeight", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): FontWeight {
        val str = decoder.decodeString().lowercase()
        return when (str) {
            "thin" -> FontWeight.Thin
            "extralight" -> FontWeight.ExtraLight
            "light" -> FontWeight.Light
            "normal" -> FontWeight.Normal
            "medium" -> FontWeight.Medium
            "semibold" -> FontWeight.SemiBold
            "bold" -> FontWeight.Bold
            "extrabold" -> FontWeight.ExtraBold
            "black" -> FontWeight.Black
            "w100", "w200", "w300", "w400", "w500", "w600", "w700", "w800", "w900" -> {
                // Drops the leading "w" and parses the digits, so "w700" gives FontWeight(700),
                // which has the same weight as Bold.
                FontWeight(str.substring(1).toIntOrNull() ?: 400)
            }
            // Any other "wN" form is read as a numeric weight, defaulting to 400
            else -> if (str.startsWith("w")) {
                // "w350" gives weight 350, while "w" or "wabc" fail to parse and give 400.
                // FontWeight requires a weight in 1..1000, so "w0" throws here.
                FontWeight(str.substring(1).toIntOrNull() ?: 400)
            } else {
                // Text that matches nothing, such as "heavy", decodes as weight 400 instead of
                // failing.
                FontWeight.Normal
            }
        }
    }

    override fun serialize(encoder: Encoder, value: FontWeight) {
        // Matches on the integer weight, so FontWeight(400) made anywhere encodes as "Normal", not
        // "W400".
        val name = when (value.weight) {
            FontWeight.Thin.weight -> "Thin"
            FontWeight.ExtraLight.weight -> "ExtraLight"
            FontWeight.Light.weight -> "Light"
            FontWeight.Normal.weight -> "Normal"
            FontWeight.Medium.weight -> "Medium"
            FontWeight.SemiBold.weight -> "SemiBold"
            FontWeight.Bold.weight -> "Bold"
            FontWeight.ExtraBold.weight -> "ExtraBold"
            FontWeight.Black.weight -> "Black"
            else -> "W${value.weight}"
        }
        encoder.encodeString(name)
    }
}
