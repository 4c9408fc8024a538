package com.yy.myuko.feature.riskcollector.binding

import com.yy.myuko.feature.riskcollector.RiskCollectContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A collection script failed to run: [reason] is the runner's failure kind. */
class RiskScriptExecutionException(val reason: String, message: String) :
    Exception("risk script failed ($reason): $message")

/**
 * The signals of a script result: a JSON object, each value its string content (objects and arrays
 * keep their JSON text). A result that is not an object throws.
 */
internal fun parseSignals(json: Json, value: String): Map<String, String> =
    json.parseToJsonElement(value).jsonObject.mapValues { (_, v) -> (v as? JsonPrimitive)?.content ?: v.toString() }

/** The `ctx` a script's entry receives: the context's fields, with [RiskCollectContext.extra] as an object. */
internal fun contextToJson(context: RiskCollectContext): JsonObject = buildJsonObject {
    put("appId", context.appId)
    put("deviceId", context.deviceId)
    put("platform", context.platform)
    put("sdkVersion", context.sdkVersion)
    put("challengeNonce", context.challengeNonce)
    put("issuedAtMillis", context.issuedAtMillis)
    put("extra", JsonObject(context.extra.mapValues { JsonPrimitive(it.value) }))
}
