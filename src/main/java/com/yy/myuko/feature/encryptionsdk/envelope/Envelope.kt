package com.yy.myuko.feature.encryptionsdk.envelope

import com.yy.myuko.feature.encryptionsdk.platform.aesGcmDecrypt
import com.yy.myuko.feature.encryptionsdk.platform.aesGcmEncrypt
import com.yy.myuko.feature.encryptionsdk.platform.rsaOaepDecrypt
import com.yy.myuko.feature.encryptionsdk.platform.rsaOaepEncrypt
import com.yy.myuko.feature.encryptionsdk.platform.secureRandomBytes

/**
 * Seal / open payloads with an RSA key pair using a hybrid envelope.
 *
 * Wire format:
 *   `toBE16(rsaCT_len) || RSA-OAEP(rsaPub, dataKey) || nonce[12] || AES-GCM(dataKey, nonce, plaintext, tag)`
 */

/** Decrypts a sealed blob produced by [seal] with the matching RSA private key. */
fun open(
    rsaPrivateKey: ByteArray,
    sealed: ByteArray
): ByteArray {
    require(sealed.size >= 2) { "sealed data too short" }
    val rsaLen = ((sealed[0].toInt() and 0xFF) shl 8) or (sealed[1].toInt() and 0xFF)
    val nonceStart = 2 + rsaLen
    val ctStart = nonceStart + NONCE_LEN
    // the ciphertext must at least hold the 16-byte GCM tag
    require(sealed.size >= ctStart + 16) { "sealed data too short: need ${ctStart + 16}, got ${sealed.size}" }

    val rsaCt = sealed.copyOfRange(2, nonceStart)
    val nonce = sealed.copyOfRange(nonceStart, ctStart)
    val ct = sealed.copyOfRange(ctStart, sealed.size)

    val dataKey = rsaOaepDecrypt(rsaPrivateKey, rsaCt)
    return aesGcmDecrypt(dataKey, nonce, ct)
}

/** Seal (encrypt) symmetric blob with the given RSA public key. */
fun seal(
    rsaPublicKey: ByteArray,
    plaintext: ByteArray
): ByteArray {
    val dataKey = secureRandomBytes(DATA_KEY_LEN)
    val rsaCt = rsaOaepEncrypt(rsaPublicKey, dataKey)
    val nonce = secureRandomBytes(NONCE_LEN)
    val ct = aesGcmEncrypt(dataKey, nonce, plaintext)

    val total = 2 + rsaCt.size + NONCE_LEN + ct.size
    return ByteArray(total).also { out ->
        out[0] = (rsaCt.size / 256).toByte()
        out[1] = (rsaCt.size % 256).toByte()
        rsaCt.copyInto(out, 2)
        nonce.copyInto(out, 2 + rsaCt.size)
        ct.copyInto(out, 2 + rsaCt.size + NONCE_LEN)
    }
}

private const val DATA_KEY_LEN = 32
private const val NONCE_LEN = 12
