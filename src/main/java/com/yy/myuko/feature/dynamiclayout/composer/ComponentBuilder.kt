/*
 * Lets a ComponentType be called like a function: the content lambda fills a new ComponentSpace,
 * whose built children go into a ComponentNode with the type string and the name as id.
 */
package com.yy.myuko.feature.dynamiclayout.composer

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties

/**
 * Component构建器
 */
object ComponentBuilder {
    operator fun ComponentType.invoke(
        name: String? = null,
        content: ComponentSpace.() -> Unit = {}
    ): ComponentNode {
        val spaceImpl = ComponentSpace()
        // The lambda must run before build so that the children it adds are collected.
        spaceImpl.content()
        val childrenList = spaceImpl.build()
        // The node records only the type string.
        return ComponentNode(
            type = this.type,
            id = name,
            children = childrenList
        )
    }
}
