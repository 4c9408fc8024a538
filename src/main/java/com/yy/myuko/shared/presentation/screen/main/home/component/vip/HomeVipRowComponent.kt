/*
 * Defines a leaf component for the dynamic layout registry. Its content reads the bound "guide"
 * state flow and casts each value to GuideUiModel. It then passes that model to HomeVipRow with a
 * callback that tags each event with this node's id. A "guide" entry must be present in the bound
 * values before composition, or the content throws.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.vip

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Type key shared by the registration below.
 */
val ComponentTypes.HomeVipRow: ComponentType by componentTypeAny()

/**
 * 注册 HomeVipRow 动态组件：绑定 "guide" 值，并把点击事件转发给事件路由。
 */
fun ComponentRegistry.HomeVipRow() {
    +buildDynamicComponent<ComponentProperties>(
        type = ComponentTypes.HomeVipRow,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            "HomeVipRow",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        ),
    ) {
        val router = LocalEventRouter.current
        val componentId = LocalComponentNode.current.id ?: ""
        val value = LocalBindsValue.current
        // A null entry skips collectAsState and reaches the IllegalStateException. An entry that
        // is not a MutableStateFlow fails the cast instead.
        val guideState = remember("guide") {
               value.valueStates["guide"] as MutableStateFlow<*>?
        }?.collectAsState() ?: throw IllegalStateException("No value found for key: guide")
        // The cast runs on each read, so null passes through but a non-GuideUiModel value throws
        // ClassCastException.
        val guide by remember("guide") {
            derivedStateOf {
                guideState.value as GuideUiModel?
            }
        }
        // Keyed on router and componentId, so HomeVipRow receives the same lambda across
        // recompositions until either changes.
        val onClick: (HomeUiEvent) -> Unit = remember(router, componentId) {
            { event: HomeUiEvent -> router.dispatch(componentId, event) }
        }

        HomeVipRow(
            model = guide,
            onClick = onClick
        )
    }
}
