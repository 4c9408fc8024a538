/*
 * Renders a tree of ComponentNode values as Compose UI by looking up each node's type in a
 * ComponentRegistry and calling the component it finds. DynamicLayout installs the registry, bound
 * value, data sources, event router and render mode through DynamicLayoutProvider, then hands the
 * root node to DynamicLayoutContent. DynamicLayoutContent exposes the current node through
 * LocalComponentNode, so a component's Render can call RenderChildren to draw node.children with
 * the same providers.
 */
package com.yy.myuko.feature.dynamiclayout

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.yy.myuko.feature.dynamiclayout.components.boxComponent
import com.yy.myuko.feature.dynamiclayout.components.buttonComponent
import com.yy.myuko.feature.dynamiclayout.components.cardComponent
import com.yy.myuko.feature.dynamiclayout.components.columnComponent
import com.yy.myuko.feature.dynamiclayout.components.gridBlockComponent
import com.yy.myuko.feature.dynamiclayout.components.listBlockComponent
import com.yy.myuko.feature.dynamiclayout.components.rowComponent
import com.yy.myuko.feature.dynamiclayout.components.spacerComponent
import com.yy.myuko.feature.dynamiclayout.components.textComponent
import com.yy.myuko.feature.dynamiclayout.composition.DynamicLayoutProvider
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentRegistry
import com.yy.myuko.feature.dynamiclayout.composition.LocalDataSourceRegistry
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.composition.LocalRenderMode
import com.yy.myuko.feature.dynamiclayout.composition.RenderMode
import com.yy.myuko.feature.dynamiclayout.condition.LocalConditionContext
import com.yy.myuko.feature.dynamiclayout.condition.isVisibleIn
import com.yy.myuko.feature.dynamiclayout.datasource.DataSourceRegistry
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

/**
 * Each parameter defaults to the matching composition local, so a call with no arguments keeps the
 * outer settings, while an explicit argument overrides them for this subtree only.
 */
@Composable
fun DynamicLayout(
    component: ComponentNode,
    modifier: Modifier = Modifier,
    registry: ComponentRegistry = LocalComponentRegistry.current,
    value: BindsValue = LocalBindsValue.current,
    dataSourceRegistry: DataSourceRegistry = LocalDataSourceRegistry.current,
    router: EventRouter = LocalEventRouter.current,
    mode: RenderMode = LocalRenderMode.current
) {
    DynamicLayoutProvider(
        registry = registry,
        value = value,
        dataSourceRegistry = dataSourceRegistry,
        router = router,
        mode = mode
    ) {
        // The modifier goes on a wrapping Box rather than into the node, so callers can size the
        // whole layout without knowing its root type.
        Box(modifier = modifier) {
            DynamicLayoutContent(component = component)
        }
    }
}

@Composable
fun DynamicLayoutContent(component: ComponentNode) {
    val registry = LocalComponentRegistry.current
    // The lookup is remembered per type and registry, so recomposing with the same node does not
    // query the registry again; a type with no registered component renders nothing and raises no
    // error.
    val dynamicComponent = remember(component.type, registry) {
        registry.get(component.type)
    } ?: return

    val context = LocalConditionContext.current

    // Visibility is recomputed only when the node or the condition context changes; a hidden node
    // skips its whole subtree.
    val visible = remember(component, context) {
        component.isVisibleIn(context)
    }

    if (!visible) return

    // Keyed by type so a changed component type gets a fresh composition
    key(component.type) {
        CompositionLocalProvider(
            LocalComponentNode provides component
        ) {
            dynamicComponent.Render()
        }
    }
}

/**
 * The node defaults to LocalComponentNode, which DynamicLayoutContent sets just before Render, so
 * calling this with no arguments inside a component's Render draws that node's children.
 */
@Composable
fun RenderChildren(
    node: ComponentNode = LocalComponentNode.current,
    registry: ComponentRegistry = LocalComponentRegistry.current,
    value: BindsValue = LocalBindsValue.current,
    dataSourceRegistry: DataSourceRegistry = LocalDataSourceRegistry.current,
    router: EventRouter = LocalEventRouter.current,
    mode: RenderMode = LocalRenderMode.current
) {
    DynamicLayoutProvider(
        registry = registry,
        value = value,
        dataSourceRegistry = dataSourceRegistry,
        router = router,
        mode = mode
    ) {
        // Children render in list order; an empty list draws nothing.
        node.children.forEach { child ->
            DynamicLayoutContent(component = child)
        }
    }
}

/**
 * Each of the nine components goes through the registry's unary plus operator, in this order.
 */
fun ComponentRegistry.registerBasicComponents() {
    +textComponent
    +buttonComponent
    +columnComponent
    +rowComponent
    +boxComponent
    +cardComponent
    +spacerComponent
    +listBlockComponent
    +gridBlockComponent
}
