@file:OptIn(KoinInternalApi::class)

package com.yy.myuko.component.koin.configuration

import com.yy.myuko.component.koin.KoinPropInstance
import com.yy.myuko.component.koin.KoinProperties
import com.yy.myuko.component.koin.hasInstance
import com.yy.myuko.component.koin.managedKoinProperties
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.serializer
import org.koin.core.Koin
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.module.Module
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.TypeQualifier

/**
 * What an auto configuration runs in: the started [koin], and the module that all auto
 * configurations of a boot declare into.
 */
class KoinAutoConfigurationScope(
    val koin: Koin,
    private val configurationModule: Module,
) {
    fun module(block: Module.() -> Unit) {
        configurationModule.block()
    }
}

/** True when Koin holds no instance matching all [qualifiers]. */
fun KoinAutoConfigurationScope.missInstances(vararg qualifiers: Qualifier): Boolean =
    !koin.hasInstance(*qualifiers)

inline fun <reified T : Any> KoinAutoConfigurationScope.missInstances(): Boolean =
    missInstances(TypeQualifier(T::class))

/**
 * Decodes the boot properties under the [KoinPropInstance.preKey] of [T] into a [T]; null when
 * there are none or they don't decode.
 */
inline fun <reified T : Any> KoinAutoConfigurationScope.propertyInstance(): T? =
    propertyInstance(serializer<T>())

fun <T : Any> KoinAutoConfigurationScope.propertyInstance(serializer: KSerializer<T>): T? = runCatching {
    val prefix = serializer.descriptor.annotations.filterIsInstance<KoinPropInstance>().firstOrNull()?.preKey ?: ""
    var source: Map<String, Any?> = koin.scopeRegistry.rootScope
        .getOrNull<KoinProperties>(managedKoinProperties) ?: return@runCatching null
    if (prefix.isNotEmpty()) {
        source = source
            .filterKeys { it == prefix || it.startsWith("$prefix.") }
            .mapKeys { (key, _) -> key.removePrefix(prefix).trimStart('.') }
    }
    if (source.isEmpty()) return@runCatching null
    val element: JsonElement = if (source.size == 1 && source.keys.first() == "") {
        propertyJson(source.values.first())
    } else {
        nestedPropertyJson(source)
    }
    Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromJsonElement(serializer.nullable, element)
}.onFailure { e ->
    koin.logger.warn("Failed to get property instance: ${serializer.descriptor.serialName}: ${e.message}")
}.getOrNull()

/** Flat "a.b" keys become nested objects: {"a": {"b": value}}. */
private fun nestedPropertyJson(source: Map<String, Any?>): JsonElement {
    val root: MutableMap<String, Any?> = linkedMapOf()
    for ((key, value) in source) {
        val path = key.split('.')
        var node = root
        for (part in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node.getOrPut(part) { linkedMapOf<String, Any?>() } as? MutableMap<String, Any?> ?: break
        }
        node[path.last()] = value
    }
    return propertyJson(root)
}

/**
 * A property value as JSON. Build properties are strings, so a string holding a JSON array or
 * object ("[\"resolve.exchange\"]") is read as that JSON.
 */
private fun propertyJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to propertyJson(v) })
    is Iterable<*> -> JsonArray(value.map(::propertyJson))
    is String -> value.trim().takeIf { it.startsWith("[") || it.startsWith("{") }
        ?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() }
        ?: JsonPrimitive(value)
    else -> JsonPrimitive(value.toString())
}
