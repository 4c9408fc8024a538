/*
 * Thin wrappers over native MagicFingerprintLib calls that check input byte lengths before
 * calling; key derivation also checks the native result's length and splits it.
 */
package com.yy.myuko.feature.encryptionsdk.bridge

fun nativeBootstrapAssembleVersion(payloadV: ByteArray): Int {
    // A wrong length throws IllegalArgumentException, so the native call is never reached.
    require(payloadV.size == 4) { "payloadV 必须 4 字节，实际 ${payloadV.size}" }
    return MagicFingerprintLib.nativeBootstrapAssembleVersion(payloadV)
}

/**
 * JNI 返回 192 字节，按 64 字节拆成 3 个候选密钥。
 */
fun nativeBootstrapDeriveCandidateKeys(
    payload0: ByteArray,
    payload1: ByteArray,
    payload2: ByteArray,
    payload3: ByteArray,
    appId: String,
    nonce: Long,
): List<ByteArray> {
    require(payload0.size == 8) { "payload0 必须 8 字节，实际 ${payload0.size}" }
    require(payload1.size == 8) { "payload1 必须 8 字节，实际 ${payload1.size}" }
    require(payload2.size == 8) { "payload2 必须 8 字节，实际 ${payload2.size}" }
    require(payload3.size == 8) { "payload3 必须 8 字节，实际 ${payload3.size}" }
    val flat = MagicFingerprintLib.nativeBootstrapDeriveCandidateKeys(
        payload0, payload1, payload2, payload3, appId, nonce,
    )
    // Any other length throws IllegalStateException here, so a short array never reaches the split
    // below.
    check(flat.size == 3 * 64) { "JNI 返回值必须 192 字节，实际 ${flat.size}" }
    // Each key is a copy: key 0 is bytes 0–63, key 1 is 64–127, key 2 is 128–191.
    return List(3) { i -> flat.copyOfRange(i * 64, (i + 1) * 64) }
}
