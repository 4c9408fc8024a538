package com.yy.myuko.feature.dynamiclayout.composition

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.yy.myuko.feature.dynamiclayout.registerBasicComponents
import com.yy.myuko.feature.dynamiclayout.datasource.DataSourceRegistry
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

/**
 * 项目内 CompositionLocal 集合。
 *
 * 这些值通过 [DynamicLayoutProvider] 挂到上层，向下穿透给任意深度的节点渲染。
 */

/** 组件注册中心，默认实例已注册基础组件。 */
val LocalComponentRegistry = staticCompositionLocalOf {
    // Built only when read with no provider above, and the basic components are registered before
    // the instance is handed out. Being static, providing a new registry recomposes the whole
    // subtree, not just its readers.
    ComponentRegistry().apply { registerBasicComponents() }
}

/** 运行时值存储。 */
val LocalBindsValue = compositionLocalOf { BindsValue() }

/** 当前渲染的节点；未提供时读取会抛出异常。 */
val LocalComponentNode = staticCompositionLocalOf<ComponentNode> {
    // Reading this outside a provider throws IllegalStateException, so a node can never render
    // against a made-up default.
    error("ComponentNode not provided")
}

/** 当前节点的属性，未提供时为 null。 */
val LocalProperties = compositionLocalOf<ComponentProperties?> { null }

/** 数据源注册中心。 */
val LocalDataSourceRegistry = staticCompositionLocalOf { DataSourceRegistry() }

/** 事件路由。 */
val LocalEventRouter = staticCompositionLocalOf { EventRouter() }

/** 当前渲染模式，默认为 [RenderMode.Preview]。 */
val LocalRenderMode = staticCompositionLocalOf { RenderMode.Preview }

/** [LocalComponentNode] under the name some components read it by. */
@get:JvmName("componentNodeLocal")
val localComponentNode get() = LocalComponentNode

/** [LocalEventRouter] under the name some components read it by. */
@get:JvmName("eventRouterLocal")
val localEventRouter get() = LocalEventRouter
