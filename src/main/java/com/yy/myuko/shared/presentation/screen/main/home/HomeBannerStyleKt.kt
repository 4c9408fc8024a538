/*
 * Rewrites a component tree so that every banner component uses the one chosen banner style. That
 * covers node types and any string "type" field anywhere in the JSON properties. withBannerStyle
 * resolves the target type and the set of all registered banner types. The recursive helpers then
 * walk nodes and JSON, reusing the original objects wherever nothing changed, so unchanged
 * subtrees keep their identity.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerStyles
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private fun ComponentNode.rewrite(target: String, bannerTypes: Set<String>): ComponentNode {
    val newType = if (type in bannerTypes) target else type
    val newChildren = children.map { it.rewrite(target, bannerTypes) }
    // The cast holds because rewriteJson returns either the same object or a new JsonObject when
    // given an object.
    val newProps = properties.rewriteJson(target, bannerTypes) as JsonObject
    // Checking the children by identity lets an unchanged subtree return itself instead of a copy.
    if (newType == type && newProps === properties && newChildren.indices.all { newChildren[it] === children[it] }) {
        return this
    }
    return copy(type = newType, properties = newProps, children = newChildren)
}

private fun JsonElement.rewriteJson(target: String, bannerTypes: Set<String>): JsonElement = when (this) {
    is JsonObject -> {
        var changed = false
        val newMap = LinkedHashMap<String, JsonElement>(size)
        for ((key, value) in this) {
            val newValue = if (key == "type" && value is JsonPrimitive && value.isString) {
                // 只改属于横幅样式集的 type，其它组件的 type 保持不变。
                val t = value.content
                // A type that already equals the target keeps the same instance, so it does not
                // mark the object as changed.
                if (t in bannerTypes && t != target) JsonPrimitive(target) else value
            } else {
                value.rewriteJson(target, bannerTypes)
            }
            if (newValue !== value) changed = true
            newMap[key] = newValue
        }
        // 仅在实际改动时才重建节点，无变更时返回原对象。
        if (changed) JsonObject(newMap) else this
    }
    is JsonArray -> {
        val newItems = map { it.rewriteJson(target, bannerTypes) }
        if (newItems.indices.all { newItems[it] === this[it] }) this else JsonArray(newItems)
    }
    else -> this
}

/**
 * 按所选横幅样式改写组件树：节点 type 及属性中的 "type" 字段若属于 [registry] 注册的横幅样式，
 * 统一替换为目标样式的 componentType。
 *
 * [style] 为 null、样式未注册或其 componentType 为空时原样返回。
 */
internal fun ComponentNode.withBannerStyle(
    style: HomeBannerStyle?,
    registry: ComponentRegistry = homePageComponentRegistry,
): ComponentNode {
    if (style == null) return this
    val styles = registry.bannerStyles()
    // 目标样式未注册时不改写。
    val configured = styles.firstOrNull { it.key == style.configValue } ?: return this
    val configuredType = configured.componentType ?: return this // 无对应组件类型，不改写
    // For example, with registered types A and B and target B, every A becomes B and all other
    // types stay as they are.
    val bannerTypes = styles.mapNotNullTo(mutableSetOf()) { it.componentType }
    return rewrite(configuredType, bannerTypes)
}
