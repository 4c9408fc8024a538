/*
 * Registers a leaf dynamic-layout component that draws a load-more button from a node's JSON
 * properties. Render decodes those properties through a per-component cache and publishes them in
 * LocalProperties. The properties getter then reads them back to get the icon and text. Clicks
 * become LoadMoreButtonEvent values, which go to the event router tagged with the node's id.
 * decodeProperties uses the same cache for callers outside composition.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.ranking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KClass

// Leaf component — does not accept children

public val ComponentTypes.LoadMoreButton2: ComponentType by componentType()

/**
 * Builds the type, category and descriptor once and adds one DynamicComponent to the registry
 * through plusAssign; the descriptor lists LoadMoreButtonEvent as the only event class the
 * component accepts.
 */
public fun ComponentRegistry.LoadMoreButton2(): Unit {
    val _type = ComponentTypes.LoadMoreButton2
    val _category = ComponentCategory.Leaf
    val _descriptor = ComponentDescriptor(
        name = "LoadMoreButton2",
        group = ComponentGroup.Other,
        category = _category,
        events = listOf(LoadMoreButtonEvent::class),
    )

    plusAssign(
        object : DynamicComponent<LoadMoreButtonProperties>() {
            override val type: ComponentType = _type
            override val category: ComponentCategory = _category
            override val descriptor: ComponentDescriptor = _descriptor

            val propertyType: KClass<LoadMoreButtonProperties> = LoadMoreButtonProperties::class
            // One cache instance is shared by rememberProperties and decodeProperties, so the
            // composable and non-composable decoding paths both go through it.
            private val propertiesCache = ParsedPropertiesCache<LoadMoreButtonProperties>()
            // Lazy, so the serializer descriptor is looked up once on first access; runCatching
            // turns a failing lookup into null instead of an exception.
            override val propertiesDescriptor: SerialDescriptor? by lazy {
                if (propertyType == ComponentProperties::class) {
                    null
                } else {
                    runCatching { LoadMoreButtonProperties.serializer().descriptor }.getOrNull()
                }
            }

            @Composable
            private fun rememberProperties(): LoadMoreButtonProperties {
                val node = currentNode
                val nodeProperties = node.properties
                return if (propertyType == ComponentProperties::class) {
                    ComponentProperties as LoadMoreButtonProperties
                } else {
                    // Keyed on the node's properties, so parsing re-runs only when that value
                    // changes between recompositions, not on every recomposition.
                    remember(nodeProperties) {
                        propertiesCache.getOrParse(nodeProperties) { element ->
                            propertiesJson.decodeFromJsonElement(
                                LoadMoreButtonProperties.serializer(),
                                element,
                            )
                        }
                    }
                }
            }

            @Composable
            override fun Render() {
                val p = rememberProperties()
                // Publishing p here lets the properties getter below find it in LocalProperties
                // instead of parsing a second time.
                CompositionLocalProvider(LocalProperties provides p) {
                    val router = LocalEventRouter.current
                // A node without an id still renders, using a fallback id instead of failing.
                val _componentId = LocalComponentNode.current.id ?: ""
                val icon = properties.icon
                val text = properties.text
                // Keyed on router and id, so the same lambda instance survives recompositions
                // until either of them changes.
                val onClick: (LoadMoreButtonEvent) -> Unit = remember(router, _componentId) {
                    { event: LoadMoreButtonEvent -> router.dispatch(_componentId, event) }
                }
                    // Calls the composable LoadMoreButton2 that takes icon, text and onClick, not
                    // this registry extension of the same name.
                    LoadMoreButton2(
                        imageUrl = icon,
                        text = text,
                        onEvent = onClick,
                    )
                }
            }

            // Decodes without composition, for callers that hold the raw JSON object rather than a
            // rendered node.
            override fun decodeProperties(properties: JsonObject): LoadMoreButtonProperties {
                if (propertyType == ComponentProperties::class) {
                    return ComponentProperties as LoadMoreButtonProperties
                }
                return propertiesCache.getOrParse(properties) { element ->
                    propertiesJson.decodeFromJsonElement(LoadMoreButtonProperties.serializer(), element)
                }
            }

            // Returns the LoadMoreButtonProperties already in LocalProperties when Render has
            // provided them. Otherwise it decodes from the current node via rememberProperties, so
            // it must be read inside composition.
            override val properties: LoadMoreButtonProperties
                @Composable get() {
                    val current = LocalProperties.current
                    return (current as? LoadMoreButtonProperties) ?: rememberProperties()
                }
        },
    )
}
