/*
 * Registers a leaf dynamic-layout component that turns a node's JSON properties into a
 * SplashButton, and offers a builder that produces such nodes. During Render the registered object
 * decodes properties through its cache and exposes them through LocalProperties. Each click goes
 * to the event router as a SplashButtonEvent under the node's id. The builder runs the other way,
 * encoding SplashButtonProperties to JSON and packing it with any children into a ComponentNode.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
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
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

val ComponentTypes.SplashButton: ComponentType by componentType()

/**
 * Passes a new anonymous DynamicComponent to the registry's unary plus operator.
 */
fun ComponentRegistry.SplashButton() {
    +object : DynamicComponent<SplashButtonProperties>() {
        override val type = ComponentTypes.SplashButton
        override val category: ComponentCategory = ComponentCategory.Leaf
        override val descriptor: ComponentDescriptor? = ComponentDescriptor(
            "SplashButton",
            group = ComponentGroup.Other,
            category = category,
            events = listOf(SplashButtonEvent::class)
        )
        val propertyType = SplashButtonProperties::class
        // The registered object holds this cache, so Render and decodeProperties share parsed
        // results for every node of this type.
        private val propertiesCache = ParsedPropertiesCache<SplashButtonProperties>()

        // Computed once on first access; if getting the serializer's descriptor throws, the result
        // is null instead of an exception.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                runCatching { SplashButtonProperties.serializer().descriptor }.getOrNull()
            }
        }

        @Composable
        private fun rememberProperties(): SplashButtonProperties {
            val properties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                // Components without own properties use the shared companion instance
                ComponentProperties as SplashButtonProperties
            } else {
                // Keyed on the raw JSON object, so recompositions with unchanged properties skip
                // even the cache lookup.
                remember(properties) {
                    propertiesCache.getOrParse(properties) {
                        propertiesJson.decodeFromJsonElement<SplashButtonProperties>(it)
                    }
                }
            }
        }

        @Composable
        override fun Render() {
            val currentProperties = rememberProperties()
            // Providing the decoded value lets the properties getter below read it from
            // LocalProperties instead of decoding again, and properties.text relies on that.
            CompositionLocalProvider(LocalProperties provides currentProperties) {
                val router = LocalEventRouter.current
                // A node without an id is dispatched under an empty string.
                val id = LocalComponentNode.current.id ?: ""
                SplashButton(
                    text = properties.text,
                    onClick = { event -> router.dispatch(id, event) }
                )
            }
        }

        // Non-composable decoding path that uses the same cache as rendering.
        override fun decodeProperties(properties: JsonObject): SplashButtonProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties as SplashButtonProperties
            }
            return propertiesCache.getOrParse(properties) {
                propertiesJson.decodeFromJsonElement<SplashButtonProperties>(it)
            }
        }

        override val properties: SplashButtonProperties
            // The safe cast guards against LocalProperties holding another type's properties, for
            // example from an enclosing component; in that case the current node's JSON is decoded
            // instead.
            @Composable get() = LocalProperties.current as? SplashButtonProperties ?: rememberProperties()
    }
}

internal fun ComponentBuilder.SplashButton(
    id: String? = null,
    text: String,
    content: ComponentSpace.() -> Unit = {}
): ComponentNode {
    val type = ComponentTypes.SplashButton
    val properties = SplashButtonProperties(text)
    // A serialized data class normally becomes a JSON object such as {"text": "Start"}; any other
    // element falls back to an empty object.
    val json = strJsonParser.encodeToJsonElement(properties) as? JsonObject ?: JsonObject(emptyMap())
    val space = ComponentSpace()
    // Running content before build collects any child nodes declared in the lambda.
    space.content()
    val children = space.build()
    return ComponentNode(id, type.type, json, children)
}
