/*
 * Registers a dynamic-layout leaf component that draws the splash pager indicator, and adds a
 * builder function that places it in a layout tree. When it renders, it resolves the node's
 * properties and publishes them through LocalProperties. It then reads the "pageState" flow from
 * the bound values and hands the collected PagerState to the SplashPagerSlider composable.
 * Property parsing on both the composable and non-composable paths goes through one cache owned by
 * the registered object. Because propertyType is the plain ComponentProperties class, both paths
 * return the ComponentProperties object without reading the JSON.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.currentNode
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Declared as an extension on ComponentTypes, so the registry entry and the builder function refer
 * to the same type value.
 */
val ComponentTypes.SplashPagerSlider: ComponentType by componentTypeAny()

/**
 * Registers the splash pager slider as a leaf component bound to the "pageState" value.
 */
fun ComponentRegistry.SplashPagerSlider() {
    +object : DynamicComponent<ComponentProperties>() {
        override val type: ComponentType = ComponentTypes.SplashPagerSlider
		override val category: ComponentCategory = ComponentCategory.Leaf

		override val descriptor: ComponentDescriptor? =
		    null

		val propertyType: KClass<ComponentProperties> = ComponentProperties::class

        // Used by both rememberProperties and decodeProperties, so the composable and
        // non-composable paths share one parse cache.
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // No descriptor when the component uses the plain ComponentProperties type.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                // If building the polymorphic descriptor throws, runCatching turns the failure
                // into a null descriptor instead of an exception.
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val properties: JsonObject = currentNode.properties
            // propertyType is fixed to ComponentProperties::class, so this branch returns the
            // singleton and the node's JSON is never decoded.
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                // Keyed on the node's JsonObject, so a new properties object repeats the cache
                // lookup and recomposition with the same object reuses the result.
                remember(properties) {
                    propertiesCache.getOrParse(properties) { json ->
                        Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), json)
                    }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties: ComponentProperties = rememberProperties()

            // The properties are provided here so that nested reads of the properties getter get
            // these values instead of parsing again.
            CompositionLocalProvider(LocalProperties provides properties) {
                val bindsValue: BindsValue = LocalBindsValue.current
                // The key is a constant, so the lookup runs once for this slot, and a missing
                // "pageState" entry stops rendering with an IllegalStateException from error().
                val pageStateFlow = remember("pageState") {
                    bindsValue.valueStates["pageState"] as MutableStateFlow<*>?
                } ?: error("No value found for key: pageState")
                // Collecting the flow makes this component recompose whenever a new value is
                // emitted into the binding.
                val pageStateValue = pageStateFlow.collectAsState()
                // derivedStateOf casts the collected value to PagerState, so readers are notified
                // only when the cast result changes.
                val pageState: PagerState? by remember("pageState") {
                    derivedStateOf { pageStateValue.value as PagerState? }
                }

                SplashPagerSlider(pageState!!)
            }
        }

        // This is the non-composable counterpart of rememberProperties, with the same plain-type
        // short-circuit and the same cache.
        override fun decodeProperties(properties: JsonObject): ComponentProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties
            }
            return propertiesCache.getOrParse(properties) { json ->
                Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), json)
            }
        }

        // Prefers properties provided by an enclosing Render, otherwise parses the current node's.
        override val properties: ComponentProperties
            @Composable get() = LocalProperties.current ?: rememberProperties()
    }
}

/**
 * Delegates to ComponentBuilder.invoke with this component's type. The content lambda fills the
 * node's child space, but Render never draws children.
 */
internal fun ComponentBuilder.SplashPagerSlider(
	nodeId: String? = null,
	content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentTypes.SplashPagerSlider(nodeId, content)
