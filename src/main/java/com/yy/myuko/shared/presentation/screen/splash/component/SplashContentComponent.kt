/*
 * Declares the SplashContent component type and two ways to create it. A registry entry adds a
 * leaf SplashContentComponent that holds the two slot lambdas. A builder produces a ComponentNode
 * whose properties carry the new-user and existing-user child nodes, encoded as JSON.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

public val ComponentTypes.SplashContent: ComponentType by componentType()

/**
 * Adds the component with a null key; both slot lambdas default to empty.
 */
public fun ComponentRegistry.SplashContent(
  newUserGuide: ComponentRegistry.() -> Unit = {},
  existingUser: ComponentRegistry.() -> Unit = {},
) {
  +SplashContentComponent(ComponentTypes.SplashContent, ComponentCategory.Leaf, null, newUserGuide, existingUser)
}

internal fun ComponentBuilder.SplashContent(
  key: String? = null,
  newUserGuide: ComponentNode,
  existingUser: ComponentNode,
  content: ComponentSpace.() -> Unit = {},
): ComponentNode {
  val properties = SplashContentProperties(
    newUserGuide = newUserGuide,
    existingUser = existingUser,
  )
  // Properties that do not encode to an object fall back to an empty one.
  val encoded = strJsonParser.encodeToJsonElement(properties) as? JsonObject ?: JsonObject(emptyMap())
  // Children come only from the content block; the two slot nodes travel in the encoded
  // properties, not in this list.
  val space = ComponentSpace()
  space.content()
  val children = space.build()
  return ComponentNode(key, ComponentTypes.SplashContent.type, encoded, children)
}
