package com.yy.myuko.feature.dynamiclayout.support

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The components a layout can render, by type name; a later registration of a type wins. */
class ComponentRegistry {
    private val components = LinkedHashMap<String, DynamicComponent<out ComponentProperties>>()

    operator fun get(type: String): DynamicComponent<out ComponentProperties>? = components[type]

    operator fun plusAssign(component: DynamicComponent<out ComponentProperties>) {
        components[component.type.type] = component
    }

    /** Every registered component, in registration order. */
    val allComponents: Collection<DynamicComponent<out ComponentProperties>>
        get() = components.values

    /** The type names registered here. */
    fun types(): List<String> = components.keys.toList()

    operator fun DynamicComponent<out ComponentProperties>.unaryPlus() {
        plusAssign(this)
    }

    /** This registry's components with [other]'s added over them. */
    operator fun plus(other: ComponentRegistry): ComponentRegistry {
        if (other === this) return this
        return ComponentRegistry().also {
            it.components.putAll(components)
            it.components.putAll(other.components)
        }
    }
}

/** A registry made once per composition by [registering]. */
@Composable
fun rememberComponentRegistry(registering: ComponentRegistry.() -> Unit): ComponentRegistry =
    remember { ComponentRegistry().apply(registering) }

/** Values the screen binds for components to read, each a state flow under a key. */
class BindsValue {
    val valueStates: MutableMap<String, MutableStateFlow<Any?>> = LinkedHashMap()

    /** Publishes [value] under [key], making the flow on first use. */
    fun set(key: String, value: Any?) {
        valueStates.getOrPut(key) { MutableStateFlow(value) }.value = value
    }

    /** The value bound under [key] as state, read as [T]; a key nothing was bound under is an error. */
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun <T> get(key: String): State<T> {
        val flow = remember(key) { valueStates[key] } ?: error("No value found for key: $key")
        return flow.collectAsState() as State<T>
    }

    /** This store's values with [other]'s added over them; [other] itself gets them all. */
    operator fun plus(other: BindsValue): BindsValue {
        if (other === this) return this
        valueStates.forEach { (key, flow) -> other.valueStates.putIfAbsent(key, flow) }
        return other
    }
}

/** What is wrong with one node's properties, in a template check. */
data class PropertiesProblem(
    val reason: TemplateProblem.Reason,
    val detail: String,
)

/** Properties that check their own values after decoding. */
interface SelfCheckedProperties {
    fun propertiesProblem(): PropertiesProblem?

    /** A collection component inside an item template: lists are not nested. */
    fun nestedProblem(template: ComponentNode?): PropertiesProblem? {
        val nested = template?.let(ItemExpansion::firstCollection) ?: return null
        return PropertiesProblem(TemplateProblem.Reason.NestedCollection, "itemTemplate 内嵌 $nested")
    }

    /** A range message as a ParamRange problem; null stays null. */
    fun rangeProblem(detail: String?): PropertiesProblem? =
        detail?.let { PropertiesProblem(TemplateProblem.Reason.ParamRange, it) }
}

/** Turns a collection's items into nodes from its item template. */
object ItemExpansion {
    const val MAX_GAP = 64
    private val collectionTypes = setOf("ListBlock", "GridBlock")

    /** A gap outside 0..[MAX_GAP], as a message. */
    fun gapProblem(name: String, value: Int): String? =
        if (value !in 0..MAX_GAP) "$name=$value 不在 0..$MAX_GAP" else null

    /** The type of the first collection in [node]'s tree, or null. */
    fun firstCollection(node: ComponentNode): String? =
        node.type.takeIf { it in collectionTypes } ?: node.children.firstNotNullOfOrNull(::firstCollection)

    /** One node per item: the template with each object item's fields laid over its properties. */
    fun expand(items: JsonElement, template: ComponentNode?): List<ComponentNode> {
        if (template == null || items !is JsonArray) return emptyList()
        return items.mapIndexed { index, item ->
            val fields = item as? JsonObject ?: JsonObject(mapOf("value" to item))
            template.copy(id = template.id?.let { "$it[$index]" }, properties = JsonObject(template.properties + fields))
        }
    }
}
