package com.yy.myuko.feature.dynamiclayout.support

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.propertiesJson

import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

// Serial name used to recognise nested ComponentNode-type fields in property
// descriptors.
internal val ComponentNodeSerialName = ComponentNode.serializer().descriptor.serialName

// Collect nested ComponentNode-type fields from properties by following the
// descriptor. Recursion stops at ComponentNode boundaries; nodes that fail to
// decode are ignored.
internal fun collectNestedNodes(
    element: JsonElement?,
    descriptor: SerialDescriptor,
    path: String,
    out: MutableList<Pair<String, ComponentNode>>,
) {
    // A null element covers both a key absent from the object and an explicit JSON null.
    if (element == null || element is JsonNull) return
    // Nullable descriptors end in "?", so the suffix is removed before comparing.
    if (descriptor.serialName.removeSuffix("?") == ComponentNodeSerialName) {
        // A nested node that fails to decode is neither collected nor reported.
        runCatching { propertiesJson.decodeFromJsonElement(ComponentNode.serializer(), element) }
            .getOrNull()?.let { out += path to it }
        // Nodes inside this node's own properties are collected later, when this node itself is
        // checked.
        return
    }
    when (descriptor.kind) {
        StructureKind.CLASS -> {
            // A value whose JSON shape does not match the descriptor kind is skipped silently.
            val obj = element as? JsonObject ?: return
            for (i in 0 until descriptor.elementsCount) {
                val name = descriptor.getElementName(i)
                collectNestedNodes(obj[name], descriptor.getElementDescriptor(i), "$path.$name", out)
            }
        }
        StructureKind.LIST -> {
            val arr = element as? JsonArray ?: return
            // A list descriptor's element 0 is its item type; a map descriptor's element 1 is its
            // value type.
            val itemDescriptor = descriptor.getElementDescriptor(0)
            arr.forEachIndexed { i, item -> collectNestedNodes(item, itemDescriptor, "$path[$i]", out) }
        }
        StructureKind.MAP -> {
            val obj = element as? JsonObject ?: return
            val valueDescriptor = descriptor.getElementDescriptor(1)
            obj.forEach { (key, item) -> collectNestedNodes(item, valueDescriptor, "$path[$key]", out) }
        }
        else -> Unit
    }
}

/**
 * Full-depth validation of a template: the root's type must be known, and the
 * properties of the root, its children and nested node fields must decode and
 * pass their own checks. Returns the first problem found, or null.
 *
 * Types are looked up in this registry first, then in [decoders].
 */
fun ComponentRegistry.findTemplateProblem(
    root: ComponentNode,
    decoders: ComponentRegistry = this,
): TemplateProblem? = TemplateChecker(this, decoders).check(root, root.type, registered = true)

/**
 * Prunes a template: invalid child subtrees are removed and recorded in
 * [PrunedTemplate.skipped]. When the root itself is invalid the result has
 * root=null and the problem in [PrunedTemplate.fatal].
 */
fun ComponentRegistry.pruneTemplate(
    root: ComponentNode,
    decoders: ComponentRegistry = this,
): PrunedTemplate {
    val checker = TemplateChecker(this, decoders)
    // The root gets a one-layer check; if it fails, the result has no root, an empty skipped list
    // and the problem as fatal.
    checker.checkSelf(root, root.type, registered = true, recursive = false)?.let {
        return PrunedTemplate(root = null, skipped = emptyList(), fatal = it)
    }
    val skipped = ArrayList<TemplateProblem>()
    // Paths start at the root type. For a root "Row", the first child is "Row/children[0]", and a
    // field "header" in that child's properties is "Row/children[0].properties.header".
    return PrunedTemplate(checker.prune(root, root.type, registered = true, skipped), skipped, null)
}
