/*
 * Registers an immersive home-banner leaf component with the dynamic layout registry. Its render
 * block reads three bound flows from LocalBindsValue (maxHeightDp, banners and categoryContent)
 * and collects each as Compose state. It passes these, together with the component's fadeColor and
 * an optional indicator slot, to the HomeBannerImmersive composable. Clicks become HomeUiEvent
 * values that are dispatched through the event router under this node's id. The maxHeightDp and
 * banners bindings must exist and hold non-null values, while categoryContent may hold null.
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
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Type key that buildDynamicComponent below uses to register this component.
 */
val ComponentTypes.HomeBannerImmersive: ComponentType by componentType()

/**
 * 组件注册入口
 * 用于将沉浸式首页 Banner 组件注册到组件树
 *
 * @param indicator 指示器渲染器
 */
fun ComponentRegistry.HomeBannerImmersive(
    indicator: ComponentRegistry.(Int, Int) -> Unit
) {
    +buildDynamicComponent<HomeBannerImmersiveProperties>(
        type = ComponentTypes.HomeBannerImmersive,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            name = "HomeBannerImmersive",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class)
        ),
    ) {
        // Kept as a named value so the indicator lambda can reach the component's properties and
        // RenderChild from inside nested receivers.
        val component = this
        // 从 CompositionLocal 获取事件路由器
        val router = LocalEventRouter.current
        // 从 CompositionLocal 获取组件节点 ID
        val nodeId = LocalComponentNode.current.id ?: ""

        // 绑定值：每个键对应一个 MutableStateFlow，缺失时抛出异常
        val maxHeightDpBinds = LocalBindsValue.current
        // Fails with IllegalStateException when the key is absent from valueStates. The remember
        // key is a constant, so the lookup runs once per composition slot and a later change to
        // LocalBindsValue is not picked up.
        val maxHeightDpFlow = checkNotNull(
            remember("maxHeightDp") {
                maxHeightDpBinds.valueStates["maxHeightDp"] as MutableStateFlow<*>?
            }
        ) { "No value found for key: maxHeightDp" }
        // Each emission of the flow triggers recomposition of this block.
        val maxHeightDpState = maxHeightDpFlow.collectAsState()
        // The !! throws when the flow holds null, and a value that is not a Dp fails the cast.
        val maxHeightDp: Dp = remember("maxHeightDp") {
            derivedStateOf { maxHeightDpState.value as Dp? }
        }.value!!

        val bannersBinds = LocalBindsValue.current
        val bannersFlow = checkNotNull(
            remember("banners") {
                bannersBinds.valueStates["banners"] as MutableStateFlow<*>?
            }
        ) { "No value found for key: banners" }
        val bannersState = bannersFlow.collectAsState()
        // Only the outer List is checked at runtime. Wrong element types surface only when
        // BannerUiModel items are read.
        @Suppress("UNCHECKED_CAST")
        val banners: List<BannerUiModel> = remember("banners") {
            derivedStateOf { bannersState.value as List<BannerUiModel>? }
        }.value!!

        // The slot exists only when properties.indicator is set. It renders that child node and
        // calls the caller-supplied indicator renderer with the current page index and page count.
        val indicatorComposable: (@Composable (Int, Int) -> Unit)? = if (component.properties.indicator != null) {
            val composable: @Composable (Int, Int) -> Unit = { index, count ->
                component.RenderChild(component.properties.indicator) { indicator(this, index, count) }
            }
            composable
        } else {
            null
        }
        val properties = component.properties
        val fadeColor = properties.fadeColor

        val categoryContentBinds = LocalBindsValue.current
        val categoryContentFlow = checkNotNull(
            remember("categoryContent") {
                categoryContentBinds.valueStates["categoryContent"] as MutableStateFlow<*>?
            }
        ) { "No value found for key: categoryContent" }
        val categoryContentState = categoryContentFlow.collectAsState()
        // There is no !! here, so a null value passes straight through as an absent category
        // section.
        val categoryContent: CategoryContentUiModel? = remember("categoryContent") {
            derivedStateOf { categoryContentState.value as CategoryContentUiModel? }
        }.value

        // 获取事件回调
        val onClick: (HomeUiEvent) -> Unit = remember(router, nodeId) {
            { event -> router.dispatch(nodeId, event) }
        }
        // maxHeightDp becomes the top padding and fadeColor becomes the background colour. onClick
        // forwards each HomeUiEvent to router.dispatch with this node's id.
        HomeBannerImmersive(
            topPadding = maxHeightDp,
            banners = banners,
            indicator = indicatorComposable,
            backgroundColor = fadeColor,
            homeCategoryContent = categoryContent,
            onClicked = onClick
        )
    }
}
