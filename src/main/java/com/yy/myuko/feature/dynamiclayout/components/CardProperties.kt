package com.yy.myuko.feature.dynamiclayout.components

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.parser.ColorSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Card 组件属性
 */
@Serializable
data class CardProperties(
    val elevation: Int? = null,
    val cornerRadius: Int = 8,
    @Serializable(with = ColorSerializer::class)
    val surfaceColor: Color? = null,
    val action: JsonElement = JsonNull,
    override val modifier: ModifierProperties = ModifierProperties()
)
: ComponentProperties, ModifierAware
