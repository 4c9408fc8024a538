/*
 * Holds a list block's decoded settings: raw JSON items, an optional template node, orientation,
 * spacing, padding and modifiers. Validation returns the first problem found, checking the
 * template before either gap value.
 */
package com.yy.myuko.feature.dynamiclayout.components

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ModifierAware
import com.yy.myuko.feature.dynamiclayout.support.ItemExpansion
import com.yy.myuko.feature.dynamiclayout.support.PropertiesProblem
import com.yy.myuko.feature.dynamiclayout.support.SelfCheckedProperties

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class ListBlockProperties(
    val items: JsonElement = JsonNull,
    val itemTemplate: ComponentNode? = null,
    val orientation: String = "vertical",
    val spacing: Int = 0,
    val contentPadding: Int = 0,
    override val modifier: ModifierProperties = ModifierProperties(),
) : ComponentProperties, ModifierAware, SelfCheckedProperties {

    /**
     * The elvis chain stops at the first non-null result, so when spacing and contentPadding are
     * both out of range, only the spacing problem is passed to rangeProblem.
     */
    override fun propertiesProblem(): PropertiesProblem? {
        // A problem in the item template wins over gap range problems.
        return nestedProblem(itemTemplate)
            ?: rangeProblem(
                ItemExpansion.gapProblem("spacing", spacing)
                    ?: ItemExpansion.gapProblem("contentPadding", contentPadding)
            )
    }
}
