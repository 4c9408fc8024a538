/*
 * Builds the report request body from a FourLinkWireBody as a JSON string. Fixed top-level keys
 * are used, and the collected map and the secure-environment raw map are copied entry by entry
 * into nested objects.
 */
package com.yy.myuko.application.risk

import com.yy.myuko.feature.riskcollector.fourlink.FourLinkWireBody
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** 上报 request body 用的 Json:encodeDefaults=true,保留默认值字段。 */
private val reportJson: Json = Json { encodeDefaults = true }

/** 将 [FourLinkWireBody] 序列化为上报 request body JSON。 */
internal fun FourLinkWireBody.toReportJson(): String = reportJson.encodeToString(
    JsonObject.serializer(),
    buildJsonObject {
        put("nonce", nonce)
        put("risk_version", riskVersion)
        // Entries are written in map iteration order, so the order of output keys follows the
        // source map.
        putJsonObject("collected") {
            collected.forEach { (k, v) -> put(k, v) }
        }
        putJsonObject("secure_env") {
            put("root", secureEnv.root)
            put("emulator", secureEnv.emulator)
            put("hook", secureEnv.hook)
            put("debugger", secureEnv.debugger)
            put("repackaged", secureEnv.repackaged)
            put("vpn", secureEnv.vpn)
            putJsonObject("raw") {
                secureEnv.raw.forEach { (k, v) -> put(k, v) }
            }
        }
        put("source", source)
        put("report_sig", reportSig)
    },
)
