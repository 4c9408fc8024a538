package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.PaddingValues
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
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ParsedPropertiesCache
import com.yy.myuko.feature.dynamiclayout.models.getCurrentNode
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

val ComponentTypes.HomeContent: ComponentType by componentTypeAny()

fun ComponentRegistry.HomeContent() {
    val homeContentType = ComponentTypes.HomeContent
    val leafCategory = ComponentCategory.Leaf
    val homeContentDescriptor = ComponentDescriptor(
        name = "HomeContent",
        group = ComponentGroup.Other,
        category = leafCategory,
        events = listOf(HomeUiEvent::class),
    )
    +object : DynamicComponent<ComponentProperties> {
        // The node type string that the registry matches on. It must stay equal to the
        // ComponentTypes.HomeContent used by the builder below.
        override val type: String = homeContentType.value
        private val category: ComponentCategory = leafCategory
        private val descriptor: ComponentDescriptor = homeContentDescriptor
        val propertyType: KClass<ComponentProperties> = ComponentProperties::class
        private val propertiesCache = ParsedPropertiesCache()

        // Without a dedicated properties type there is nothing to describe.
        override val propertiesDescriptor: SerialDescriptor? by lazy {
            // propertyType is fixed to ComponentProperties::class here, so this yields null and no
            // schema is exposed.
            if (propertyType == ComponentProperties::class) {
                null
            } else {
                runCatching { PolymorphicSerializer(ComponentProperties::class).descriptor }.getOrNull()
            }
        }

        @Composable
        private fun rememberProperties(): ComponentProperties {
            val nodeProperties = getCurrentNode().properties
            // With the base properties type, every node resolves to the ComponentProperties object
            // and no JSON is decoded.
            return if (propertyType == ComponentProperties::class) {
                ComponentProperties
            } else {
                // Keyed on the node's JSON so parsing reruns only when it changes. The cache is
                // shared with decodeProperties.
                remember(nodeProperties) {
                    propertiesCache.getOrParse(nodeProperties) {
                        Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
                    }
                }
            }
        }

        @Composable
        override fun Render() {
            val properties = rememberProperties()
            // Nested reads of `properties` take this provided value instead of parsing again.
            CompositionLocalProvider(LocalProperties provides properties) {
                val eventRouter: EventRouter = LocalEventRouter.current
                // A node without an id still dispatches, using the empty id.
                val id = LocalComponentNode.current.id ?: ""

                val categoryContentBinds = LocalBindsValue.current
                // The constant key means the flow is looked up once for this slot, so a later
                // LocalBindsValue is not re-resolved. A missing key throws. A value of another
                // type fails the cast.
                val categoryContentFlow = remember("categoryContent") {
                    categoryContentBinds.valueStates["categoryContent"] as MutableStateFlow<*>?
                } ?: error("No value found for key: categoryContent")
                val categoryContentState = categoryContentFlow.collectAsState()
                val categoryModel = remember("categoryContent") {
                    // categoryContent must hold a non-null CategoryContentUiModel, or rendering
                    // throws.
                    derivedStateOf { categoryContentState.value as CategoryContentUiModel? }
                }.value!!

                val currentCategoryIdBinds = LocalBindsValue.current
                val currentCategoryIdFlow = remember("currentCategoryId") {
                    currentCategoryIdBinds.valueStates["currentCategoryId"] as MutableStateFlow<*>?
                } ?: error("No value found for key: currentCategoryId")
                val currentCategoryIdState = currentCategoryIdFlow.collectAsState()
                val currentCategoryId = remember("currentCategoryId") {
                    // A null category id is passed through unchanged.
                    derivedStateOf { currentCategoryIdState.value as String? }
                }.value

                val generationBinds = LocalBindsValue.current
                val generationFlow = remember("guessPaginationGeneration") {
                    generationBinds.valueStates["guessPaginationGeneration"] as MutableStateFlow<*>?
                } ?: error("No value found for key: guessPaginationGeneration")
                val generationState = generationFlow.collectAsState()
                val guessPaginationGeneration = remember("guessPaginationGeneration") {
                    // The generation and availability flags below may be null and are forwarded as
                    // they are.
                    derivedStateOf { generationState.value as Int? }
                }.value

                val availableBinds = LocalBindsValue.current
                val availableFlow = remember("guessPaginationAvailable") {
                    availableBinds.valueStates["guessPaginationAvailable"] as MutableStateFlow<*>?
                } ?: error("No value found for key: guessPaginationAvailable")
                val availableState = availableFlow.collectAsState()
                val guessPaginationAvailable = remember("guessPaginationAvailable") {
                    derivedStateOf { availableState.value as Boolean? }
                }.value

                val navPaddingBinds = LocalBindsValue.current
                val navPaddingFlow = remember("navPadding") {
                    navPaddingBinds.valueStates["navPadding"] as MutableStateFlow<*>?
                } ?: error("No value found for key: navPadding")
                val navPaddingState = navPaddingFlow.collectAsState()
                val navPadding = remember("navPadding") {
                    derivedStateOf { navPaddingState.value as PaddingValues? }
                }.value!!

                HomeContent(
                    model = categoryModel,
                    currentCategoryId = currentCategoryId,
                    guessPaginationGeneration = guessPaginationGeneration,
                    guessPaginationAvailable = guessPaginationAvailable,
                    navPadding = navPadding,
                    onEvent = { event -> eventRouter.dispatch(id, event) },
                )
            }
        }

        override fun decodeProperties(properties: JsonObject): ComponentProperties {
            if (propertyType == ComponentProperties::class) {
                return ComponentProperties
            }
            // Shares propertiesCache with rememberProperties, so identical JSON is decoded once.
            return propertiesCache.getOrParse(properties) {
                Json.decodeFromJsonElement(PolymorphicSerializer(ComponentProperties::class), it)
            }
        }

        // Prefer the properties already provided by an enclosing Render.
        override val properties: ComponentProperties
            // Falls back to parsing when no enclosing Render has provided a ComponentProperties
            // value.
            @Composable
            get() = LocalProperties.current as? ComponentProperties ?: rememberProperties()
    }
}

fun ComponentBuilder.HomeContent(
    id: String? = null,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentTypes.HomeContent(id, content)
