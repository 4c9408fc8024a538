/*
 * Declares the AuthTitle component type for the dynamic layout system and links its two sides.
 * Registration lets a parsed node of this type be rendered, and the builder turns typed arguments
 * into such a node. Both sides share AuthTitleProperties: the builder encodes them to JSON with
 * strJsonParser, and the registered factory receives them as typed properties.
 */
package com.yy.myuko.shared.presentation.screen.auth.component

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The delegated property supplies the type identity, and its type value is what the builder stores
 * in each node.
 */
val ComponentTypes.AuthTitle by componentType()

/**
 * Registers the AuthTitle leaf component, rendering [AuthTitle] from its parsed properties.
 */
fun ComponentRegistry.AuthTitle() {
    +buildDynamicComponent<AuthTitleProperties>(ComponentTypes.AuthTitle, ComponentCategory.Leaf) {
        AuthTitle(
            properties.mainTitleLines,
            properties.subTitleSegments,
            properties.showDecorIcon
        )
    }
}

internal fun ComponentBuilder.AuthTitle(
    name: String? = null,
    mainTitleLines: List<String>,
    subTitleSegments: Map<String, Boolean>,
    showDecorIcon: Boolean = false,
    content: ComponentSpace.() -> Unit = {}
): ComponentNode {
    val properties = AuthTitleProperties(mainTitleLines, subTitleSegments, showDecorIcon)
    // Properties that do not serialize to a JSON object fall back to an empty object
    val propertiesJson = strJsonParser.encodeToJsonElement(properties) as? JsonObject
        ?: JsonObject(emptyMap())
    // Child nodes come from running content on a fresh ComponentSpace and building it, so the
    // default empty lambda adds nothing to that space.
    val children = ComponentSpace().apply(content).build()
    return ComponentNode(name, ComponentTypes.AuthTitle.type, propertiesJson, children)
}
