/*
 * Registers a leaf component called LoadMoreButton with the dynamic layout registry and renders it
 * as a load-more button. The JSON properties of a node are decoded into LoadMoreButtonProperties
 * through this component's own ParsedPropertiesCache. In composition, the decoded object is also
 * remembered against that JSON object. Render decodes the properties, provides them through
 * localProperties, and builds a click callback. The callback sends LoadMoreButtonEvent values to
 * the event router, tagged with the current node's id.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.localComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.localEventRouter
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties as localProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.getCurrentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlin.reflect.KClass
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject

public val ComponentTypes.LoadMoreButton: ComponentType by componentType()

/**
 * Each call adds a new component object through +=, so each registration gets its own properties
 * cache.
 */
public fun ComponentRegistry.LoadMoreButton() {
  val componentType = ComponentTypes.LoadMoreButton

  // LoadMoreButtonEvent is the only event class declared for this component.
  val descriptor = ComponentDescriptor(
    name = "LoadMoreButton",
    category = ComponentCategory.Leaf,
    group = ComponentGroup.Other,
    events = listOf(LoadMoreButtonEvent::class),
  )

  this += object : DynamicComponent<LoadMoreButtonProperties>() {
    override val type: ComponentType = componentType
    override val category: ComponentCategory = ComponentCategory.Leaf
    override val descriptor: ComponentDescriptor = descriptor
    val propertyType: KClass<LoadMoreButtonProperties> = LoadMoreButtonProperties::class
    private val propertiesCache = ParsedPropertiesCache<LoadMoreButtonProperties>()

    // Built on first access; runCatching turns any failure to obtain the serializer descriptor
    // into null.
    override val propertiesDescriptor: SerialDescriptor? by lazy {
      if (propertyType == ComponentProperties::class) null
      else runCatching { LoadMoreButtonProperties.serializer().descriptor }.getOrNull()
    }

    // Decodes properties outside composition through the same cache that Render uses.
    override fun decodeProperties(properties: JsonObject): LoadMoreButtonProperties {
      return when (propertyType) {
        ComponentProperties::class -> ComponentProperties as LoadMoreButtonProperties

        else -> {
          propertiesCache.getOrParse(properties) {
            propertiesJson.decodeFromJsonElement(
              LoadMoreButtonProperties.serializer(),
              it,
            )
          }
        }
      }
    }

    override val properties: LoadMoreButtonProperties
      @Composable get() {
        val localProperties = localProperties.current
        // Falls back to decoding the current node's JSON when the local value is absent or belongs
        // to another component's properties type.
        return localProperties as? LoadMoreButtonProperties ?: rememberProperties()
      }

    @Composable
    private fun rememberProperties(): LoadMoreButtonProperties {
      val properties = getCurrentNode().properties
      return when (propertyType) {
        ComponentProperties::class -> ComponentProperties as LoadMoreButtonProperties

        else -> remember(properties) {
          propertiesCache.getOrParse(properties) {
            propertiesJson.decodeFromJsonElement(
              LoadMoreButtonProperties.serializer(),
              it,
            )
          }
        }
      }
    }

    @Composable
    override fun Render() {
      val props = rememberProperties()
      // Inside this block, the properties getter sees props through localProperties, so the lines
      // below read the object that was just decoded.
      CompositionLocalProvider(localProperties provides props) {
        val router = localEventRouter.current
        // An empty string is used as the section id when the node has no id.
        val sectionId = localComponentNode.current.id ?: ""
        val icon = properties.icon
        val text = properties.text
        // Forwards button events to the router for this node
        val onClick: (LoadMoreButtonEvent) -> Unit = remember(router, sectionId) {
          { event: LoadMoreButtonEvent -> router.dispatch(sectionId, event) }
        }
        // Draws the button with the decoded icon and text and the routing click callback.
        LoadMoreButton(icon, text, onClick)
      }
    }
  }
}
