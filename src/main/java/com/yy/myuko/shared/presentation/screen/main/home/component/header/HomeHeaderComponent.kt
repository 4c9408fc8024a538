package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KClass

val ComponentTypes.HomeHeader: ComponentType by componentType()

fun ComponentRegistry.HomeHeader() {
    +object : DynamicComponent {
      override val type: ComponentType = ComponentTypes.HomeHeader
      override val category: ComponentCategory = ComponentCategory.Leaf
      override val descriptor: ComponentDescriptor? = null
      val propertyType: KClass<HomeHeaderProperties> = HomeHeaderProperties::class
      private val propertiesCache = ParsedPropertiesCache()

      // No descriptor for the plain base properties type or when the serializer is unavailable
      override val propertiesDescriptor: SerialDescriptor? by lazy {
        if (propertyType == ComponentProperties::class) {
          return@lazy null
        }
        runCatching { HomeHeaderProperties.serializer().descriptor }.getOrNull()
      }

      @Composable
      private fun rememberProperties(): ComponentProperties {
        val nodeProperties = currentNode.properties
        return if (propertyType == ComponentProperties::class) {
          ComponentProperties as HomeHeaderProperties
        } else {
          // Re-parse only when the node's raw properties change
          remember(nodeProperties) {
            // The cache lives as long as this component object, so it spans every node rendered by
            // it, while remember only covers one composition slot.
            propertiesCache.getOrParse(nodeProperties) {
              propertiesJson.decodeFromJsonElement(HomeHeaderProperties.serializer(), it)
            }
          }
        }
      }

      @Composable
      override fun Render() {
        val remembered = rememberProperties()
        // Providing the parsed properties here lets the `this.properties` reads below return them
        // through LocalProperties instead of parsing the node again.
        CompositionLocalProvider(LocalProperties provides remembered) {
          HomeHeader(
              nodes = (this.properties as HomeHeaderProperties).nodes,
              isNeedReverseAtMedium = (this.properties as HomeHeaderProperties).isNeedReverseAtMedium,
          )
        }
      }

      override fun decodeProperties(properties: JsonObject): ComponentProperties {
        if (propertyType == ComponentProperties::class) {
          return ComponentProperties as HomeHeaderProperties
        }
        // Uses the same cache as rememberProperties, so decoding here and rendering the same raw
        // JSON share one parse.
        return propertiesCache.getOrParse(properties) {
          propertiesJson.decodeFromJsonElement(HomeHeaderProperties.serializer(), it)
        }
      }

      // Prefers properties provided by an enclosing Render, otherwise parses them from the current node
      override val properties: ComponentProperties
        // A value of any other properties type in LocalProperties fails the safe cast, so the
        // properties are then parsed from the current node.
        @Composable get() = LocalProperties.current as? HomeHeaderProperties ?: rememberProperties()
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
    // Falls back to an empty JsonObject when the encoded element is not an object, so
    // ComponentNode always receives an object.
    val encoded = strJsonParser.encodeToJsonElement(HomeHeaderProperties.serializer(), properties) as? JsonObject
        ?: JsonObject(emptyMap())
    // The content lambda runs on a fresh ComponentSpace, and the default empty lambda adds nothing
    // to it.
    val children = ComponentSpace().apply(content).build()
    return ComponentNode(name, type, encoded, children)
}
