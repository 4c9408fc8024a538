/*
 * Turns a layout JSON string into a tree of ComponentNode values in two passes. First the lenient
 * LayoutJson instance parses the text into a generic JsonElement. Then parseComponentJsonElement
 * walks that element recursively, building a node from each object's type, id, properties and
 * children and parsing every child the same way. Malformed parts are dropped rather than reported,
 * while syntax errors from the first pass propagate as exceptions. strJsonParser is a separate
 * pretty-printing instance that this walk does not use.
 */
package com.yy.myuko.feature.dynamiclayout.parser

import com.yy.myuko.core.serialization.getJsonArrayOrNull
import com.yy.myuko.core.serialization.getJsonObjectOrNull
import com.yy.myuko.core.serialization.getStringOrNull
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// ---------------------------------------------------------
// 全局 Json 实例
// ---------------------------------------------------------
private val LayoutJson = Json {
    // 跳过未知字段
    ignoreUnknownKeys = true
    // 允许一些非标准的JSON书写格式
    isLenient = true
    // 将非法值（如非空属性上的 null、未知枚举值）强制替换为默认值
    coerceInputValues = true
    // 不输出类型默认值字段（用于序列化生成JSON的格式）
    encodeDefaults = false
}

/**
 * 专用于字符串的JSON序列化器，全局缓存。
 * - prettyPrint: 启用格式化输出，生成带缩进的JSON字符串
 */
val strJsonParser = Json {
    // Only prettyPrint changes here, so unlike LayoutJson this instance keeps the strict defaults
    // and rejects unknown keys when it decodes into classes.
    prettyPrint = true
}

// ---------------------------------------------------------
// 核心解析逻辑
// ---------------------------------------------------------

/**
 * 将完整的JSON字符串解析为ComponentNode树结构。
 *
 * @param json 完整的JSON字符串，代表一个UI组件及其子组件
 * @return 解析成功返回对应的ComponentNode对象；
 *         顶层元素不符合ComponentNode预期结构时，返回null；
 *         JSON格式非法时由解析器抛出异常
 */
fun parseComponentJson(json: String): ComponentNode? =
    LayoutJson.parseToJsonElement(json).let(::parseComponentJsonElement)

/**
 * 递归解析JSON元素树，构建完整的ComponentNode树。
 *
 * 解析规则：
 * 1. 跳过null、JSON null字面量、非对象类型的JSON元素（如数字、字符串、布尔值、数组）
 * 2. type字段为必填项，缺失时整个节点解析失败，直接返回null
 * 3. id字段为可选项，缺失时为null
 * 4. properties字段缺失时默认填充为空JsonObject
 * 5. children字段为数组类型：
 *    - 数组内每个元素独立递归解析，非法元素会被跳过
 *    - 非数组结构时视为空数组，不抛出异常
 * 6. 递归深度由JSON结构决定，无预设限制
 *
 * @param element 待解析的JSON元素，可为任意JSON类型
 * @return 解析成功返回ComponentNode对象；
 *         元素非法、缺失type字段、或顶层非对象时，返回null
 */
private fun parseComponentJsonElement(element: JsonElement?): ComponentNode? {
    // 基础合法性校验：跳过null/JSON null/非对象类型
    if (element !is JsonObject) {
        // This check also runs on the root, so a document whose top level is an array or a number
        // makes parseComponentJson return null.
        return null
    }

    // The smart cast from the check above lets the JsonObject field helpers be called on this
    // value.
    val json = element
    // type字段为组件核心标识，缺失时无法渲染，直接返回null
    val type = json.getStringOrNull("type") ?: return null
    // A missing id stays null, and the node is still built.
    val id = json.getStringOrNull("id")
    // properties为组件属性配置，缺失时默认空对象，避免空指针异常
    val properties = json.getJsonObjectOrNull("properties") ?: JsonObject(emptyMap())

    // 解析子组件：仅当children字段为数组时，迭代解析每个元素
    val children = (json.getJsonArrayOrNull("children"))?.mapNotNull { parseComponentJsonElement(it) }
            ?: emptyList()

    // The node is built only after all its children are parsed, so the tree is assembled
    // bottom-up. For children [{"type":"Text"}, 5, {"id":"x"}] the list holds just the Text node,
    // because the number and the typeless object are dropped without failing this parent.
    return ComponentNode(
        id = id,
        type = type,
        properties = properties,
        children = children
    )

}
