/*
 * Registers the HomeIndicator leaf component and provides a DSL builder that creates its nodes.
 * The builder serializes colors, spacing and dot size into the node's JSON properties, plus any
 * child nodes collected from the content block. If encoding does not produce a JSON object, it
 * falls back to an empty one. At render time the registry reads those properties back and draws
 * the HomeIndicator composable.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.getProperties
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlinx.serialization.json.JsonObject

// ─── 组件声明 ──────────────────────────────────

val ComponentTypes.HomeIndicator by componentType()

/**
 * index and count come from the caller at each registration and are not stored in the node's JSON
 * properties.
 */
fun ComponentRegistry.HomeIndicator(index: Int, count: Int) {
    +buildDynamicComponent<HomeIndicatorProperties>(
        type = ComponentTypes.HomeIndicator,
        category = ComponentCategory.Leaf,
        descriptor = null,
    ) {
        val component = this
        val properties = component.getProperties<HomeIndicatorProperties>()
        // The stored names differ from the parameter names. currentColor is the active dot color,
        // defaultColor the inactive one, space the gap, and dotSize the dot size. This mirrors the
        // mapping the DSL builder writes.
        HomeIndicator(
            index = index,
            count = count,
            activeColor = properties.currentColor,
            inactiveColor = properties.defaultColor,
            spacing = properties.space,
            size = properties.dotSize,
        )
    }
}

// ─── DSL 构造函数 ──────────────────────────────

internal fun ComponentBuilder.HomeIndicator(
    name: String? = null,
    activeColor: Color = Color.Unspecified,
    inactiveColor: Color = Color.Unspecified,
    spacing: Float,
    size: Float,
    content: ComponentSpace.() -> Unit = {},
): ComponentNode = ComponentNode(
    id = name,
    type = ComponentTypes.HomeIndicator.type,
    properties = strJsonParser.encodeToJsonElement(
        HomeIndicatorProperties.serializer(),
        HomeIndicatorProperties(
            currentColor = activeColor,
            defaultColor = inactiveColor,
            space = spacing.dp,
            dotSize = size.dp,
        ),
    ) as? JsonObject ?: JsonObject(emptyMap()),
    children = ComponentSpace().apply(content).build()
)
