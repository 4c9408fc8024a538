package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import com.yy.myuko.feature.dynamiclayout.parser.HorizontalAlignmentSerializer
import com.yy.myuko.feature.dynamiclayout.parser.VerticalArrangementSerializer
import kotlinx.serialization.Serializable

/**
 * Column 组件属性
 */
@Serializable
data class ColumnProperties(
    @Serializable(with = VerticalArrangementSerializer::class)
    val verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    @Serializable(with = HorizontalAlignmentSerializer::class)
    val horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    override val modifier: ModifierProperties = ModifierProperties()
) : ComponentProperties, ModifierAware
