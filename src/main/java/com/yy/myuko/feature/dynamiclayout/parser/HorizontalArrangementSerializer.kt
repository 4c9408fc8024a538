/*
 * Converts a Compose horizontal arrangement to and from one JSON string. Decoding lowercases the
 * input, so the six standard names match in any case. "spacedby:N" and a bare integer both become
 * spacedBy(N.dp), and any other text falls back to Start. Encoding writes the capitalised standard
 * names, which decode back through the lowercasing. For any other arrangement it writes the result
 * of tryExtractSpacing, or Start when that result is null.
 */
package com.yy.myuko.feature.dynamiclayout.parser

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * [Arrangement.Horizontal] 的自定义序列化器。
 * 支持标准类型（全词匹配）、紧凑的 "spacedby:N" 简写形式以及纯数字间距。
 */
object HorizontalArrangementSerializer : KSerializer<Arrangement.Horizontal> {
    /**
     * The primitive STRING kind makes this value appear as a JSON string, never as an object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("HorizontalArrangement", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Arrangement.Horizontal {
        val raw = decoder.decodeString().lowercase()
        return when (raw) {
            "start" -> Arrangement.Start
            "end" -> Arrangement.End
            "center" -> Arrangement.Center
            "spacebetween" -> Arrangement.SpaceBetween
            "spacearound" -> Arrangement.SpaceAround
            "spaceevenly" -> Arrangement.SpaceEvenly
            else -> when {
                raw.startsWith("spacedby:") -> {
                    // Takes the text after the first colon. "spacedby:12" gives 12.dp, while
                    // "spacedby:" or "spacedby:1.5" fail integer parsing and give 0.dp.
                    val value = raw.substringAfter(":").toIntOrNull() ?: 0
                    Arrangement.spacedBy(value.dp)
                }
                // 若是数字则用 spacedBy，否则返回 Start
                else -> raw.toIntOrNull()?.dp?.let {
                    // spacedBy(Dp) returns an arrangement that is both horizontal and vertical, so
                    // the cast keeps it. "16" gives spacedBy(16.dp), and "left" gives Start.
                    Arrangement.spacedBy(it) as? Arrangement.Horizontal
                } ?: Arrangement.Start
            }
        }
    }

    override fun serialize(encoder: Encoder, value: Arrangement.Horizontal) {
        // Compares against the standard objects by equality, so every spacedBy arrangement goes to
        // the else branch.
        val str = when (value) {
            Arrangement.Start -> "Start"
            Arrangement.End -> "End"
            Arrangement.Center -> "Center"
            Arrangement.SpaceBetween -> "SpaceBetween"
            Arrangement.SpaceAround -> "SpaceAround"
            Arrangement.SpaceEvenly -> "SpaceEvenly"
            else -> {
                // 尝试提取间距数值，失败时返回 Start
                tryExtractSpacing(value)?.toString() ?: "Start"
            }
        }
        encoder.encodeString(str)
    }
}
