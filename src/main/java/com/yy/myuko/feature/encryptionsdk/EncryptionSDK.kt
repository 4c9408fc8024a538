/*
 * Wraps the native encryption bridge in one object that picks a wire protocol from ProtoMode and
 * from which RSA keys are present. encrypt sends the work to the v3 native calls when only the
 * secret is usable. Otherwise it builds a chain from a code, encrypts directly or through
 * ChunkEncryptor, and hands the result to encryptV4. decrypt reads the version byte at offset 0
 * and dispatches to the v4, v3 or v2 path. A cache of code and wire mask for each time slot is
 * shared by generateCodeAt and cachedWireMask, so neither is re-derived on every call in the same
 * slot.
 */
package com.yy.myuko.feature.encryptionsdk

import com.yy.myuko.feature.encryptionsdk.bridge.ensureNativeSdkInitialized
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkDecrypt
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkDecryptV3
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkDeriveCode
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkDeriveWireMask
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkEncryptV3
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkEncryptV3WithCode
import com.yy.myuko.feature.encryptionsdk.bridge.nativeSdkSlotFromTime
import com.yy.myuko.feature.encryptionsdk.stream.ChunkEncryptor

/**
 * Encryption SDK Façade - 提供简洁易用的加密/解密接口。
 *
 * 流程：
 * 1. [encrypt] 默认发送当前时间槽请求码。
 * 2. [decrypt] 自动识别 v4/v3/v2 协议并返回原始数据。
 */
