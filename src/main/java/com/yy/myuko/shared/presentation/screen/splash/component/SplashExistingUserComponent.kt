/*
 * Defines the SplashExistingUser dynamic-layout component: a builder extension that creates its
 * node, a type key, and a registry function that adds a leaf component implementation. On render,
 * the component resolves its properties, provides them through LocalProperties, then reads the
 * "existingUser" flow from LocalBindsValue. It collects that flow and passes the current
 * SplashConfig.ExistingUserSplash to the SplashExistingUser overload that takes that value.
 * Property parsing for composition and for decodeProperties shares one ParsedPropertiesCache held
 * by the component instance.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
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
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.splash.SplashConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.reflect.KClass

/**
 * Builds a node of the SplashExistingUser type; with no arguments the node has a null id and an
 * empty content block.
 */
internal fun ComponentBuilder.SplashExistingUser(
    id: String? = null,
    content: ComponentSpace.() -> Unit = {}
): ComponentNode = ComponentTypes.SplashExistingUser(id, content)

val ComponentTypes.SplashExistingUser: ComponentType by componentTypeAny()

/**
 * The anonymous object below is handed to the registry through the unary plus operator of the
 * receiver scope.
 */
fun ComponentRegistry.SplashExistingUser() {
    val splashExistingUser = ComponentTypes.SplashExistingUser
    val leafCategory = ComponentCategory.Leaf
    +object : DynamicComponent<ComponentProperties>() {
        override val type = splashExistingUser
        override val category: ComponentCategory = leafCategory
        override val descriptor: ComponentDescriptor? = null
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        // Both rememberProperties and decodeProperties parse through this cache's getOrParse, so
        // the two paths share parsed results.
        private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()

        // No descriptor for the base properties type; otherwise the polymorphic one, or null if unavailable
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                return@lazy null
            }
            // runCatching turns any exception thrown while building the polymorphic descriptor
            // into a null descriptor.
            runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
        }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val json = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties.Companion
            } else {
                // Keyed on the node's JSON, so parsing reruns only when the current node's
                // properties object changes.
                remember(json) {
                    propertiesCache.getOrParse(json) { Json.decodeFromJsonElement<ComponentProperties>(it) }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            // Child reads of the properties getter pick up this value instead of parsing again.
            CompositionLocalProvider(LocalProperties provides properties) {
                val bindsValue = LocalBindsValue.current
                val valueState = remember("existingUser") {
                    // A missing key casts to null and ends in the error below, so the bound values
                    // must contain "existingUser" before rendering.
                    bindsValue.valueStates["existingUser"] as MutableStateFlow<*>?
                } ?: error("No value found for key: existingUser")
                // Collecting the flow as state makes this composable recompose whenever the flow
                // emits a new value.
                val state = valueState.collectAsState()
                val existingUser = remember("existingUser") {
                    derivedStateOf { state.value as SplashConfig.ExistingUserSplash? }
                }.value
                // The collected value must be a non-null ExistingUserSplash here; a null value
                // makes the not-null assertion throw.
                SplashExistingUser(existingUser!!)
            }
        }

        // Non-composable counterpart of rememberProperties that skips remember.
        override fun decodeProperties(properties: JsonObject): ComponentProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties.Companion
            }
            return propertiesCache.getOrParse(properties) { Json.decodeFromJsonElement<ComponentProperties>(it) }
        }

        // Prefers the properties provided by an enclosing Render
        override val properties: ComponentProperties
            @Composable get() = LocalProperties.current ?: rememberProperties()
    }
}
