/*
 * Defines the SearchRow component type and its two sides: a renderer registered in a
 * ComponentRegistry, and a layout node made by a ComponentBuilder. Registration wraps the icon and
 * tailer registration lambdas in a SearchRowRenderer marked Leaf, with HomeUiEvent as its event
 * type. Building packs the row's settings and its icon and tailer child nodes into
 * SearchRowProperties. It serializes them to a JsonObject and returns a node holding that object
 * plus any children built by content.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.ui.graphics.Color
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.HomeUiEvent
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Both SearchRow functions below tag their output with this type.
 */
val ComponentTypes.SearchRow: ComponentType by componentType()

/**
 * 注册搜索行组件
 *
 * @param icon 图标插槽内容
 * @param tailer 尾部插槽内容
 */
fun ComponentRegistry.SearchRow(
    icon: ComponentRegistry.() -> Unit = {},
    tailer: ComponentRegistry.() -> Unit = {}
) {
    +SearchRowRenderer(
        component = ComponentTypes.SearchRow,
        category = ComponentCategory.Leaf,
        descriptor = ComponentDescriptor(
            name = "SearchRow",
            group = ComponentGroup.Other,
            category = ComponentCategory.Leaf,
            events = listOf(HomeUiEvent::class),
        ),
        icon = icon,
        tailer = tailer,
    )
}

/**
 * 构建搜索行节点，属性序列化为 JsonObject
 */
fun ComponentBuilder.SearchRow(
    id: String? = null,
    icon: ComponentNode,
    searchBgColor: Color = Color.Unspecified,
    searchBorderColor: Color? = null,
    searchBorderWidth: Int = 0,
    hint: String = "",
    showTailerIn: List<String> = emptyList(),
    tailer: ComponentNode,
    content: ComponentSpace.() -> Unit = {}
): ComponentNode {
    val properties = SearchRowProperties(
        icon,
        searchBgColor,
        searchBorderColor,
        searchBorderWidth,
        hint,
        showTailerIn,
        tailer
    )
    // If the encoded element is not a JsonObject, the node gets an empty object instead of
    // failing.
    val json = strJsonParser.encodeToJsonElement(properties) as? JsonObject ?: JsonObject(emptyMap())
    // Children come only from content on a fresh ComponentSpace, while the icon and tailer nodes
    // travel inside the properties JSON.
    val children = ComponentSpace().apply(content).build()
    return ComponentNode(id, ComponentTypes.SearchRow, json, children)
}
