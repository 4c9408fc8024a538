/*
 * Registers the auth background icon as a leaf dynamic-layout component and gives builders a
 * shortcut to add it. The registered component resolves its properties from the current node's
 * JSON through a parsed-properties cache. While it renders the screen's AuthBackgroundIcon
 * composable, it exposes those properties through LocalProperties. When the properties type is the
 * base ComponentProperties, no parsing happens at all.
 */
@file:JvmName("AuthBackgroundIconComponentKt")

package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.getCurrentNode
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

import kotlin.reflect.KClass

/**
 * Builder shortcut that delegates to the component type to create a node with an optional id and
 * child content.
 */
internal fun ComponentBuilder.AuthBackgroundIcon(id: String? = null, content: ComponentSpace.() -> Unit = {  }): ComponentNode = ComponentTypes.AuthBackgroundIcon(id, content)
/**
 * The unary plus adds this anonymous component to the registry.
 */
fun ComponentRegistry.AuthBackgroundIcon() { +object : DynamicComponent<ComponentProperties>() {
    override val type: ComponentType = ComponentTypes.AuthBackgroundIcon
    override val category: ComponentCategory = ComponentCategory.Leaf
    override val descriptor: ComponentDescriptor? = null

    // Cache for parsed properties to avoid repeated deserialization
    private val propertiesCache = ParsedPropertiesCache<ComponentProperties>()
    // Selects the branch in propertiesDescriptor, rememberProperties and decodeProperties. When it
    // is the base ComponentProperties class, the properties are the ComponentProperties value
    // itself and no JSON is read.
    val propertyType: KClass<ComponentProperties> = ComponentProperties::class

    /**
     * SerialDescriptor of the properties type; null when the component uses the base properties type
     * or when no descriptor can be built.
     */
    override val propertiesDescriptor: SerialDescriptor? by lazy {
        if (propertyType == ComponentProperties::class) {
            null
        } else {
            runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
        }
    }

    @Composable
    private fun rememberProperties(): ComponentProperties {
        // Read on every recomposition so that remember below can key on the node's current JSON.
        val json = getCurrentNode().properties
        return if (propertyType == ComponentProperties::class) {
            ComponentProperties
        } else {
            // Re-parse only when the node's JSON changes
            remember(json) {
                propertiesCache.getOrParse(json) {
                    // Unknown keys in the node JSON are ignored rather than failing the decode,
                    // and the polymorphic serializer chooses the concrete properties subclass from
                    // the JSON.
                    Json { ignoreUnknownKeys = true }.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
                }
            }
        }
    }

    @Composable
    override fun Render() {
        // Provides the resolved properties so that the icon composable and any property reads
        // during rendering get them from LocalProperties.
        CompositionLocalProvider(LocalProperties provides rememberProperties()) {
            // The screen's background icon composable, not the registry extension of the same name
            com.yy.myuko.shared.presentation.screen.auth.AuthBackgroundIcon()
        }
    }

    override val properties: ComponentProperties
        // Inside Render the provided value is used. Outside it, or when nothing is provided, the
        // properties are resolved again through rememberProperties.
        @Composable
        get() = LocalProperties.current ?: rememberProperties()

    // Non-composable path for callers that hold raw JSON. It mirrors rememberProperties without
    // remember and uses the same ignoreUnknownKeys setting.
    override fun decodeProperties(properties: JsonObject): ComponentProperties {
        return if (propertyType == ComponentProperties::class) {
            ComponentProperties
        } else {
            // Used outside of composition; the cache still returns the parsed object for unchanged JSON
            propertiesCache.getOrParse(properties) {
                Json { ignoreUnknownKeys = true }.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
            }
        }
    }
} }

/**
 * Type key shared by the builder shortcut and the registered component's type.
 */
val ComponentTypes.AuthBackgroundIcon: ComponentType by componentTypeAny()
