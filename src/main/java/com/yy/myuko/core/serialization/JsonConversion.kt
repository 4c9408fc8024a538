package com.yy.myuko.core.serialization

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A plain value as JSON: null, booleans, numbers and JSON stay what they are, maps become objects
 * (see [convertMapToJsonElement]), collections and arrays become arrays, anything else its text.
 */
fun convertToFinalJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Map<*, *> -> convertMapToJsonElement(value.entries.associate { (k, v) -> k.toString() to v })
    is Iterable<*> -> JsonArray(value.map(::convertToFinalJsonElement))
    is Array<*> -> JsonArray(value.map(::convertToFinalJsonElement))
    else -> JsonPrimitive(value.toString())
}

/**
 * Properties with dotted keys as nested JSON objects: `a.b = 1` becomes `{"a":{"b":1}}`. When a key
 * is both a value and a parent, the nested object wins.
 */
fun convertMapToJsonElement(map: Map<String, Any?>): JsonObject {
    val nested = LinkedHashMap<String, Any?>()
    for ((key, value) in map) {
        val path = key.split('.')
        var node = nested
        for (part in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(part) { LinkedHashMap<String, Any?>() } as? LinkedHashMap<String, Any?>
                ?: LinkedHashMap<String, Any?>().also { node[part] = it }
        }
        val last = path.last()
        if (node[last] !is Map<*, *>) node[last] = value
    }
    return JsonObject(nested.mapValues { (_, v) -> convertToFinalJsonElement(v) })
}
