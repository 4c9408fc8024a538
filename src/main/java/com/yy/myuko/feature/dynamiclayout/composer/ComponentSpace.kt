package com.yy.myuko.feature.dynamiclayout.composer

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import kotlin.properties.ReadOnlyProperty

/** Collects the child nodes a builder block adds, in order. */
class ComponentSpace {
    private val children = ArrayList<ComponentNode>()

    operator fun ComponentNode.unaryPlus() {
        add(this)
    }

    fun add(node: ComponentNode) {
        children += node
    }

    fun build(): List<ComponentNode> = children.toList()
}

/** A component type named [name], or by the property it is delegated from when [name] is null. */
fun componentType(name: String? = null): ReadOnlyProperty<ComponentTypes, ComponentType> =
    ReadOnlyProperty { _, property -> ComponentType(name ?: property.name) }

/** A component type named by its property, for components that take any properties. */
fun componentTypeAny(): ReadOnlyProperty<ComponentTypes, ComponentType> = componentType()
