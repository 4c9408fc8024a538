/*
 * Registers a dynamic-layout component whose render body turns five bound values into arguments
 * for the HomeContent composable. Each value is looked up by key in LocalBindsValue as a
 * MutableStateFlow, collected as Compose state, and cast to its expected type. Events raised by
 * the composable go to the event router, tagged with this node's id. The builder extension at the
 * end lets a layout tree add a HomeContent node of the same type.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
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
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Both the registry entry and the builder extension below refer to this type, so they always
 * match.
 */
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
    +buildDynamicComponent<ComponentProperties>(homeContentType, leafCategory, homeContentDescriptor) {
        val eventRouter: EventRouter = LocalEventRouter.current
        // A node without an id dispatches its events under the empty string.
        val id = LocalComponentNode.current.id ?: ""

        val categoryContentBinds = LocalBindsValue.current
        // The remember key is a constant, so the flow is looked up once and then kept across
        // recompositions. A missing key throws IllegalStateException naming the key, while a value
        // of another type fails the cast instead.
        val categoryContentFlow = remember("categoryContent") {
            categoryContentBinds.valueStates["categoryContent"] as MutableStateFlow<*>?
        } ?: error("No value found for key: categoryContent")
        // Recomposes whenever the flow emits, starting from its current value.
        val categoryContentState = categoryContentFlow.collectAsState()
        // The double-bang makes a null category model throw, whereas the next three values stay
        // nullable and are passed on as null.
        val categoryModel = remember("categoryContent") {
            derivedStateOf { categoryContentState.value as CategoryContentUiModel? }
        }.value!!

        // The same lookup, collect and cast steps repeat below for currentCategoryId,
        // guessPaginationGeneration, guessPaginationAvailable and navPadding.
        val currentCategoryIdBinds = LocalBindsValue.current
        val currentCategoryIdFlow = remember("currentCategoryId") {
            currentCategoryIdBinds.valueStates["currentCategoryId"] as MutableStateFlow<*>?
        } ?: error("No value found for key: currentCategoryId")
        val currentCategoryIdState = currentCategoryIdFlow.collectAsState()
        val currentCategoryId = remember("currentCategoryId") {
            derivedStateOf { currentCategoryIdState.value as String? }
        }.value

        val generationBinds = LocalBindsValue.current
        val generationFlow = remember("guessPaginationGeneration") {
            generationBinds.valueStates["guessPaginationGeneration"] as MutableStateFlow<*>?
        } ?: error("No value found for key: guessPaginationGeneration")
        val generationState = generationFlow.collectAsState()
        val guessPaginationGeneration = remember("guessPaginationGeneration") {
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
        // Like the category model, padding must be non-null or rendering throws.
        val navPadding = remember("navPadding") {
            derivedStateOf { navPaddingState.value as PaddingValues? }
        }.value!!

        // The generation counter becomes loadMoreKey and the availability flag becomes
        // loadMoreRequested.
        HomeContent(
            categoryContent = categoryModel,
            loadMoreCategoryId = currentCategoryId,
            loadMoreKey = guessPaginationGeneration,
            loadMoreRequested = guessPaginationAvailable,
            contentPadding = navPadding,
            onEvent = { event: HomeUiEvent -> eventRouter.dispatch(id, event) },
        )
    }
}

/**
 * Both the id and the child content are optional; with the defaults this adds an unnamed node with
 * no children.
 */
fun ComponentBuilder.HomeContent(
    id: String? = null,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentTypes.HomeContent(id, content)
