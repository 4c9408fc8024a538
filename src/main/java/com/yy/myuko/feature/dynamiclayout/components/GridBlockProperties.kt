/*
 * Holds a grid block's settings as decoded from JSON, with defaults for missing keys (JsonNull
 * items, no template, 3 columns, 0 spacing), and reports the first invalid setting through
 * propertiesProblem, or null.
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
data class GridBlockProperties(
    val items: JsonElement = JsonNull,
    val itemTemplate: ComponentNode? = null,
    val columns: Int = 3,
    val spacing: Int = 0,
    override val modifier: ModifierProperties = ModifierProperties(),
) : ComponentProperties, ModifierAware, SelfCheckedProperties {

    // 先校验 itemTemplate；没有问题时 columns 必须在 1..6，
    // 再用 ItemExpansion.gapProblem 校验 spacing。
    override fun propertiesProblem(): PropertiesProblem? {
        // A problem in the nested template takes precedence over both range checks.
        nestedProblem(itemTemplate)?.let { return it }
        val columnsProblem = if (columns !in 1..6) "columns=$columns 不在 1..6" else null
        // Spacing is checked only when columns is valid: columns=0 yields the columns message even
        // if spacing is also bad.
        return rangeProblem(columnsProblem ?: ItemExpansion.gapProblem("spacing", spacing))
    }

}
