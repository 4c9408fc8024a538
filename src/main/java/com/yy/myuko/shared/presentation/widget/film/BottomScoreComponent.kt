/*
 * Registers a leaf dynamic-layout component that renders BottomScore from the film bound under the
 * "film" key. A type key from componentTypeAny is attached to an anonymous DynamicComponent, which
 * the registry receives through unary plus. Since propertyType is the base ComponentProperties,
 * properties come back as the ComponentProperties value without JSON decoding. Render publishes
 * them in LocalProperties, collects the "film" flow from LocalBindsValue and hands the non-null
 * FilmUiModel to BottomScore.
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KClass

val ComponentTypes.BottomScore: ComponentType by componentTypeAny()

/**
 * Calling this adds one BottomScore component to the registry; each call builds a new instance
 * with its own cache.
 */
fun ComponentRegistry.BottomScore() {
    val componentType = ComponentTypes.BottomScore
    val componentCategory = ComponentCategory.Leaf
    +object : DynamicComponent<ComponentProperties>() {
        override val type: ComponentType = componentType
        override val category: ComponentCategory = componentCategory
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        // This cache is used by both the composable and the non-composable properties paths, and
        // only when propertyType is not the base class.
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // With the base class as propertyType this lazy value resolves to null on first read.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            // The base properties type has no descriptor of its own
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                // A descriptor that cannot be built yields null rather than an exception.
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val properties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                // For the base type, the properties from currentNode are ignored and the
                // ComponentProperties value is returned.
                ComponentProperties as ComponentProperties
            } else {
                // The remember key is the node's properties object, so a different object triggers
                // a cache lookup or parse.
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
                // The lookup is remembered under a fixed key and runs once here; an absent entry
                // ends in the error below.
                val flow = remember("film") { bindsValue.valueStates["film"] }
                    ?: error("No value found for key: film")
                // Collecting as state makes each new flow value recompose this content.
                val state = flow.collectAsState()
                // derivedStateOf casts the latest value to FilmUiModel?, and the !! throws if that
                // value is null.
                val film = remember("film") { derivedStateOf { state.value as FilmUiModel? } }.value!!
                BottomScore(film)
            }
        }

        // This is used outside composition and returns the same results as rememberProperties.
        override fun decodeProperties(properties: JsonObject): ComponentProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties as ComponentProperties
            }
            return propertiesCache.getOrParse(properties) {
                Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
            }
        }

        override val properties: ComponentProperties
            // This prefers the properties Render provided and recomputes them only when the local
            // holds none.
            @Composable get() = LocalProperties.current ?: rememberProperties()
    }
}
