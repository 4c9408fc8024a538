/*
 * Registers a dynamic-layout leaf component that draws the home banner, and provides builders that
 * describe the banner as a ComponentNode. When the component renders, it reads three bound values
 * by key from LocalBindsValue and turns each state flow into Compose state. It also builds an
 * optional indicator from the node's properties, then passes all of these and an event callback to
 * the HomeBanner composable. On the builder side, HomeBannerProperties is encoded into a JSON
 * object and paired with children built from the content lambda.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.getProperties
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

val ComponentTypes.HomeBanner: ComponentType by componentType()

/**
 * The indicator lambda fills a fresh registry each time the indicator is drawn, receiving the
 * current page and page count, so the indicator layout can reflect the pager position.
 */
fun ComponentRegistry.HomeBanner(
    indicator: ComponentRegistry.(Int, Int) -> Unit,
) {
    +buildDynamicComponent<HomeBannerProperties>(
        type = ComponentTypes.HomeBanner,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            name = "HomeBanner",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        ),
    ) {
        val eventRouter = LocalEventRouter.current
        // Events from this banner are routed under this node's id; a node without an id yields an
        // empty id rather than failing.
        val nodeId = LocalComponentNode.current.id.orEmpty()

        // Each bound value is looked up by key, collected and read through a derived state.
        val maxHeightValues = LocalBindsValue.current
        // The key is constant, so the lookup runs once per call site. An absent key makes error()
        // stop composition, and a value that is not a MutableStateFlow fails the cast.
        val maxHeightFlow = remember("maxHeightDp") {
            maxHeightValues.valueStates["maxHeightDp"] as MutableStateFlow<*>?
        } ?: error("No value found for key: " + "maxHeightDp")
        val maxHeightState = maxHeightFlow.collectAsState()
        // The !! below means a null height throws, so maxHeightDp must hold a value before the
        // banner renders.
        val maxHeightDp = remember("maxHeightDp") {
            derivedStateOf { maxHeightState.value as Dp? }
        }.value!!

        val bannersValues = LocalBindsValue.current
        val bannersFlow = remember("banners") {
            bannersValues.valueStates["banners"] as MutableStateFlow<*>?
        } ?: error("No value found for key: " + "banners")
        val bannersState = bannersFlow.collectAsState()
        @Suppress("UNCHECKED_CAST")
        val banners = remember("banners") {
            // Only the list itself is cast here; element types are not checked until items are
            // read as BannerUiModel.
            derivedStateOf { bannersState.value as List<BannerUiModel>? }
        }.value!!

        // The indicator composable exists only when the properties define an indicator; otherwise
        // null is passed so HomeBanner can omit it.
        val indicatorContent: (@Composable (Int, Int) -> Unit)? =
            if (getProperties<HomeBannerProperties>().indicator == null)
                null
            else
                { currentPage: Int, pageCount: Int ->
                    val indicatorRegistry = ComponentRegistry().apply { indicator(currentPage, pageCount) }
                    DynamicLayout(
                        component = getProperties<HomeBannerProperties>().indicator!!,
                        registry = indicatorRegistry,
                    )
                }

        val categoryContentValues = LocalBindsValue.current
        val categoryContentFlow = remember("categoryContent") {
            categoryContentValues.valueStates["categoryContent"] as MutableStateFlow<*>?
        } ?: error("No value found for key: " + "categoryContent")
        val categoryContentState = categoryContentFlow.collectAsState()
        // Unlike the other two bound values, categoryContent has no !!, so it may be null.
        val categoryContent = remember("categoryContent") {
            derivedStateOf { categoryContentState.value as CategoryContentUiModel? }
        }.value

        // Keyed on router and node id, the same handler instance survives recompositions until
        // either of them changes.
        val onEventHandler: (HomeUiEvent) -> Unit = remember(eventRouter, nodeId) {
            { event -> eventRouter.dispatch(nodeId, event) }
        }
        HomeBanner(
            maxHeightDp,
            banners,
            indicatorContent,
            categoryContent,
            onEventHandler,
        )
    }
}

/**
 * Builds the node with the builder below and adds it to this space.
 */
fun ComponentSpace.HomeBanner(
    name: String? = null,
    node: ComponentNode? = null,
    content: ComponentSpace.() -> Unit = {},
) {
    +ComponentBuilder.HomeBanner(
        name = name,
        node = node,
        content = content,
    )
}

fun ComponentBuilder.HomeBanner(
    name: String? = null,
    node: ComponentNode? = null,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode {
    val properties = HomeBannerProperties(node)
    // If encoding does not produce a JSON object, an empty object is stored as the properties.
    val propertiesObject = strJsonParser.encodeToJsonElement(properties) as? JsonObject
        ?: JsonObject(emptyMap())
    // Children come from running content on a fresh ComponentSpace and building it.
    val children = ComponentSpace().apply(content).build()
    return ComponentNode(name, ComponentTypes.HomeBanner.type, propertiesObject, children)
}
