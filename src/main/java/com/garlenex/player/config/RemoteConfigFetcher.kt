/*
 * Fetches remote SDK configuration on one background thread and hands the results to the
 * main-thread handler, either once through fetchOnce or repeatedly through startPeriodicFetch.
 * doFetch downloads the body and passes it to parseAndVerify. When a signing key is set,
 * parseAndVerify rejects payloads that are unsigned or fail verification. It then copies the
 * recognised fields into a map for ConfigManager.merge and, as a side effect, pushes any SSL pins
 * to SecureNetworkClient. After shutdown the executor rejects new work, so both fetch entry points
 * throw RejectedExecutionException.
 */
package com.garlenex.player.config

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.garlenex.player.internal.SimpleJsonParser
import com.garlenex.player.net.SecureNetworkClient
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 远程配置拉取器 + 签名校验。
 * 从 JSON 端点拉取配置，验签后通过 ConfigManager.merge() 合并。
 *
 * JSON 格式: {"payload":{...},"signature":"..."}
 * payload 中可包含 SSL pin 字段:
 *   "sslPins": {"cdn.example":["sha256/hash1","sha256/backup"], ...}
 */
class RemoteConfigFetcher(
    private val configUrl: String,
    private val signingKey: ByteArray? = null,
    private val refreshIntervalMs: Long = 3_600_000L,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {

    /**
     * One scheduled thread serves both one-off and periodic fetches, so a one-off fetch waits
     * while a periodic fetch is running.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    private var scheduledTask: ScheduledFuture<*>? = null

    /**
     * The callback always runs on the handler's thread and receives null on any network, parse or
     * signature failure; unlike the periodic path, it does not call ConfigManager.applyConfig.
     */
    fun fetchOnce(callback: (SdkConfig?) -> Unit) {
        executor.submit {
            val config = doFetch()
            mainHandler.post { callback(config) }
        }
    }

    /**
     * Blocking, so it runs only on the executor. Any exception, including a timeout after 10 s
     * connecting or 15 s reading, becomes null, and once the connection is opened it is
     * disconnected in every case.
     */
    private fun doFetch(): SdkConfig? {
        return try {
            val conn = SecureNetworkClient.openConnection(configUrl)
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            try {
                val body = conn.inputStream.bufferedReader().readText()
                parseAndVerify(body)
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    internal fun parseAndVerify(json: String): SdkConfig? {
        val parser = SimpleJsonParser

        // The signature comes from the outer object and is checked against the raw payload text as
        // received, before any field is extracted from it.
        val signature = parser.extractString(json, "signature")
        val payloadJson = parser.extractJsonObject(json, "payload") ?: return null

        // signingKey 非空时必须携带签名并验签通过
        if (signingKey != null) {
            if (signature == null || !ConfigManager.verifySignature(payloadJson, signature, signingKey)) {
                return null // 签名缺失或验证失败，拒绝加载
            }
        }

        // Only keys present in the payload are put in the map; absent fields are simply missing
        // from what merge receives.
        val fields = mutableMapOf<String, Any?>()
        parser.extractString(payloadJson, "configVersion")?.let { fields["configVersion"] = it }
        parser.extractFloat(payloadJson, "abrSafetyFactor")?.let { fields["abrSafetyFactor"] = it }
        parser.extractStringList(payloadJson, "deviceBlacklist")?.let { fields["deviceBlacklist"] = it }
        parser.extractBooleanMap(payloadJson, "featureFlags")?.let { fields["featureFlags"] = it }
        parser.extractStringList(payloadJson, "noiseDomains")?.let { fields["noiseDomains"] = it }
        parser.extractStringList(payloadJson, "cdnDomains")?.let { fields["cdnDomains"] = it }
        parser.extractStringList(payloadJson, "honeypotDomains")?.let { fields["honeypotDomains"] = it }
        parser.extractString(payloadJson, "keyAcquirePath")?.let { fields["keyAcquirePath"] = it }
        parser.extractString(payloadJson, "metricsReportPath")?.let { fields["metricsReportPath"] = it }

        // 解析 sslPins — 必须验签通过才更新
        parser.extractJsonObject(payloadJson, "sslPins")?.let { pinsJson ->
            // 防御：仅在签名验证通过且 signingKey 非空时才处理 sslPins
            if (signingKey != null && signature != null) {
                // Reaching here with both values non-null means verification passed, since a
                // failed check already returned null above. Pins are updated here even if merge
                // later returns nothing.
                val pins = parseSslPins(pinsJson)
                if (pins.isNotEmpty()) {
                    SecureNetworkClient.updatePins(pins)
                }
            } else {
                Log.w("RemoteConfig", "Ignoring sslPins update: signature required but not provided")
            }
        }

        // Merges against the config current at parse time; the result is only returned, and
        // applying it is left to the caller.
        return ConfigManager.merge(ConfigManager.config, fields)
    }

    private fun parseSslPins(pinsJson: String): Map<String, List<String>> {
        val result = mutableMapOf<String, List<String>>()
        // Matches each "domain": [ ... ] pair, and the array group stops at the first closing
        // bracket. Example: {"cdn.example":["sha256/a","sha256/b"]} yields cdn.example mapped to
        // [sha256/a, sha256/b].
        val domainRegex = Regex("\"([^\"]+)\"\\s*:\\s*\\[([^\\]]*)]")
        for (m in domainRegex.findAll(pinsJson)) {
            val domain = m.groupValues[1]
            val pinsArray = m.groupValues[2]
            val pins = Regex("\"([^\"]+)\"").findAll(pinsArray).map { it.groupValues[1] }.toList()
            // Domains whose arrays hold no quoted strings are left out, so an empty result means
            // no pin update.
            if (pins.isNotEmpty()) result[domain] = pins
        }
        return result
    }

    fun startPeriodicFetch() {
        // The first run starts immediately, then repeats every refreshIntervalMs (one hour by
        // default). Only non-null results are applied, on the handler thread, so a failed fetch
        // applies nothing.
        scheduledTask = executor.scheduleAtFixedRate(
            {
                val config = doFetch()
                if (config != null) {
                    mainHandler.post { ConfigManager.applyConfig(config) }
                }
            },
            0L, refreshIntervalMs, TimeUnit.MILLISECONDS,
        )
    }

    fun stopPeriodicFetch() {
        // cancel(false) lets a fetch already in progress finish; clearing the reference lets
        // startPeriodicFetch schedule again.
        scheduledTask?.cancel(false)
        scheduledTask = null
    }

    fun shutdown() {
        // Interrupts any running fetch; after this, neither fetch method can submit work.
        executor.shutdownNow()
    }
}
