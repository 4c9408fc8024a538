/*
 * Mutable settings for the encrypted transport plugin: disabled by default, collaborators start
 * null, and timeouts are in milliseconds.
 */
package com.yy.myuko.api.secure.encryption

import com.yy.myuko.api.secure.bootstrap.BootstrapManager
import kotlinx.serialization.json.Json

public class ApiEncryptedTransportPluginConfig {
    public var enabled: Boolean = false
    public var bootstrapManager: BootstrapManager? = null
    public var manager: EncryptionSDKManager? = null
    public var compressionPolicy: ResponseCompressionPolicy? = null

    /** SDK 初始化最长等待时间。 */
    public var sdkAwaitTimeoutMs: Long = 30_000L

    /**
     * Skips unknown keys when decoding and leaves out default-valued fields when encoding.
     */
    public var json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    public var retryOnDecryptFailure: Boolean = false
    public var retryTimeoutMs: Long = 10_000L
}