class EncryptionSDK private constructor(
    private val secret: ByteArray,
    private val rsaPublicKey: ByteArray?,
    private val rsaPrivateKey: ByteArray?,
    private val nodeCount: Int,
    private val protoMode: ProtoMode,
    private val signedCodeMaxAgeSeconds: Long,
    private val nowProvider: () -> Long,
) {
    /**
     * Holds the construction defaults: no RSA keys, nodeCount 0, ProtoMode.Auto, a 300-second
     * signedCodeMaxAgeSeconds and a clock from currentTimeSeconds. build turns the master secret
     * into UTF-8 bytes.
     */
    class Builder(private val masterSecret: String) {
        private var rsaPublicKey: ByteArray? = null
        private var rsaPrivateKey: ByteArray? = null
        private var nodeCount: Int = 0
        private var protoMode: ProtoMode = ProtoMode.Auto
        private var signedCodeMaxAgeSeconds: Long = 300L
        private var nowProvider: () -> Long = { currentTimeSeconds() }

        fun build(): EncryptionSDK {
            // An empty secret fails here with IllegalArgumentException, before the constructor and
            // its native initialisation run.
            require(masterSecret.isNotEmpty()) { "masterSecret must not be empty" }
            return EncryptionSDK(
                secret = masterSecret.encodeToByteArray(),
                rsaPublicKey = rsaPublicKey,
                rsaPrivateKey = rsaPrivateKey,
                nodeCount = nodeCount,
                protoMode = protoMode,
                signedCodeMaxAgeSeconds = signedCodeMaxAgeSeconds,
                nowProvider = nowProvider,
            )
        }
    }

    companion object {
        fun builder(masterSecret: String): Builder = Builder(masterSecret)

        fun create(masterSecret: String): EncryptionSDK = builder(masterSecret).build()
    }

    private val lock: Any = Any()

    /**
     * Starts at -1 before anything is cached; this one key is shared by cacheCode and cacheMask,
     * so a write from either cachedWireMask or generateCodeAt retargets both.
     */
    @Volatile
    private var cacheSlot: Long = -1

    @Volatile
    private var cacheCode: ByteArray? = null

    @Volatile
    private var cacheMask: ByteArray? = null

    init {
        // Called on every construction, before any method can reach the native bridge.
        ensureNativeSdkInitialized()
    }

    /** 按时间槽缓存的 wire mask。 */
    internal fun cachedWireMask(reqTimeCode: Long): ByteArray {
        // Fast path: the mask is reused only when the slot matches and a mask is present;
        // otherwise it is derived natively and replaces the shared slot and mask.
        synchronized(lock) {
            if (cacheSlot == reqTimeCode) {
                val cached = cacheMask
                if (cached != null) return cached
            }
        }
        val mask = nativeSdkDeriveWireMask(secret, reqTimeCode)
        synchronized(lock) {
            if (cacheSlot != reqTimeCode) cacheCode = null
            cacheSlot = reqTimeCode
            cacheMask = mask
        }
        return mask
    }

    fun encrypt(
        plaintext: ByteArray,
        code: ByteArray? = null,
    ): ByteArray {
        // V4Only demands a public key, V3Only never uses one, and Auto picks v4 exactly when a
        // public key was configured.
        return when (protoMode) {
            ProtoMode.V4Only -> {
                require(rsaPublicKey != null) { "v4-only mode requires RSA public key" }
                encryptWithAdapter(plaintext, code)
            }
            // A caller-supplied code goes to the WithCode variant; without one, the native v3 call
            // receives nodeCount instead.
            ProtoMode.V3Only -> if (code != null) {
                nativeSdkEncryptV3WithCode(secret, plaintext, code, nowProvider())
            } else {
                nativeSdkEncryptV3(
                    secret,
                    plaintext,
                    nowProvider(),
                    nodeCount,
                )
            }
            ProtoMode.Auto -> {
                if (rsaPublicKey == null) {
                    // 只有 secret 时走 v3
                    if (code != null) {
                        nativeSdkEncryptV3WithCode(secret, plaintext, code, nowProvider())
                    } else {
                        nativeSdkEncryptV3(secret, plaintext, nowProvider(), nodeCount)
                    }
                } else {
                    encryptWithAdapter(plaintext, code)
                }
            }
        }
    }

    private fun encryptWithAdapter(
        plaintext: ByteArray,
        code: ByteArray?,
    ): ByteArray {
        // With no code given, the current slot's code comes from generateCodeAt, possibly from
        // cache; codes under two bytes are rejected.
        val activeCode = code ?: generateCode()
        require(activeCode.size >= 2) { "invalid code: too short" }

        val (chain, serializedKeys) = buildChain(activeCode)
        // Plaintext over 65536 bytes goes through ChunkEncryptor: 65537 bytes is chunked, while
        // exactly 65536 is encrypted in one chain call. The flag is passed on to encryptV4.
        val isChunked = plaintext.size > 65536
        val encrypted =
            if (isChunked) {
                ChunkEncryptor().encrypt(plaintext, chain)
            } else {
                chain.encrypt(plaintext)
            }

        // The non-null assertion holds because both callers reach here only after a non-null
        // public key was checked; cachedWireMask is passed as the mask source.
        return encryptV4(
            secret = secret,
            publicKey = rsaPublicKey!!,
            code = activeCode,
            keys = serializedKeys,
            encrypted = encrypted,
            isChunked = isChunked,
            timestampSeconds = nowProvider(),
            callback = ::cachedWireMask,
        )
    }

    fun decrypt(payload: ByteArray): ByteArray {
        // At least three bytes are required before the version byte at index 0 is read.
        require(payload.size >= 3) { "payload too short" }
        val version = payload[0]
        // Strict modes reject other versions up front; Auto lets every version through to the
        // dispatch below.
        when (protoMode) {
            ProtoMode.V4Only -> require(version == 4.toByte()) {
                "v4-only mode: version ${version.toInt()} not accepted"
            }
            ProtoMode.V3Only -> require(version == 3.toByte()) {
                "v3-only mode: version ${version.toInt()} not accepted"
            }
            ProtoMode.Auto -> {}
        }
        // Version 4 needs the private key, 3 and 2 go to their native decoders, and any other
        // version fails with IllegalStateException.
        if (version == 4.toByte()) {
            require(rsaPrivateKey != null) { "v4 payload requires RSA private key" }
            return decryptV4(
                secret = secret,
                privateKey = rsaPrivateKey,
                payload = payload,
                callback = ::cachedWireMask,
            )
        }
        if (version == 3.toByte()) return nativeSdkDecryptV3(secret, payload)
        if (version != 2.toByte()) error("unsupported protocol version: ${version.toInt()}")
        return nativeSdkDecrypt(secret, payload)
    }

    fun generateCode(): ByteArray = generateCodeAt(nowProvider())

    /**
     * A cache hit returns a copy, so callers cannot change the cached code through the returned
     * array.
     */
    fun generateCodeAt(timestampSeconds: Long): ByteArray {
        val slot = nativeSdkSlotFromTime(timestampSeconds)
        synchronized(lock) {
            if (cacheSlot == slot) {
                val cached = cacheCode
                if (cached != null) return cached.copyOf()
            }
        }
        val code = nativeSdkDeriveCode(secret, timestampSeconds, nodeCount)
        // On a miss the code is derived from the full timestamp but cached under its slot, and the
        // mask for that slot is derived eagerly inside the lock.
        synchronized(lock) {
            cacheSlot = slot
            cacheCode = code.copyOf()
            cacheMask = nativeSdkDeriveWireMask(secret, slot)
        }
        return code
    }

}
