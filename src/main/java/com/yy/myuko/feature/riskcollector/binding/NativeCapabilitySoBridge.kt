/*
 * Routes capability plugin calls to a native library. invoke serializes the context fields as a
 * JSON object string and calls the native entry point inside a latch held in the companion object,
 * so every instance shares it. It then decodes the returned JSON into a flat string map.
 * isAvailable reports the negation of that shared latch's unavailable flag.
 */
package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.loader.RcRunnerNativeLib
import com.yy.myuko.feature.riskcollector.capability.SoCapabilityBridge
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.LinkedHashMap

/**
 * [SoCapabilityBridge] 实现：经 [RcRunnerNativeLib.nativeCapabilitySoInvoke] 调用 native 能力。
 *
 *  - 宿主以 `nativeCapabilitySoInvoke(pluginId, contextJsonString)` 调用，context 字段序列化为 JSON 对象字符串；
 *  - native 返回 null 时结果为 null；
 *  - 调用经 [SoUnavailableLatch] 包装，失败时记录警告日志。
 *
 * 解码：native 返 JSON 对象字符串，解码为 `Map<String, String>`（值若是原始类型取其内容，否则取其 toString）。
 */
class NativeCapabilitySoBridge(
    private val json: Json = Json { ignoreUnknownKeys = true },
) : SoCapabilityBridge {

    /** native 返 JSON 对象字符串 → Map<String,String>；解析失败返 null。 */
    internal fun decodeResult(out: String): Map<String, String>? = try {
        // 若有 fields 子对象则取其字段，并附带顶层的 sig / alg；否则取顶层字段。
        val obj = json.parseToJsonElement(out).jsonObject
        // When "fields" is an object, only its entries plus top-level sig and alg are kept. For
        // example, {"fields":{"a":1},"sig":"x","ts":5} decodes to {a=1, sig=x}.
        val base = ((obj["fields"] as? JsonObject) ?: obj)
        val result = LinkedHashMap<String, String>()
        for ((k, v) in base) {
            // This matters only in the top-level fallback, where a non-object "fields" value is
            // left out.
            if (k == "fields") continue
            // Primitives give their content, so strings lose their quotes and JSON null becomes
            // "null". Arrays and objects become their JSON text.
            result[k] = (v as? JsonPrimitive)?.content ?: v.toString()
        }
        (obj["fields"] as? JsonObject)?.let {
            (obj["sig"] as? JsonPrimitive)?.content?.let { result["sig"] = it }
            (obj["alg"] as? JsonPrimitive)?.content?.let { result["alg"] = it }
        }
        result
    } catch (_: Throwable) { null }

    override suspend fun invoke(pluginId: String, contextFields: Map<String, String>): Map<String, String>? {
        return latch.call(pluginId) {
            // Every value is sent as a JSON string, so "3" stays "3" and is not turned into the
            // number 3.
            val ctx = JsonObject(contextFields.mapValues { JsonPrimitive(it.value) })
            // return@call exits only the lambda, handing null to the latch as this call's result.
            val out = RcRunnerNativeLib.nativeCapabilitySoInvoke(pluginId, ctx.toString()) ?: return@call null
            decodeResult(out)
        }
    }

    override fun isAvailable(): Boolean = !latch.isUnavailable

    private companion object {
        val log = logger("NativeCapabilitySoBridge")

        /** 所有实例共享的锁存；失败时记录警告日志。 */
        val latch = SoUnavailableLatch { pluginId, failure ->
            log.w { SoUnavailableLatch.logLine(pluginId, failure) }
        }
    }
}
