/*
 * Registers the HomeBannerSolid leaf component with the dynamic layout registry and supplies its
 * render body. At render time the body looks up three bound state flows by key, collects them into
 * Compose state, and passes their current values to the HomeBannerSolid composable. An optional
 * indicator slot goes back into the registry through RenderChildren. Banner clicks go to the event
 * router, tagged with this node's id.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.RenderChildren
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.getProperties
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import kotlinx.coroutines.flow.MutableStateFlow

// ─── 组件声明 ──────────────────────────────────

val ComponentTypes.HomeBannerSolid by componentType()

/**
 * The suppression covers the casts of the untyped valueStates entries below. Because of erasure,
 * those casts check only for MutableStateFlow and not for its element type.
 */
@Suppress("UNCHECKED_CAST")
fun ComponentRegistry.HomeBannerSolid(
    indicator: (ComponentRegistry.(index: Int, total: Int) -> Unit)?,
) {
    // The same category value is used for the component and for its descriptor, so the two always
    // agree. The descriptor declares HomeUiEvent as the event type this component emits.
    val category = ComponentCategory.Leaf
    +buildDynamicComponent<HomeBannerSolidProperties>(
        type = ComponentTypes.HomeBannerSolid,
        category = category,
        descriptor = ComponentDescriptor(
            name = "HomeBannerSolid",
            group = ComponentGroup.Other,
            category = category,
            events = listOf(HomeUiEvent::class),
        ),
    ) {
        val component = this
        // Router and id are read here in composable scope because onClicked runs later, outside
        // composition.
        val router = LocalEventRouter.current
        val id = LocalComponentNode.current.id ?: ""

        // 按 key 从 BindsValue 取出绑定的状态流，缺失时直接报错
        val maxHeightBinds = LocalBindsValue.current
        // The remember is keyed by the binding name. A missing key yields null and reaches
        // error(). An entry of another class throws ClassCastException at the cast.
        val maxHeightFlow = remember("maxHeightDp") {
            maxHeightBinds.valueStates["maxHeightDp"] as MutableStateFlow<Dp?>?
        } ?: error("No value found for key: maxHeightDp")
        val maxHeightState = maxHeightFlow.collectAsState()
        // The !! throws while the bound flow holds null, so maxHeightDp and banners must be set
        // before the first render.
        val maxHeightDp = remember("maxHeightDp") { derivedStateOf { maxHeightState.value } }.value!!

        val bannersBinds = LocalBindsValue.current
        val bannersFlow = remember("banners") {
            bannersBinds.valueStates["banners"] as MutableStateFlow<List<BannerUiModel>?>?
        } ?: error("No value found for key: banners")
        val bannersState = bannersFlow.collectAsState()
        val banners = remember("banners") { derivedStateOf { bannersState.value } }.value!!

        // The slot exists only when the parsed properties carry an indicator. Each call renders
        // children through the registry-level indicator builder, using the index and total the
        // banner supplies.
        val indicatorContent: (@Composable (Int, Int) -> Unit)? =
            if (component.getProperties<HomeBannerSolidProperties>().indicator == null) {
                null
            } else {
                { index, total ->
                    component.RenderChildren { indicator?.invoke(this, index, total) }
                }
            }

        val categoryBinds = LocalBindsValue.current
        val categoryFlow = remember("categoryContent") {
            categoryBinds.valueStates["categoryContent"] as MutableStateFlow<CategoryContentUiModel?>?
        } ?: error("No value found for key: categoryContent")
        val categoryState = categoryFlow.collectAsState()
        // This value has no !!, so a null categoryContent passes straight through to the
        // composable.
        val categoryContent = remember("categoryContent") { derivedStateOf { categoryState.value } }.value

        HomeBannerSolid(
            maxHeightDp = maxHeightDp,
            banners = banners,
            indicator = indicatorContent,
            categoryContent = categoryContent,
            onClicked = { item ->
                router.dispatch(id, item)
            },
        )
    }
}
