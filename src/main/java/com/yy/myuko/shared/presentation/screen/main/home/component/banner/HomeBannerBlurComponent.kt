/*
 * Registers the blur banner as a leaf dynamic-layout component. Its render block reads
 * maxHeightDp, banners and categoryContent from bound state flows in LocalBindsValue. It adapts
 * the registry-level indicator builder into a composable slot and sends clicks through
 * LocalEventRouter, tagged with the enclosing node's id. It then draws the HomeBannerBlur
 * composable with these values.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel

/**
 * Type key for the registration below; the componentType() delegate supplies its value.
 */
val ComponentTypes.HomeBannerBlur: ComponentType by componentType()

/**
 * The indicator builder runs inside RenderChild with the current page and page count. It is used
 * only when the node's properties.indicator is set.
 */
fun ComponentRegistry.HomeBannerBlur(
    indicator: (ComponentRegistry.(Int, Int) -> Unit)?,
) {
    +buildDynamicComponent<HomeBannerBlurProperties>(
        type = ComponentTypes.HomeBannerBlur,
        category = ComponentCategory.Leaf,
        descriptor =
            ComponentDescriptor(
                name = "HomeBannerBlur",
                group = ComponentGroup.Other,
                category = ComponentCategory.Leaf,
                events = listOf(HomeUiEvent::class),
            ),
    ) {
        val router = LocalEventRouter.current
        // A node without an id falls back to an empty parent string instead of failing, so clicks
        // still dispatch.
        val parent = LocalComponentNode.current.id ?: ""

        // Bound values are looked up by key in the current BindsValue and observed as state.
        val maxHeightBinds = LocalBindsValue.current
        // A missing key fails composition at once, and a wrong value type
        // only surfaces when the value is read.
        val maxHeightFlow =
            remember("maxHeightDp") { maxHeightBinds.valueStates["maxHeightDp"] }
                ?: error("No value found for key: maxHeightDp")
        // Collecting the flow as state makes this block recompose whenever the bound value emits.
        val maxHeightState = maxHeightFlow.collectAsState()
        // A null value passes the nullable cast but then fails at !!, so maxHeightDp must be bound
        // to a non-null Dp.
        val maxHeightDp: Dp = remember("maxHeightDp") { derivedStateOf { maxHeightState.value as Dp? } }.value!!

        val bannersBinds = LocalBindsValue.current
        val bannersFlow =
            remember("banners") { bannersBinds.valueStates["banners"] }
                ?: error("No value found for key: banners")
        // Same lookup-and-collect pattern as maxHeightDp, under the "banners" key.
        val bannersState = bannersFlow.collectAsState()
        // The cast cannot check element types at runtime, so a list of other objects fails only
        // where an element is used; a null list fails at !!.
        val banners: List<BannerUiModel> =
            remember("banners") { derivedStateOf { bannersState.value as List<BannerUiModel>? } }.value!!

        // The indicator slot exists only when the node declares an indicator child; each call
        // renders that child and runs the registry builder for the given pages.
        val indicatorContent: (@Composable (Int, Int) -> Unit)? =
            if (properties.indicator == null) {
                // A null slot lets HomeBannerBlur draw no indicator.
                null
            } else {
                { currentPage, pageCount ->
                    RenderChild(properties.indicator) { indicator?.invoke(this, currentPage, pageCount) }
                }
            }

        // Unlike the first two values, categoryContent must have its key bound but may hold null,
        // which is passed on unchanged.
        val categoryContentBinds = LocalBindsValue.current
        val categoryContentFlow =
            remember("categoryContent") {
                categoryContentBinds.valueStates["categoryContent"]
            } ?: error("No value found for key: categoryContent")
        val categoryContentState = categoryContentFlow.collectAsState()
        val categoryContent: CategoryContentUiModel? =
            remember("categoryContent") {
                derivedStateOf { categoryContentState.value as CategoryContentUiModel? }
            }.value

        // Keyed on router and parent, the callback keeps the same identity across recompositions
        // and is rebuilt only when either changes.
        val onClicked: (HomeUiEvent) -> Unit = remember(router, parent) { { router.dispatch(parent, it) } }

        // Hands the resolved values to the composable wrapper, which applies the built-in blur
        // style.
        HomeBannerBlur(
            maxHeightDp = maxHeightDp,
            banners = banners,
            indicator = indicatorContent,
            categoryContent = categoryContent,
            onClicked = onClicked,
        )
    }
}
