/*
 * Wraps a composable subtree so that every node rendered beneath it reads one shared component
 * registry, runtime value store, data source registry, event router and render mode from the
 * composition locals.
 */
package com.yy.myuko.feature.dynamiclayout.composition

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.yy.myuko.feature.dynamiclayout.datasource.DataSourceRegistry
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

/**
 * 把所有 CompositionLocal 聚合注入子树。
 *
 * [registry]、[value]、[dataSourceRegistry] 与上层当前值合并（plus）后提供；
 * [router]、[mode] 直接替换上层值。
 *
 * 参数缺省则用各 Local 的当前值。
 */
@Composable
fun DynamicLayoutProvider(
    registry: ComponentRegistry = LocalComponentRegistry.current,
    value: BindsValue = LocalBindsValue.current,
    dataSourceRegistry: DataSourceRegistry = LocalDataSourceRegistry.current,
    router: EventRouter = LocalEventRouter.current,
    mode: RenderMode = LocalRenderMode.current,
    content: @Composable () -> Unit,
) {
    // Each plus receiver is read from the enclosing provider, so nested providers build on outer
    // ones; because omitted arguments default to that same current value, an omitted one is passed
    // to plus together with itself.
    CompositionLocalProvider(
        LocalComponentRegistry provides LocalComponentRegistry.current.plus(registry),
        LocalBindsValue provides LocalBindsValue.current.plus(value),
        LocalDataSourceRegistry provides LocalDataSourceRegistry.current.plus(dataSourceRegistry),
        LocalEventRouter provides router,
        LocalRenderMode provides mode,
        content = content,
    )
}
