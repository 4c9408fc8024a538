/*
 * Declares the serializable tree of api.* settings. Every field has a default, so
 * kotlinx.serialization can decode an empty or partial source and fill in what is missing. Each
 * nested class is one section. Every section that has an enabled flag defaults it to false, so
 * each feature stays off until configured. Time values are in milliseconds.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.component.koin.KoinPropInstance

import kotlinx.serialization.Serializable

/**
 * api.* 的配置结构：只放默认值；各节由 api { ... } 写入的键解码而来。
 */
@Serializable
@KoinPropInstance(preKey = "api")
data class ApiProperties(
    val security: ApiSecurityProperties = ApiSecurityProperties(),
    val appconfig: ApiAppConfigProperties = ApiAppConfigProperties(),
    val bootstrap: ApiBootstrapProperties = ApiBootstrapProperties(),
    val deviceFingerprint: ApiDeviceFingerprintProperties = ApiDeviceFingerprintProperties(),
    val encryptionSdk: ApiEncryptionSdkProperties = ApiEncryptionSdkProperties(),
    val encryptedTransport: ApiEncryptedTransportProperties = ApiEncryptedTransportProperties(),
    val heartbeat: ApiHeartbeatProperties = ApiHeartbeatProperties(),
    val renegotiate: ApiRenegotiateProperties = ApiRenegotiateProperties(),
    val signRetry: ApiSignRetryProperties = ApiSignRetryProperties(),
    val httpLogging: ApiHttpLoggingProperties = ApiHttpLoggingProperties(),
) {
    /** Security is off unless enabled; an empty appId leaves it unconfigured. */
    @Serializable
    data class ApiSecurityProperties(
        val appId: String = "",
        val enabled: Boolean = false,
        val signatureEnabled: Boolean = true,
        val bootstrapTimeoutMs: Long = 10_000L,
    )

    /** The pieces of the bootstrap app config. */
    @Serializable
    data class ApiAppConfigProperties(
        val payload0: String = "",
        val payload1: String = "",
        val payload2: String = "",
        val payload3: String = "",
        val payloadV: String = "",
    )

    /**
     * Bootstrap is off by default; backgroundRefreshThresholdMs defaults to 1,800,000 ms, which is
     * 30 minutes.
     */
    @Serializable
    data class ApiBootstrapProperties(
        val enabled: Boolean = false,
        val selfFetch: Boolean = true,
        val backgroundRefreshThresholdMs: Long = 1_800_000L,
    )

    /**
     * Device fingerprinting has its own bootstrap timeout of 10,000 ms (10 s), separate from the
     * one in the security section.
     */
    @Serializable
    data class ApiDeviceFingerprintProperties(
        val enabled: Boolean = false,
        val specialEdition: Boolean = false,
        val bootstrapTimeoutMs: Long = 10_000L,
    )

    /**
     * A single on/off switch, off by default.
     */
    @Serializable
    data class ApiEncryptionSdkProperties(
        val enabled: Boolean = false,
    )

    /**
     * Both time limits default to 10,000 ms. retryOnDecryptFailure and compressResponse are also
     * off unless set.
     */
    @Serializable
    data class ApiEncryptedTransportProperties(
        val enabled: Boolean = false,
        val sdkAwaitTimeoutMs: Long = 10_000L,
        val retryOnDecryptFailure: Boolean = false,
        val retryTimeoutMs: Long = 10_000L,
        val compressResponse: Boolean = false,
    )

    /**
     * Defaults: intervalMs 60,000 ms (1 min), backgroundIntervalMs 300,000 ms (5 min), and at most
     * 3 consecutive skips; urlPath is a path only, with no host.
     */
    @Serializable
    data class ApiHeartbeatProperties(
        val enabled: Boolean = false,
        val urlPath: String = "/api/v1/app/client/heartbeat",
        val intervalMs: Long = 60_000L,
        val backgroundIntervalMs: Long = 300_000L,
        val skipWhenRecentSuccess: Boolean = false,
        val maxConsecutiveSkips: Int = 3,
        val versionFromReplies: Boolean = false,
    )

    /**
     * A single on/off switch, off by default.
     */
    @Serializable
    data class ApiRenegotiateProperties(
        val enabled: Boolean = false,
    )

    /**
     * Off by default, with a 10,000 ms retry limit.
     */
    @Serializable
    data class ApiSignRetryProperties(
        val enabled: Boolean = false,
        val retryTimeoutMs: Long = 10_000L,
    )

    /**
     * These defaults match ApiHttpLoggingConfig: off, with bodies cut at 4096 characters.
     */
    @Serializable
    data class ApiHttpLoggingProperties(
        val enabled: Boolean = false,
        val maxBodyChars: Int = 4096,
    )
}
