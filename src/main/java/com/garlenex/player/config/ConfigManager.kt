/*
 * Keeps one process-wide SdkConfig that callers replace whole, builds new configs by laying remote
 * fields over a base, and checks HMAC-SHA256 signatures. merge and verifySignature return results
 * without touching the held config; applyConfig is the only method that assigns it.
 */
package com.garlenex.player.config

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Holds the current [SdkConfig]. */
object ConfigManager {
    /**
     * Volatile, so a config set by applyConfig on one thread is seen by readers on other threads
     * without locking, and each read gets one whole SdkConfig.
     */
    @Volatile
    var config: SdkConfig = SdkConfig()
        private set

    /**
     * The property getter is already named getConfig on the JVM, so this function is renamed to
     * currentConfig to avoid a signature clash.
     */
    @JvmName("currentConfig")
    fun getConfig(): SdkConfig = config

    fun applyConfig(newConfig: SdkConfig) {
        config = newConfig
    }

    /** [base] with the remote [fields] that are present (names as in [SdkConfig]). */
    @Suppress("UNCHECKED_CAST")
    fun merge(base: SdkConfig, fields: Map<String, Any?>): SdkConfig = base.copy(
        configVersion = fields["configVersion"] as? String ?: base.configVersion,
        abrSafetyFactor = fields["abrSafetyFactor"] as? Float ?: base.abrSafetyFactor,
        deviceBlacklist = fields["deviceBlacklist"] as? List<String> ?: base.deviceBlacklist,
        featureFlags = fields["featureFlags"] as? Map<String, Boolean> ?: base.featureFlags,
        noiseDomains = fields["noiseDomains"] as? List<String> ?: base.noiseDomains,
        cdnDomains = fields["cdnDomains"] as? List<String> ?: base.cdnDomains,
        honeypotDomains = fields["honeypotDomains"] as? List<String> ?: base.honeypotDomains,
        keyAcquirePath = fields["keyAcquirePath"] as? String ?: base.keyAcquirePath,
        metricsReportPath = fields["metricsReportPath"] as? String ?: base.metricsReportPath,
    )

    /** Whether [signature] (Base64) is the HMAC-SHA256 of [payload] under [key]. */
    fun verifySignature(payload: String, signature: String, key: ByteArray): Boolean {
        // A signature that is not valid Base64 returns false instead of throwing.
        val expected = runCatching { Base64.getDecoder().decode(signature.trim()) }.getOrNull() ?: return false
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
        // A decoded signature that is not the 32-byte MAC length, or that differs in any byte,
        // gives false.
        return MessageDigest.isEqual(mac.doFinal(payload.toByteArray(Charsets.UTF_8)), expected)
    }
}
