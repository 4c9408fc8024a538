/*
 * Registers a leaf dynamic-layout component that draws BottomPlayCount for the film bound under
 * the "film" key. The registration pairs the type key declared below with an anonymous
 * DynamicComponent and adds it to the registry. Because propertyType is the base
 * ComponentProperties, every properties path returns the ComponentProperties value as it stands
 * instead of decoding node JSON. Render provides those properties through LocalProperties, reads
 * the "film" flow from LocalBindsValue, and passes its current FilmUiModel to BottomPlayCount.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KClass

val ComponentTypes.BottomPlayCount: ComponentType by componentTypeAny()

/**
 * The unary plus adds the anonymous component below to this registry, paired with the
 * BottomPlayCount type key.
 */
fun ComponentRegistry.BottomPlayCount() {
    val componentType = ComponentTypes.BottomPlayCount
    val componentCategory = ComponentCategory.Leaf
    +object : DynamicComponent<ComponentProperties>() {
        override val type: ComponentType = componentType
        override val category: ComponentCategory = componentCategory
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        // rememberProperties and decodeProperties share this cache, and both call getOrParse with
        // the same polymorphic decoder.
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // This is computed lazily on first access; with propertyType equal to the base class it is
        // always null.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            // The base properties type has no descriptor of its own
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                // runCatching turns a failure to build the polymorphic descriptor into null.
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val properties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                // This returns the ComponentProperties value itself, so the node's properties JSON
                // is read but never decoded here.
                ComponentProperties as ComponentProperties
            } else {
                // Keying on the node's JsonObject reuses the parsed result across recompositions
                // and parses again only when the node's properties change.
                remember(properties) {
                    propertiesCache.getOrParse(properties) {
                        Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
                    }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            CompositionLocalProvider(LocalProperties provides properties) {
                val bindsValue = LocalBindsValue.current
                // The constant "film" key means the map lookup runs once for this call site, so a
                // later replacement of bindsValue is not picked up; a missing key gives null and
                // the elvis throws.
                val flow = remember("film") { bindsValue.valueStates["film"] }
                    ?: error("No value found for key: film")
                // Each emission of the flow updates this state and recomposes the block.
                val state = flow.collectAsState()
                // The !! throws when the flow currently holds null, so the binding must carry a
                // FilmUiModel before this point renders.
                val film = remember("film") { derivedStateOf { state.value as FilmUiModel? } }.value!!
                BottomPlayCount(film)
            }
        }

        // This is the non-composable counterpart of rememberProperties and follows the same
        // base-type shortcut.
        override fun decodeProperties(properties: JsonObject): ComponentProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties as ComponentProperties
            }
            return propertiesCache.getOrParse(properties) {
                Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
            }
        }

        override val properties: ComponentProperties
            // Inside Render this reads the value provided above; elsewhere, or if the local holds
            // no ComponentProperties, it falls back to rememberProperties.
            @Composable get() = LocalProperties.current ?: rememberProperties()
    }
}
