/*
 * Registers a leaf component with the dynamic layout registry under a type key supplied by a
 * delegate. Its composable body reads the current node and event router from composition locals
 * and takes the icon type and color from the node's typed properties. Taps are forwarded as
 * HomeUiEvent values tagged with the node id, and HomeUiEvent is the only event class the
 * descriptor declares.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.remember

import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent

// 组件类型标识，由 componentType() 委托提供。
val ComponentTypes.ChannelMoreIcon: ComponentType by componentType()

// 注册「更多频道」图标组件：从当前节点的 properties 读取图标类型与颜色，
// 点击时通过 EventRouter 以当前节点 id 转发事件。
fun ComponentRegistry.ChannelMoreIcon() {
    +buildDynamicComponent<ChannelMoreIconProperties>(
        type = ComponentTypes.ChannelMoreIcon,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            name = "ChannelMoreIcon",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        )
    ) {
        // The router comes from the enclosing composition, so dispatch goes to whichever router
        // the surrounding layout provides.
        val router = LocalEventRouter.current
        // 节点没有 id 时使用空字符串
        val id = LocalComponentNode.current.id.orEmpty()
        val iconType = properties.iconType
        val iconColor = properties.iconColor
        // Keying remember on router and id keeps one lambda across recompositions, so the icon
        // receives a stable onClick. A changed router or id builds a fresh handler that dispatches
        // with the new values.
        val handler = remember(router, id) { { event: HomeUiEvent -> router.dispatch(id, event) } }
        ChannelMoreIcon(iconType = iconType, iconColor = iconColor, onClick = handler)
    }
}
