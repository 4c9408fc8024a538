package com.yy.myuko.component.koin.configuration

import com.yy.myuko.component.koin.KoinPropInstance
import com.yy.myuko.component.koin.KoinProperties
import com.yy.myuko.component.koin.hasInstance
import com.yy.myuko.component.koin.managedKoinProperties
import com.yy.myuko.core.serialization.convertMapToJsonElement
import com.yy.myuko.core.serialization.convertToFinalJsonElement
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer
import org.koin.core.Koin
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
        convertToFinalJsonElement(source.values.first())
    } else {
        convertMapToJsonElement(source)
    }
    Json { ignoreUnknownKeys = true }.decodeFromJsonElement(serializer.nullable, element)
}.onFailure { e ->
    koin.logger.warn("Failed to get property instance: ${serializer.descriptor.serialName}: ${e.message}")
}.getOrNull()
