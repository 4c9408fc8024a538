/*
 * Registers an anonymous leaf DynamicComponent that renders the BangdanBlockIcon composable from a
 * dynamic layout node. Node properties arrive as a JsonObject and are decoded with propertiesJson
 * into DynamicIconProps. The result is kept in a ParsedPropertiesCache that both the composable
 * and the non-composable decode paths share. Render decodes once and publishes the result through
 * LocalProperties. Inside that scope the properties getter reads the value back instead of parsing
 * again and passes its three colours to the icon.
 */
package com.yy.myuko.shared.presentation.res.icon.dynamic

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
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlin.reflect.KClass

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

val ComponentTypes.BangdanBlockIcon: ComponentType by componentType()

/**
 * Builds the component object and hands it to the receiver's unary plus operator. Each call
 * creates a new object with its own cache.
 */
fun ComponentRegistry.BangdanBlockIcon() {
    +object : DynamicComponent<DynamicIconProps>() {
        override val type: ComponentType = ComponentTypes.BangdanBlockIcon
        override val category: ComponentCategory = ComponentCategory.Leaf
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<DynamicIconProps> = DynamicIconProps::class
        // Both parsing paths, rememberProperties and decodeProperties, go through this one cache.
        private val propertiesCache = ParsedPropertiesCache<DynamicIconProps>()

        // Serializer descriptor of the props type, or null when it cannot be obtained
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                return@lazy null
            }
            // runCatching turns a failure to obtain the serializer into null instead of a thrown
            // exception.
            runCatching { DynamicIconProps.serializer().descriptor }.getOrNull()
        }

        @Composable
        private fun rememberProperties(): DynamicIconProps {
            val nodeProperties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties as DynamicIconProps
            } else {
                // Because remember is keyed on the node's properties, the parse re-runs only when
                // that JsonObject changes between recompositions.
                remember(nodeProperties) {
                    propertiesCache.getOrParse(nodeProperties) {
                        propertiesJson.decodeFromJsonElement<DynamicIconProps>(it)
                    }
                }
            }
        }

        @Composable
        override fun Render() {
            val rememberedProperties = rememberProperties()
            CompositionLocalProvider(LocalProperties provides rememberedProperties) {
                // Inside the provider, properties resolves to rememberedProperties.
                BangdanBlockIcon(
                    brandColor = properties.mainColor,
                    textAndIconColorPrimary = properties.secondColor,
                    tint = properties.thirdColor,
                )
            }
        }

        // Non-composable counterpart of rememberProperties, with the same special case and the
        // same cache. Decoding errors from propertiesJson propagate to the caller, because nothing
        // here catches them.
        override fun decodeProperties(properties: JsonObject): DynamicIconProps {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties as DynamicIconProps
            }
            return propertiesCache.getOrParse(properties) {
                propertiesJson.decodeFromJsonElement<DynamicIconProps>(it)
            }
        }

        // Props provided by an enclosing Render take precedence over parsing the node again
        override val properties: DynamicIconProps
            // The as? cast gives null when an enclosing provider holds props of another type, and
            // the getter then falls back to parsing this node.
            @Composable get() = LocalProperties.current as? DynamicIconProps ?: rememberProperties()
    }
}
