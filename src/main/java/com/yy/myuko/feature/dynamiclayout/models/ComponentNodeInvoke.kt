/*
 * Lets a ComponentNode be invoked like a composable to render the layout rooted at it. Registry
 * and binds value come from composition locals unless a registering or binding block is given;
 * then a locally remembered instance configured by that block is used. Both go with the event
 * router to DynamicLayout.
 */
@file:JvmName("ComponentNodeKt")

package com.yy.myuko.feature.dynamiclayout.models

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentRegistry
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.rememberComponentRegistry
import kotlinx.serialization.json.JsonObject

/**
 * 以当前节点作为起始点渲染出布局
 */
@Composable
operator fun ComponentNode.invoke(
    modifier: Modifier = Modifier,
    registering: (ComponentRegistry.() -> Unit)? = null,
    binding: (@Composable (BindsValue.() -> Unit))? = null,
    router: EventRouter = LocalEventRouter.current
) {
    // 如果本次渲染无需定制特定的组件注册表和数据锚点网络，即使用全局的即可
    val componentRegistry =
        if (registering == null) LocalComponentRegistry.current else rememberComponentRegistry(
            registering = registering
        )
    // The apply belongs only to the else branch, so the binding block reruns on the remembered
    // BindsValue at each recomposition, while the shared LocalBindsValue is left untouched.
    val bindsValue = if (binding == null) LocalBindsValue.current else remember { BindsValue() }
        .apply { binding?.invoke(this) }
    DynamicLayout(
        component = this,
        modifier = modifier,
        registry = componentRegistry,
        value = bindsValue,
        router = router,
    )
}

/** A node of the component [type], as native components build their default templates. */
fun ComponentNode(
    id: String? = null,
    type: ComponentType,
    properties: JsonObject = JsonObject(emptyMap()),
    children: List<ComponentNode> = emptyList(),
): ComponentNode = ComponentNode(id = id, type = type.type, properties = properties, children = children)
