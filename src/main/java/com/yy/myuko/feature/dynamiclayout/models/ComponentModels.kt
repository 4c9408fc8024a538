package com.yy.myuko.feature.dynamiclayout.models

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.components.ModifierProperties
import com.yy.myuko.feature.dynamiclayout.composer.ComponentType
import com.yy.myuko.feature.dynamiclayout.composition.LocalProperties
import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.feature.dynamiclayout.parser.parseModifiers
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.feature.dynamiclayout.support.rememberComponentRegistry
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import kotlin.reflect.KClass

/**
 * The decoded properties of a node. The companion is the empty properties of a component that
 * takes none.
 */
interface ComponentProperties {
    companion object : ComponentProperties
}

/** Properties that carry a modifier list. */
interface ModifierAware {
    val modifier: ModifierProperties

    /** The Compose modifier the list describes. */
    fun modifier(): Modifier =
        parseModifiers(propertiesJson.encodeToJsonElement(ModifierProperties.serializer(), modifier) as JsonArray, Modifier)
}

/** How a component treats children: none, laid out, or one wrapped. */
enum class ComponentCategory { Leaf, Container, Decorator }

/** The palette group a component is shown under in an editor. */
enum class ComponentGroup { Basic, Layout, Container, Other }

/** What an editor shows of a component, and the events it sends and handles. */
data class ComponentDescriptor(
    val name: String,
    val description: String = "",
    val icon: String? = null,
    val group: ComponentGroup = ComponentGroup.Other,
    val category: ComponentCategory? = null,
    val events: List<KClass<out ComponentEvent>> = emptyList(),
    val supportedEventTypes: List<KClass<out ComponentEvent>> = emptyList(),
    val selectedBoundedEventTypes: List<KClass<out ComponentEvent>> = emptyList(),
)

/** Holder of the component types; each type is an extension property delegated to componentType(). */
object ComponentTypes

/** A component a layout node of [type] renders with; its properties decode from the node's JSON. */
abstract class DynamicComponent<P : ComponentProperties> {
    abstract val type: ComponentType
    open val category: ComponentCategory = ComponentCategory.Leaf
    open val descriptor: ComponentDescriptor? = null

    /** The shape of the properties, for template checks; null when the component takes none. */
    open val propertiesDescriptor: SerialDescriptor? = null

    abstract fun decodeProperties(properties: JsonObject): P

    /** The properties of the node being rendered. */
    abstract val properties: P
        @Composable get

    @Composable
    abstract fun Render()

    /**
     * Renders [node], a child node held in this component's properties, with the components
     * [registering] adds over those in scope; nothing when there is no such node.
     */
    @Composable
    fun RenderChild(node: ComponentNode?, registering: (ComponentRegistry.() -> Unit)? = null) {
        if (node == null) return
        DynamicLayout(component = node, registry = rememberComponentRegistry(registering ?: {}))
    }
}

/** Decoded properties by the JSON object they came from, so one node decodes once. */
class ParsedPropertiesCache<P : ComponentProperties> {
    private var lastJson: JsonObject? = null
    private var lastValue: P? = null

    @Synchronized
    fun getOrParse(json: JsonObject, parse: (JsonObject) -> P): P {
        val cached = lastValue
        if (cached != null && lastJson === json) return cached
        return parse(json).also {
            lastJson = json
            lastValue = it
        }
    }
}

/**
 * Builds a component of [type] whose properties decode as [P] and whose [content] renders with
 * them.
 */
inline fun <reified P : ComponentProperties> buildDynamicComponent(
    type: ComponentType,
    category: ComponentCategory,
    descriptor: ComponentDescriptor? = null,
    noinline content: @Composable DynamicComponent<P>.() -> Unit,
): DynamicComponent<P> = buildDynamicComponent(type, category, descriptor, P::class, serializer<P>(), content)

@Suppress("UNCHECKED_CAST")
fun <P : ComponentProperties> buildDynamicComponent(
    type: ComponentType,
    category: ComponentCategory,
    descriptor: ComponentDescriptor?,
    propertyType: KClass<P>,
    serializer: KSerializer<P>,
    content: @Composable DynamicComponent<P>.() -> Unit,
): DynamicComponent<P> = object : DynamicComponent<P>() {
    private val cache = ParsedPropertiesCache<P>()
    override val type: ComponentType = type
    override val category: ComponentCategory = category
    override val descriptor: ComponentDescriptor? = descriptor
    override val propertiesDescriptor: SerialDescriptor? =
        if (propertyType == ComponentProperties::class) null else serializer.descriptor

    override fun decodeProperties(properties: JsonObject): P =
        if (propertyType == ComponentProperties::class) ComponentProperties as P
        else cache.getOrParse(properties) { propertiesJson.decodeFromJsonElement(serializer, it) }

    override val properties: P
        @Composable get() {
            (LocalProperties.current as? P)?.takeIf { propertyType.isInstance(it) }?.let { return it }
            val json = currentNode.properties
            return remember(json) { decodeProperties(json) }
        }

    @Composable
    override fun Render() {
        val json = currentNode.properties
        val decoded = remember(json) { decodeProperties(json) }
        CompositionLocalProvider(LocalProperties provides decoded) {
            content()
        }
    }
}
