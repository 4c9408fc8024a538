/*
 * Carries a spacer's size settings decoded from layout data, alongside the modifier block it
 * shares with other components.
 */
package com.yy.myuko.feature.dynamiclayout.components

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware

import kotlinx.serialization.Serializable

/**
 * Width and height default to null, so an omitted dimension decodes as absent rather than as zero.
 */
@Serializable
data class SpacerProperties(
    val width: Int? = null,
    val height: Int? = null,
    override val modifier: ModifierProperties = ModifierProperties()
) : ComponentProperties, ModifierAware
