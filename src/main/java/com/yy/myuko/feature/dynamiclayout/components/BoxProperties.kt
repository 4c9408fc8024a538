/*
 * Holds the serializable settings for a box component: where its content is aligned and which
 * modifier settings apply to it.
 */
package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.ui.Alignment
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import com.yy.myuko.feature.dynamiclayout.parser.ContentAlignmentSerializer
import kotlinx.serialization.Serializable

/**
 * Alignment is read and written through ContentAlignmentSerializer; when a field is absent,
 * alignment falls back to top-start and modifier falls back to default ModifierProperties.
 */
@Serializable
data class BoxProperties(
    @Serializable(with = ContentAlignmentSerializer::class)
    val contentAlignment: Alignment = Alignment.TopStart,
    override val modifier: ModifierProperties = ModifierProperties(),
) : ComponentProperties, ModifierAware
