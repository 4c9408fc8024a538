/*
 * Defines the basic dynamic-layout components (text, button, column, row, box, card and spacer)
 * and registers each under a string type key. Each one pairs a descriptor for the editor palette
 * with a composable body that reads its typed properties and draws the matching Compose element.
 * Containers and the card place their template children through RenderChildren. The button and
 * card turn clicks into a ClickEvent sent through the event router for the current node, and an
 * action that fails to parse only logs a warning.
 */
package com.yy.myuko.feature.dynamiclayout.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.yy.myuko.feature.dynamiclayout.RenderChildren
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composer.componentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalComponentNode
import com.yy.myuko.feature.dynamiclayout.composition.LocalEventRouter
import com.yy.myuko.feature.dynamiclayout.event.ClickEvent
import com.yy.myuko.feature.dynamiclayout.event.LongPressEvent
import com.yy.myuko.feature.dynamiclayout.event.ValueChangedEvent
import com.yy.myuko.feature.dynamiclayout.event.VisibilityEvent
import com.yy.myuko.feature.dynamiclayout.models.ComponentCategory
import com.yy.myuko.feature.dynamiclayout.models.ComponentDescriptor
import com.yy.myuko.feature.dynamiclayout.models.ComponentGroup
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.buildDynamicComponent
import com.yy.myuko.feature.dynamiclayout.support.TemplateDiagnostics

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

val ComponentTypes.Text: ComponentType by componentType("Text")

/**
 * Leaf text component; besides visibility, it also lists ValueChangedEvent among its selected
 * bound events.
 */
val textComponent: DynamicComponent<TextProperties> = buildDynamicComponent<TextProperties>(
    ComponentTypes.Text,
    ComponentCategory.Leaf,
    ComponentDescriptor(
        name = "文本",
        description = "显示文本内容，支持模板绑定",
        icon = "text_fields",
        group = ComponentGroup.Basic,
        selectedBoundedEventTypes = listOf(VisibilityEvent::class, ValueChangedEvent::class),
    ),
) {
    val props = properties

    // A null text value is shown as an empty string rather than hiding the element.
    androidx.compose.material3.Text(
        text = props.text.orEmpty(),
        modifier = props.modifier(),
        style = props.textStyle,
        maxLines = props.maxLines,
        overflow = props.overflow,
    )
}

// Button: Container (has children)
val ComponentTypes.Button: ComponentType by componentType("Button")

/**
 * The children are drawn as the button's content. Any click is sent as a ClickEvent whether or not
 * the action parsed.
 */
