/*
 * Registers a search icon as a leaf component in the dynamic layout registry and provides a
 * builder call for placing it in a layout tree. The type key declared below is shared by both. The
 * registry entry maps that key to the HomeSearchIcon composable with plain ComponentProperties and
 * no descriptor, and the builder creates a node of the same type.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentTypeAny
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

val ComponentTypes.HomeSearchIcon: ComponentType by componentTypeAny()

fun ComponentRegistry.HomeSearchIcon() {
    +buildDynamicComponent<ComponentProperties>(
        ComponentTypes.HomeSearchIcon,
        ComponentCategory.Leaf,
        null,
    ) {
        // Qualified so the composable from SearchRow.kt is called, not this registry extension
        com.yy.myuko.shared.presentation.screen.main.home.component.header.HomeSearchIcon()
    }
}

/**
 * Both parameters have defaults, so a bare HomeSearchIcon() call adds a node with a null id and
 * empty child content.
 */
fun ComponentBuilder.HomeSearchIcon(
    id: String? = null,
    content: ComponentSpace.() -> Unit = {}
): ComponentNode = ComponentTypes.HomeSearchIcon(id, content)
