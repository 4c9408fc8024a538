/*
 * Defines a tab-row component type for the dynamic layout system and the two ways to use it. The
 * builder overload turns styling options into a serialized property object stored on a
 * ComponentNode, and the registry overload adds a renderer that reads those properties back and
 * draws the composable ChannelTabRow. The renderer requires a "currentPage" state flow to be bound
 * in LocalBindsValue before the node is composed, and it throws if that binding is missing.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.header

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.composer.ComponentSpace
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalBindsValue
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.parser.strJsonParser
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The builder stores this type's value in every node it creates, which is how nodes are matched to
 * the renderer registered below.
 */
val ComponentTypes.ChannelTabRow: ComponentType by componentType()

/**
 * The handler and channels are not stored in the node, so every node of this type rendered through
 * this registry shares them.
 */
fun ComponentRegistry.ChannelTabRow(
    tailer: (ComponentRegistry.() -> Unit)? = null,
    handler: (Int) -> Unit = {},
    channels: List<String>
) {
    +(
        buildDynamicComponent<ChannelTabRowProperties>(
            ComponentTypes.ChannelTabRow,
            ComponentCategory.Leaf
        ) {
            val selectedColor = properties.selectedColor
            val unselectedColor = properties.unselectedColor
            val underlineHeight = properties.underlineHeight
            // A null result lets the composable leave out the trailing slot; otherwise the nested
            // tailer node is rendered with the optional registry setup.
            val tailerContent: (@Composable () -> Unit)? = if (properties.tailer == null) {
                null
            } else {
                { RenderChild(properties.tailer, tailer) }
            }

            // The selected tab follows the bound "currentPage" value
            val bindsValue = LocalBindsValue.current
            // The lookup runs once per composition slot because the key is constant, so rebinding
            // "currentPage" later is not picked up.
            val flow = remember("currentPage") {
                bindsValue.valueStates["currentPage"] as MutableStateFlow<*>?
            } ?: error("No value found for key: currentPage")
            val state = flow.collectAsState()
            // The value must be a non-null Int: a null value fails the !!, and a value of another
            // type fails the cast.
            val currentPage = remember("currentPage") {
                derivedStateOf { state.value as Int? }
            }.value!!

            ChannelTabRow(
                selectedColor,
                unselectedColor,
                underlineHeight,
                tailerContent,
                currentPage,
                handler,
                channels
            )
        }
    )
}

fun ComponentBuilder.ChannelTabRow(
    id: String? = null,
    selectedColor: Color? = null,
    unselectedColor: Color? = null,
    underlineHeight: Dp = Dp.Unspecified,
    tailer: ComponentNode? = null,
    content: ComponentSpace.() -> Unit = {}
): ComponentNode {
    val type = ComponentTypes.ChannelTabRow
    val properties = ChannelTabRowProperties(
        selectedColor = selectedColor,
        unselectedColor = unselectedColor,
        underlineHeight = underlineHeight,
        tailer = tailer
    )
    // Falls back to an empty object when encoding does not produce an object, so the node always
    // carries a JsonObject.
    val json = strJsonParser.encodeToJsonElement(properties) as? JsonObject
        ?: JsonObject(emptyMap())
    // Runs the content block on a fresh space and collects whatever it builds as the node's
    // children.
    val space = ComponentSpace()
    space.content()
    val children = space.build()
    return ComponentNode(id, type.type, json, children)
}