val buttonComponent: DynamicComponent<ButtonProperties> = buildDynamicComponent<ButtonProperties>(
    ComponentTypes.Button,
    ComponentCategory.Container,
    ComponentDescriptor(
        name = "按钮",
        description = "可点击的按钮组件",
        icon = "smart_button",
        group = ComponentGroup.Basic,
        supportedEventTypes = listOf(ClickEvent::class, LongPressEvent::class),
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    // The handler is remembered per router, node and action, so recompositions reuse the same
    // lambda.
    val onClick = clickHandler(properties.action)
    androidx.compose.material3.TextButton(onClick = { onClick() }) {
        RenderChildren()
    }
}

// Column: Container (has children)
val ComponentTypes.Column: ComponentType by componentType("Column")

/**
 * The Column arrangement and alignment come straight from the properties, and children are stacked
 * in template order.
 */
val columnComponent: DynamicComponent<ColumnProperties> = buildDynamicComponent<ColumnProperties>(
    ComponentTypes.Column,
    ComponentCategory.Container,
    ComponentDescriptor(
        name = "纵向布局",
        description = "垂直排列子组件",
        icon = "view_column",
        group = ComponentGroup.Layout,
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    val props = properties

    Column(
        modifier = props.modifier(),
        verticalArrangement = props.verticalArrangement,
        horizontalAlignment = props.horizontalAlignment,
    ) {
        RenderChildren()
    }
}

// Row: Container (has children)
val ComponentTypes.Row: ComponentType by componentType("Row")

val rowComponent: DynamicComponent<RowProperties> = buildDynamicComponent<RowProperties>(
    ComponentTypes.Row,
    ComponentCategory.Container,
    ComponentDescriptor(
        name = "横向布局",
        description = "水平排列子组件",
        icon = "view_stream",
        group = ComponentGroup.Layout,
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    val props = properties
    val node = LocalComponentNode.current

    Row(
        modifier = props.modifier(),
        horizontalArrangement = props.horizontalArrangement,
        verticalAlignment = props.verticalAlignment,
    ) {
        RenderChildren()
    }
}

// Box: Container (has children)
val ComponentTypes.Box: ComponentType by componentType("Box")

/**
 * The Box content alignment applies to every child that does not set its own alignment.
 */
val boxComponent: DynamicComponent<BoxProperties> = buildDynamicComponent<BoxProperties>(
    ComponentTypes.Box,
    ComponentCategory.Container,
    ComponentDescriptor(
        name = "自由布局",
        description = "自由定位子组件",
        icon = "crop_free",
        group = ComponentGroup.Layout,
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    val props = properties
    val node = LocalComponentNode.current

    Box(
        modifier = props.modifier(),
        contentAlignment = props.contentAlignment,
    ) {
        RenderChildren()
    }
}

// Card: Decorator (has children)
val ComponentTypes.Card: ComponentType by componentType("Card")

/**
 * A decorator whose click handling depends on whether an action is present.
 */
val cardComponent: DynamicComponent<CardProperties> = buildDynamicComponent<CardProperties>(
    ComponentTypes.Card,
    ComponentCategory.Decorator,
    ComponentDescriptor(
        name = "卡片",
        description = "带阴影和圆角的容器",
        icon = "dashboard",
        group = ComponentGroup.Container,
        supportedEventTypes = listOf(ClickEvent::class),
        selectedBoundedEventTypes = listOf(VisibilityEvent::class),
    ),
) {
    val props = properties
    // cornerRadius is read as a plain number of dp. For example, 12 gives a 12.dp rounded shape.
    val shape = RoundedCornerShape(props.cornerRadius.dp)
    val onClick = clickHandler(props.action)

    // Clickable is added only when an action is set, so cards without an action get no click
    // handling or ripple.
    val cardModifier = if (props.action is JsonNull) {
        props.modifier()
    } else {
        props.modifier().clickable(onClick = { onClick() })
    }

    // The local copy lets the null check below smart-cast surfaceColor for the cardColors call.
    val surfaceColor = props.surfaceColor
    // Without a surface colour the colors argument is left out, so the Material card keeps its
    // default colours. Both branches default the elevation to 1.dp when it is null.
    if (surfaceColor == null) {
        Card(
            modifier = cardModifier,
            shape = shape,
            elevation = CardDefaults.cardElevation(
                defaultElevation = (props.elevation ?: 1).dp,
            ),
        ) {
            RenderChildren()
        }
    } else {
        Card(
            modifier = cardModifier,
            shape = shape,
            colors = CardDefaults.cardColors(
                containerColor = surfaceColor,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = (props.elevation ?: 1).dp,
            ),
        ) {
            RenderChildren()
        }
    }
}

val ComponentTypes.Spacer: ComponentType by componentType("Spacer")

/**
 * Spacer has no event types in its descriptor. Its size comes only from the modifier and the
 * optional width and height.
 */
val spacerComponent: DynamicComponent<SpacerProperties> = buildDynamicComponent<SpacerProperties>(
    ComponentTypes.Spacer,
    ComponentCategory.Leaf,
    ComponentDescriptor(
        name = "间距",
        description = "空白间隔",
        icon = "space_bar",
        group = ComponentGroup.Basic,
    ),
) {
    val props = properties
    var modifier = props.modifier()
    // Explicit width/height are applied on top of the common modifier
    props.width?.let { modifier = modifier.then(Modifier.width(it.dp)) }
    // Height is chained after width. So width = 8 with a null height adds only
    // Modifier.width(8.dp) after the common modifier.
    props.height?.let { modifier = modifier.then(Modifier.height(it.dp)) }
    Spacer(modifier)
}

/** A click from the node being rendered: its action is checked once, then each click is routed. */
@Composable
private fun clickHandler(action: JsonElement): () -> Unit {
    val router = LocalEventRouter.current
    val node = LocalComponentNode.current
    // The remember block runs again only when the router, the node or the action changes. That is
    // the only time the action is parsed and a warning may be logged.
    return remember(router, node, action) {
        // The parsed result is thrown away here. This call only surfaces invalid actions in
        // diagnostics.
        parseActionOrWarn(node.type, node.id, action)
        // A node with a null id dispatches under the empty string.
        val handler: () -> Unit = { router.dispatch(node.id.orEmpty(), ClickEvent) }
        handler
    }
}

/**
 * Returns the parsed action, or null. A warning is logged only when parsing fails on something
 * other than JsonNull, so a missing action stays silent.
 */
private fun parseActionOrWarn(
    componentType: String,
    nodeId: String?,
    element: JsonElement,
): TemplateAction? {
    val parsed = TemplateAction.parse(element)
    if (parsed == null && element !is JsonNull) {
        // The target is the "to" field of an object, or the element itself, and only primitive
        // content is kept, up to 32 characters. For example, {"to":"abc"} gives "abc". An object
        // without "to", or any array, gives null, which shows as "-".
        val to = ((element as? JsonObject)?.get("to") ?: element)
            .let { (it as? JsonPrimitive)?.contentOrNull }
            ?.take(32)
        // The key combines the component type, node id and target. A different target on the same
        // node therefore gets a separate key.
        TemplateDiagnostics.warnOnce(
            "action_invalid:$componentType:${nodeId.orEmpty()}:$to",
            "template_action_invalid component=$componentType node=${nodeId ?: "-"} to=${to ?: "-"}",
        )
    }
    return parsed
}
