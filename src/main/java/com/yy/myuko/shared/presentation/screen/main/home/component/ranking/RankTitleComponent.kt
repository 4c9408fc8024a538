/*
 * Registers a leaf dynamic-layout component that draws a ranking title from a node's JSON
 * properties. The registry extension builds an anonymous DynamicComponent whose type is the
 * RankTitle key declared below. Render parses the node properties through a ParsedPropertiesCache,
 * remembered per properties object, and publishes them in LocalProperties. It then reads
 * lineColor, text and icon through the properties getter. decodeProperties uses the same cache
 * outside composition.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.reflect.KClass

/**
 * The delegate supplies the ComponentType value that the registered component reports as its type.
 */
val ComponentTypes.RankTitle: ComponentType by componentType()

/**
 * Must be called on a ComponentRegistry, and the object is handed to that registry through its
 * unary plus operator.
 */
fun ComponentRegistry.RankTitle() {
    val rankTitle = ComponentTypes.RankTitle
    val leafCategory = ComponentCategory.Leaf
    +object : DynamicComponent<RankTitleProperties>() {
        override val type: ComponentType = rankTitle
        override val category: ComponentCategory = leafCategory
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<RankTitleProperties> = RankTitleProperties::class
        // Used by both rememberProperties and decodeProperties, so composable and non-composable
        // decoding go through the same getOrParse calls.
        private val propertiesCache = ParsedPropertiesCache<RankTitleProperties>()

        // No descriptor for the base properties type or when the serializer is unavailable
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                // runCatching turns a failed serializer lookup into a null descriptor instead of
                // an exception thrown during lazy initialisation.
                runCatching { RankTitleProperties.serializer().descriptor }.getOrNull()
            }
        }

        @Composable
        private fun rememberProperties(): RankTitleProperties {
            val nodeProperties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties as RankTitleProperties
            } else {
                // Keyed on nodeProperties, so a node whose properties change is parsed again,
                // while recompositions with the same properties reuse the remembered result.
                remember(nodeProperties) {
                    propertiesCache.getOrParse(nodeProperties) {
                        propertiesJson.decodeFromJsonElement<RankTitleProperties>(it)
                    }
                }
            }
        }

        @Composable
        override fun Render() {
            // The parsed properties are provided first so the properties getter inside this block
            // finds them in LocalProperties instead of parsing again.
            CompositionLocalProvider(LocalProperties provides rememberProperties()) {
                val lineColor = properties.lineColor

                // lineColor is passed by position as the color parameter of the screen-level
                // RankTitle.
                RankTitle(
                    lineColor,
                    text = properties.text,
                    icon = properties.icon,
                )
            }
        }

        // Counterpart of rememberProperties for code holding a JsonObject outside composition;
        // decoding errors from propertiesJson are not caught here.
        override fun decodeProperties(properties: JsonObject): RankTitleProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties as RankTitleProperties
            }
            return propertiesCache.getOrParse(properties) {
                propertiesJson.decodeFromJsonElement<RankTitleProperties>(it)
            }
        }

        // Properties provided by the enclosing composition take precedence over the parsed node properties
        override val properties: RankTitleProperties
            // The safe cast yields null when LocalProperties holds another type, and the getter
            // then falls back to parsing the current node.
            @Composable get() = LocalProperties.current as? RankTitleProperties ?: rememberProperties()
    }
}
