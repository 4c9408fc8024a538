/*
 * Opens the blobcrypt envelope. isProtected checks only the fixed header. decrypt reads the key
 * version and wrapped-key length, asks the caller's keyring for the matching RSA private key,
 * unwraps the AES key with OAEP, decrypts and authenticates the body with GCM, and inflates it
 * when flag bit 0 is set. parsePkcs8Pem produces the kind of private key a keyring returns.
 */
package com.yy.myuko.core.ui.foundation.widgets

import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * blobcrypt 信封解密。
 *
 * 信封(明文头 10 字节):
 *   [0:4)='\x18:\x89\xcf' [4]version=01 [5]algo=08(RSA-OAEP-SHA256+AES-GCM)
 *   [6]keyVersion [7]flags(bit0=zlib 压缩) [8:10)wskLen,大端;[10:10+len)wrappedKey;
 *   [~+12)GCM nonce;余下为 AES-GCM 密文||tag(128 位)。
 *   RSA-OAEP 解包 AES key → AES-GCM 解密 → 可选 inflate。
 */
object BlobCrypt {
    /**
     * isProtected compares these byte by byte; the two values above 0x7f need toByte() to fit
     * Kotlin's signed Byte.
     */
    private val MAGIC = byteArrayOf(0x18, 0x3a, 0x89.toByte(), 0xcf.toByte())

    // 整图进内存,输出缓冲初始为输入的 4 倍;解压结果超过 64 MiB 即报错。
    private fun inflate(bytes: ByteArray): ByteArray {
        val inflater = Inflater()
        inflater.setInput(bytes)
        val out = ByteArrayOutputStream(bytes.size * 4)
        val buffer = ByteArray(64 * 1024)
        try {
            while (!inflater.finished()) {
                val got = inflater.inflate(buffer)
                // If there is no output while the inflater waits for more input or a preset
                // dictionary, another pass could never progress, so the loop ends and returns what
                // was inflated so far.
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, got)
                require(out.size() <= 64 * 1024 * 1024) { "blobcrypt: inflated too large" }
            }
        } finally {
            // This sits in finally so that native zlib memory is released even when the size check
            // throws.
            inflater.end()
        }
        return out.toByteArray()
    }

    /**
     * @return null = 非 blobcrypt;否则解密明文(必要时已 inflate)。
     * @throws IllegalStateException 无该 keyVersion 的私钥
     */
    fun decrypt(data: ByteArray, keyring: (keyVersion: Int) -> PrivateKey?): ByteArray? {
        if (!isProtected(data)) return null
        val keyVersion = data[6].toInt() and 0xff
        val gzipped = data[7].toInt() and 0x01 == 0x01
        val key = keyring(keyVersion)
            ?: throw IllegalStateException("blobcrypt: no private key for keyVersion=$keyVersion")
        // The length is big-endian: bytes 0x01 0x00 give 256. With 256 the envelope must hold at
        // least 10+256+12+16 = 294 bytes, so a full 16-byte GCM tag always follows the nonce.
        val wskLen = (data[8].toInt() and 0xff shl 8) or (data[9].toInt() and 0xff)
        require(wskLen in 1..512 && 10 + wskLen + 12 + 16 <= data.size) { "blobcrypt: bad payload" }
        val wrappedKey = data.copyOfRange(10, 10 + wskLen)
        val nonce = data.copyOfRange(10 + wskLen, 10 + wskLen + 12)
        val ciphertext = data.copyOfRange(10 + wskLen + 12, data.size)

        val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding")
        rsa.init(
            Cipher.DECRYPT_MODE,
            key,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        )
        val aesKey = rsa.doFinal(wrappedKey)

        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, nonce))
        // GCM checks the 128-bit tag inside doFinal and throws instead of returning plaintext when
        // the body or nonce was altered or the wrong key was unwrapped.
        val plain = gcm.doFinal(ciphertext)

        return if (gzipped) inflate(plain) else plain
    }

    // 只校验 8 字节头:魔数、version、algo、非零 keyVersion,flags 仅允许 bit0。
    fun isProtected(head: ByteArray): Boolean =
        head.size >= 8 &&
            head[0] == MAGIC[0] && head[1] == MAGIC[1] && head[2] == MAGIC[2] && head[3] == MAGIC[3] &&
            head[4].toInt() == 0x01 && head[5].toInt() == 0x08 &&
            head[6].toInt() != 0 && head[7].toInt() and 0xfe == 0

    fun parsePkcs8Pem(pem: String): PrivateKey {
        // Lines starting with five dashes (the BEGIN/END armor) are dropped and all whitespace is
        // removed before Base64 decoding. The DER must be PKCS#8, otherwise generatePrivate
        // throws.
        val b64 = pem.lineSequence()
            .filterNot { it.startsWith("-----") }
            .joinToString("")
            .replace(Regex("\\s"), "")
        val der = Base64.getDecoder().decode(b64)
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(der))
    }
}
