package com.yy.myuko.feature.dynamiclayout.composer

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties

/**
 * Component构建器
 */
internal object ComponentBuilder {
    operator fun <P : ComponentProperties> ComponentType<P>.invoke(
        name: String? = null,
        content: ComponentSpace.() -> Unit = {}
    ): ComponentNode {
        // A new space for each call keeps this node's children apart from its parent's.
        val spaceImpl = ComponentSpace()
        spaceImpl.content()
        val childrenList = spaceImpl.build()
        // P is not kept at runtime; the node records only the type string.
        return ComponentNode(
            type = this.type,
            name = name,
            children = childrenList
        )
    }
}
