/*
 * Defines the home header as a dynamic-layout leaf component. It has three parts: a type key on
 * ComponentTypes, a registry entry that rebuilds the node from typed HomeHeaderProperties, and a
 * builder that serializes those properties to JSON and combines them with child nodes into a
 * ComponentNode.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.json.JsonObject

val ComponentTypes.HomeHeader: ComponentType by componentType()

fun ComponentRegistry.HomeHeader() {
    +buildDynamicComponent<HomeHeaderProperties>(ComponentTypes.HomeHeader, ComponentCategory.Leaf) {
        HomeHeader(
            nodes = properties.nodes,
            reversed = properties.isNeedReverseAtMedium,
        )
    }
}

fun ComponentBuilder.HomeHeader(
    name: String? = null,
    nodes: List<ComponentNode>,
    isNeedReverseAtMedium: Boolean = true,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode {
    val type = ComponentTypes.HomeHeader
    val properties = HomeHeaderProperties(nodes = nodes, isNeedReverseAtMedium = isNeedReverseAtMedium)
    // If the encoded element is not a JSON object, the node gets an empty object instead of
    // failing the cast.
    val encoded = strJsonParser.encodeToJsonElement(HomeHeaderProperties.serializer(), properties) as? JsonObject
        ?: JsonObject(emptyMap())
    // Children come from applying content to a fresh ComponentSpace, separate from the nodes kept
    // inside properties.
    val children = ComponentSpace().apply(content).build()
    return ComponentNode(name, type, encoded, children)
}
