package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent

val ComponentTypes.HomeHeaderShortcuts by componentTypeAny()

fun ComponentRegistry.HomeHeaderShortcuts() {
    +buildDynamicComponent<ComponentProperties>(
        ComponentTypes.HomeHeaderShortcuts,
        ComponentCategory.Leaf,
        ComponentDescriptor(
            name = "HomeHeaderShortcuts",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        ),
    ) {
        val router = LocalEventRouter.current
        val id = LocalComponentNode.current.id ?: ""

        val categoryBinds = LocalBindsValue.current
        val categoryFlow = checkNotNull(
            remember("currentCategoryId") {
                categoryBinds.valueStates["currentCategoryId"]
            }
        ) { "No value found for key: currentCategoryId" }
        val categoryState = categoryFlow.collectAsState()
        val currentCategoryId = remember("currentCategoryId") {
            derivedStateOf { categoryState.value as String? }
        }.value

        val unreadBinds = LocalBindsValue.current
        val unreadFlow = checkNotNull(
            remember("subscriptionUnreadCount") {
                unreadBinds.valueStates["subscriptionUnreadCount"]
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

fun ComponentBuilder.HomeHeaderShortcuts(
    id: String? = null,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentTypes.HomeHeaderShortcuts(id, content)
