/*
 * Holds the settings for a row component decoded from layout data: how children are spaced
 * horizontally, how they align vertically, and a modifier block. Compose arrangement and alignment
 * objects are converted through the custom serializers named on each field.
 */
package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.Alignment

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import com.yy.myuko.feature.dynamiclayout.parser.HorizontalArrangementSerializer
import com.yy.myuko.feature.dynamiclayout.parser.VerticalAlignmentSerializer

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an entry that omits a key still decodes, falling back to
 * Arrangement.Start, Alignment.Top and an empty ModifierProperties.
 */
@Serializable
data class RowProperties(
    @Serializable(with = HorizontalArrangementSerializer::class)
    val horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    @Serializable(with = VerticalAlignmentSerializer::class)
    val verticalAlignment: Alignment.Vertical = Alignment.Top,
    override val modifier: ModifierProperties = ModifierProperties()
) : ComponentProperties, ModifierAware
