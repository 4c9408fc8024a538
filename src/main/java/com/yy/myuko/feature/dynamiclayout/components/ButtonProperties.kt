/*
 * Holds the serializable settings for a button component: an optional click id, an action payload
 * kept as raw JSON, and modifier settings.
 */
package com.yy.myuko.feature.dynamiclayout.components

import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * clickId is private, so only this class can read it; when action is absent from the input, it
 * decodes as JsonNull.
 */
@Serializable
data class ButtonProperties(
    private val clickId: String? = null,
    val action: JsonElement = JsonNull,
    override val modifier: ModifierProperties = ModifierProperties(),
) : ComponentProperties, ModifierAware
