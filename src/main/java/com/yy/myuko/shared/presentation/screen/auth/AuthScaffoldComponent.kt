/*
 * Defines the AuthScaffold component type and two entry points for it: one builds a layout node,
 * and one registers how that node is rendered. The builder stores the background, icon, login and
 * register nodes as JSON properties and builds child nodes from a content block. The registration
 * adds an AuthScaffoldRender to the registry, with a Leaf descriptor listing AuthUiEvent and
 * AuthAction as its events.
 */
package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.json.JsonObject

/**
 * The builder uses this type's type value for the node, and the registration uses the type itself,
 * so both sides refer to the same delegated value.
 */
val ComponentTypes.AuthScaffold: ComponentType by componentType()

/**
 * Serializes the four section nodes through AuthScaffoldProperties. If encoding does not yield a
 * JsonObject, the node gets an empty object instead. Children come from running content on a fresh
 * ComponentSpace, and id may stay null.
 */
@Suppress("FunctionName")
internal fun ComponentBuilder.AuthScaffold(
    id: String? = null,
    backgroundBox: ComponentNode,
    icon: ComponentNode,
    loginSection: ComponentNode,
    registerSection: ComponentNode,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentNode(
    id = id,
    type = ComponentTypes.AuthScaffold.type,
    properties = strJsonParser.encodeToJsonElement(
        AuthScaffoldProperties.serializer(),
        AuthScaffoldProperties(
            backgroundBox = backgroundBox,
            icon = icon,
            loginSection = loginSection,
            registerSection = registerSection,
        ),
    ) as? JsonObject ?: JsonObject(emptyMap()),
    children = ComponentSpace().apply(content).build(),
)

/**
 * Each section block defaults to an empty lambda, so callers can register only the sections they
 * configure. Leaf is passed both to the render and to its descriptor, and the two should match.
 */
@Suppress("FunctionName")
fun ComponentRegistry.AuthScaffold(
    backgroundBox: ComponentRegistry.() -> Unit = {},
    icon: ComponentRegistry.() -> Unit = {},
    loginSection: ComponentRegistry.() -> Unit = {},
    registerSection: ComponentRegistry.() -> Unit = {},
) {
    +AuthScaffoldRender(
        type = ComponentTypes.AuthScaffold,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            name = "AuthScaffold",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(AuthUiEvent::class, AuthAction::class),
        ),
        backgroundBox = backgroundBox,
        icon = icon,
        loginSection = loginSection,
        registerSection = registerSection,
    )
}
