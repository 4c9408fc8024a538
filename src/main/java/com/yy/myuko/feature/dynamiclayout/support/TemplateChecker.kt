package com.yy.myuko.feature.dynamiclayout.support

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import com.yy.myuko.feature.dynamiclayout.models.DynamicComponent
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Recursive template validation engine. It handles component children and
 * nested node fields inside properties, at any depth.
 *
 * Type resolution: when `registered` is set a type is looked up in the registry
 * first and then in decoders, and an unknown type is reported. Nested node
 * fields found in properties are resolved against decoders only, and an unknown
 * type there is not reported.
 */
internal class TemplateChecker(
    private val registry: ComponentRegistry,
    private val decoders: ComponentRegistry,
) {
    /**
     * When registered is false the registry is skipped and only decoders are consulted, so nested
     * nodes never resolve through the registry.
     */
    private fun componentFor(node: ComponentNode, registered: Boolean): DynamicComponent<out ComponentProperties>? =
        (if (registered) registry[node.type] else null) ?: decoders[node.type]

    // Rewrites nested ComponentNode-type fields inside node.properties.
    // Components without a properties descriptor keep their properties as-is.
    private fun pruneNested(
        node: ComponentNode,
        path: String,
        registered: Boolean,
        skipped: MutableList<TemplateProblem>,
    ): JsonObject {
        // An unknown type has no descriptor to follow, so its properties are returned unchanged
        // and never pruned.
        val component = componentFor(node, registered) ?: return node.properties
        val descriptor = component.propertiesDescriptor ?: return node.properties
        val rewritten = rewriteNested(node.properties, descriptor, "$path.properties", skipped)
        // If the rewrite yields anything other than an object, the original properties are kept.
        return rewritten as? JsonObject ?: node.properties
    }

    // Recurse into properties by following the structure of the properties
    // descriptor. Nested ComponentNode fields are pruned; unchanged parts keep
    // their original instances.
    private fun rewriteNested(
        element: JsonElement,
        descriptor: SerialDescriptor,
        path: String,
        skipped: MutableList<TemplateProblem>,
    ): JsonElement {
        if (element is JsonNull) return element
        // Primitive leaves cannot contain nested ComponentNode fields.
        if (element is JsonPrimitive) return element
        // Nullable descriptors carry a "?" suffix on their serial name, so it is stripped before
        // comparing.
        if (descriptor.serialName.removeSuffix("?") == ComponentNodeSerialName) {
            // Decode the nested node, prune it and reserialize it. A subtree
            // that does not decode is left as it is.
            val child =
                runCatching {
                    propertiesJson.decodeFromJsonElement(ComponentNode.serializer(), element)
                }.getOrNull() ?: return element
            // Only the nested node's children and nested fields are pruned here; the nested node
            // itself is not checked and stays in place.
            val kept = prune(child, path, false, skipped)
            // Return the original subtree when nothing was pruned, avoiding
            // a reserialization.
            return if (kept !== child) {
                propertiesJson.encodeToJsonElement(ComponentNode.serializer(), kept)
            } else {
                element
            }
        }
        when (descriptor.kind) {
            StructureKind.CLASS -> {
                val obj = element as? JsonObject ?: return element
                // Copy only on nested change and return a new JsonObject,
                // leaving the parsed tree unchanged.
                var copy: MutableMap<String, JsonElement>? = null
                // Only keys declared in the descriptor are visited; other keys and absent keys
                // pass through untouched.
                for (i in 0 until descriptor.elementsCount) {
                    val name = descriptor.getElementName(i)
                    val value = obj[name] ?: continue
                    val rewritten =
                        rewriteNested(value, descriptor.getElementDescriptor(i), "$path.$name", skipped)
                    if (rewritten !== value) {
                        // The map is copied on the first change only; later changes write into
                        // that same copy.
                        copy = (copy ?: obj.toMutableMap()).also { it[name] = rewritten }
                    }
                }
                return copy?.let(::JsonObject) ?: element
            }
            StructureKind.LIST -> {
                val arr = element as? JsonArray ?: return element
                // Index 0 of a list descriptor is its element type.
                val itemDescriptor = descriptor.getElementDescriptor(0)
                var changed = false
                val kept =
                    arr.mapIndexed { i, item ->
                        rewriteNested(item, itemDescriptor, "$path[$i]", skipped)
                            .also { if (it !== item) changed = true }
                    }
                return if (changed) JsonArray(kept) else element
            }
            StructureKind.MAP -> {
                val obj = element as? JsonObject ?: return element
                // Index 1 of a map descriptor is the value type; index 0 is the key.
                val valueDescriptor = descriptor.getElementDescriptor(1)
                var changed = false
                val kept =
                    obj.mapValues { (key, item) ->
                        rewriteNested(item, valueDescriptor, "$path[$key]", skipped)
                            .also { if (it !== item) changed = true }
                    }
                return if (changed) JsonObject(kept) else element
            }
            else -> return element
        }
    }

    /** Full-depth validation of [node], its nested node fields and its children; returns the first problem. */
    fun check(
        node: ComponentNode,
        path: String,
        registered: Boolean,
    ): TemplateProblem? {
        // The node's own fields and nested nodes are checked before children, so the first problem
        // follows pre-order and child index order.
        checkSelf(node, path, registered, recursive = true)?.let { return it }
        node.children.forEachIndexed { i, child ->
            check(child, "$path/children[$i]", registered)?.let { return it }
        }
        return null
    }

    /** Validates this node's own fields. [recursive] selects full-depth or one-layer nested checking. */
    fun checkSelf(
        node: ComponentNode,
        path: String,
        registered: Boolean,
        recursive: Boolean,
    ): TemplateProblem? {
        // With registered false an unknown type is not a problem, and its nested fields go
        // unchecked.
        val component =
            componentFor(node, registered)
                ?: return if (registered) {
                    TemplateProblem(TemplateProblem.Reason.UnknownType, node.type, path)
                } else {
                    null
                }
        val properties =
            runCatching { component.decodeProperties(node.properties) }.getOrElse {
                return TemplateProblem(TemplateProblem.Reason.ParamDecode, node.type, path, it)
            }
        (properties as? SelfCheckedProperties)?.propertiesProblem()?.let { problem ->
            return TemplateProblem(
                problem.reason,
                node.type,
                path,
                IllegalArgumentException(problem.detail),
            )
        }
        val descriptor = component.propertiesDescriptor ?: return null
        val nested = ArrayList<Pair<String, ComponentNode>>()
        collectNestedNodes(node.properties, descriptor, "$path.properties", nested)
        // Nested nodes always resolve against decoders only. With recursive false, nested fields
        // are still followed at every depth through checkSelf, but children of nested nodes are
        // not.
        for ((childPath, child) in nested) {
            val problem =
                if (recursive) check(child, childPath, registered = false)
                else checkSelf(child, childPath, registered = false, recursive = false)
            problem?.let { return it }
        }
        return null
    }

    /**
     * Removes invalid child subtrees, recording their problems in [skipped]
     * instead of throwing. Returns [node] itself when nothing changed.
     */
    fun prune(
        node: ComponentNode,
        path: String,
        registered: Boolean,
        skipped: MutableList<TemplateProblem>,
    ): ComponentNode {
        val properties = pruneNested(node, path, registered, skipped)
        var changed = properties !== node.properties
        val children = ArrayList<ComponentNode>()
        node.children.forEachIndexed { i, child ->
            // One-layer check of the child's own type and properties; a valid
            // child is then pruned recursively.
            val checkPath = "$path/children[$i]"
            // A child failing its one-layer check is dropped with its whole subtree; a deeper
            // failure drops only that deeper child.
            val problem = checkSelf(child, checkPath, registered, recursive = false)
            if (problem != null) {
                // Paths keep the child's index in the original list, even after earlier siblings
                // were dropped.
                skipped += problem
                changed = true
                return@forEachIndexed
            }
            val kept = prune(child, checkPath, registered, skipped)
            if (kept !== child) changed = true
            children += kept
        }
        // Copying only on change keeps unchanged subtrees identical by reference, which callers
        // test with !==.
        return if (changed) {
            node.copy(properties = properties, children = children)
        } else {
            node
        }
    }
}
