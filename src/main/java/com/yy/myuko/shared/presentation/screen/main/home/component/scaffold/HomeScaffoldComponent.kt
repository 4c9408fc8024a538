/*
 * Registers the HomeScaffold dynamic-layout component and builds nodes for it. At render time the
 * registration reads the "navPadding" bound value. It turns the background, header, keyed content
 * and default content nodes from the component's properties into composable slots. It passes these
 * slots and the padding to the HomeScaffold composable and routes each action that composable
 * reports to the event router under this node's id. The builder encodes the same four nodes into
 * the node's JSON properties, which is where the registration reads them back.
 */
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
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.DynamicLayout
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
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeAction
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Shared by the registration and the builder, so the nodes built below are rendered by the
 * registered scaffold.
 */
val ComponentTypes.HomeScaffold: ComponentType by componentType()

/**
 * Each lambda registers extra components for its slot's layout; the header one is called with the
 * channel names and scroll callback that the scaffold hands to its header slot.
 */
fun ComponentRegistry.HomeScaffold(
    backgroundBox: ComponentRegistry.() -> Unit = {},
    header: ComponentRegistry.(
        channelNavigationCategories: List<String>,
        onScrollToChannel: (Int) -> Unit
    ) -> Unit = { _, _ -> },
    contents: ComponentRegistry.() -> Unit = {},
    defaultContent: ComponentRegistry.() -> Unit = {}
) = +buildDynamicComponent<HomeScaffoldProperties>(
    type = ComponentTypes.HomeScaffold,
    category = ComponentCategory.Leaf,
    descriptor = ComponentDescriptor(
        name = "HomeScaffold",
        group = ComponentGroup.Other,
        category = ComponentCategory.Leaf,
        events = listOf(HomeAction::class),
    ),
) {
    // Kept because the slot lambdas below run with other receivers but still need this component's
    // properties.
    val component = this
    val eventRouter = LocalEventRouter.current
    val nodeId = LocalComponentNode.current.id.orEmpty()
    // 导航栏内边距由外部通过绑定值 "navPadding" 传入
    val bindsValue = LocalBindsValue.current
    // The key is constant, so the lookup runs once for this call site; a missing key throws, so
    // composition fails instead of rendering without padding.
    val navPaddingFlow = remember("navPadding") {
        // A value of the wrong type only fails when it is read below.
        bindsValue.valueStates["navPadding"]
    } ?: error("No value found for key: navPadding")
    // Collecting as state makes each new padding value recompose the scaffold.
    val navPadding = navPaddingFlow.collectAsState()
    // The cast runs again only when the collected value changes; the non-null assertion also
    // throws if the bound value is null.
    val paddingValues = remember("navPadding") {
        derivedStateOf { navPadding.value as PaddingValues? }
    }.value!!

    HomeScaffold(
        {
            DynamicLayout(component.properties.backgroundBox, backgroundBox)
        },
        { channelNavigationCategories, onScrollToChannel ->
            DynamicLayout(component.properties.header) {
                header(channelNavigationCategories, onScrollToChannel)
            }
        },
        component.properties.contents.mapValues { (_, node) ->
            @Composable { model: CategoryContentUiModel, banners: List<BannerUiModel> ->
                CategoryContentLayout(node, model, banners, contents)
            }
        },
        { model, banners ->
            CategoryContentLayout(component.properties.defaultContent, model, banners, defaultContent)
        },
        paddingValues,
    ) {
        eventRouter.dispatch(nodeId, it)
    }
}

/**
 * Renders a category page's [node] with that page's content bound under "categoryContent" and its
 * banners under "banners", over the scaffold's own binds, so the page's components read their own category.
 */
@Composable
private fun CategoryContentLayout(
    node: ComponentNode,
    model: CategoryContentUiModel,
    banners: List<BannerUiModel>,
    registering: ComponentRegistry.() -> Unit,
) {
    val parent = LocalBindsValue.current
    // Remembered per parent, so the same layer is reused across recompositions and a changed
    // parent binds object gets a fresh layer.
    val binds = remember(parent) { parent + BindsValue() }
    // Set on every recomposition, so the bound values follow the latest model and banners.
    binds.set("categoryContent", model)
    binds.set("banners", banners)
    CompositionLocalProvider(LocalBindsValue provides binds) {
        DynamicLayout(node, registering)
    }
}

/**
 * If encoding yields anything but a JSON object, the properties fall back to an empty object; the
 * content block supplies the children.
 */
fun ComponentBuilder.HomeScaffold(
    id: String? = null,
    backgroundBox: ComponentNode,
    header: ComponentNode,
    contents: Map<String, ComponentNode>,
    defaultContent: ComponentNode,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentNode(
    id = id,
    type = ComponentTypes.HomeScaffold,
    properties = (strJsonParser.encodeToJsonElement(
        HomeScaffoldProperties.serializer(),
        HomeScaffoldProperties(
            backgroundBox,
            header,
            contents,
            defaultContent,
        )
    ) as? JsonObject) ?: JsonObject(emptyMap()),
    children = ComponentSpace().apply(content).build(),
)
