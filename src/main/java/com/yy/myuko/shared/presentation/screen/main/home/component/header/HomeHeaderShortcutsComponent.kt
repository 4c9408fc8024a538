package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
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
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlin.reflect.KClass

val ComponentTypes.HomeHeaderShortcuts by componentTypeAny()

fun ComponentRegistry.HomeHeaderShortcuts() {
    +object : DynamicComponent<ComponentProperties> {
        override val type = ComponentTypes.HomeHeaderShortcuts
        override val category = ComponentCategory.Leaf
        override val descriptor = ComponentDescriptor(
            name = "HomeHeaderShortcuts",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        )
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        private val propertiesCache = ParsedPropertiesCache()

        // No descriptor for the untyped base properties; otherwise null when none can be built
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            if (propertyType == ComponentProperties::class) {
                return@lazy null
            }
            runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
        }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val properties = currentNode.properties
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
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
                val router = LocalEventRouter.current
                val id = LocalComponentNode.current.id ?: ""

                val categoryBinds = LocalBindsValue.current
                val categoryFlow = checkNotNull(
                    remember("currentCategoryId") {
                        categoryBinds.valueStates["currentCategoryId"] as MutableStateFlow<Any?>?
                    }
                ) { "No value found for key: currentCategoryId" }
                val categoryState = categoryFlow.collectAsState()
                val currentCategoryId = remember("currentCategoryId") {
                    derivedStateOf { categoryState.value as String? }
                }.value

                val unreadBinds = LocalBindsValue.current
                val unreadFlow = checkNotNull(
                    remember("subscriptionUnreadCount") {
                        unreadBinds.valueStates["subscriptionUnreadCount"] as MutableStateFlow<Any?>?
                    }
                ) { "No value found for key: subscriptionUnreadCount" }
                val unreadState = unreadFlow.collectAsState()
                val unreadCount = remember("subscriptionUnreadCount") {
                    derivedStateOf { unreadState.value as Int? }
                }.value!!

                val onEvent = remember(router, id) {
                    { event: HomeUiEvent -> router.dispatch(id, event) }
                }
                HomeHeaderShortcuts(currentCategoryId, unreadCount, onEvent)
            }
        }

        override fun decodeProperties(properties: JsonObject): ComponentProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties
            }
            return propertiesCache.getOrParse(properties) {
                Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
            }
        }

        override val properties: ComponentProperties
            @Composable get() = LocalProperties.current as? ComponentProperties ?: rememberProperties()
    }
}

fun ComponentBuilder.HomeHeaderShortcuts(
    id: String? = null,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentTypes.HomeHeaderShortcuts(id, content)
