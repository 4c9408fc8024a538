/*
 * Checks the ZQS1 magic, reads the track id and the IV from the 18-byte header, and decrypts the
 * rest with AES-GCM under that track's subkey.
 */
package com.garlenex.player.zqmf

import com.garlenex.player.internal.drm.VideoKey
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 解 ZQS 加密分片：`"ZQS1"` + trackId(u16 BE) + 12 字节 IV + AES-GCM 密文（末尾 16 字节 tag），
 * 密钥为 [VideoKey.deriveSubKey] (trackId)。
 */
object ZqsDecryptor {
    private val MAGIC = "ZQS1".toByteArray(Charsets.US_ASCII)
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    class Result(val trackId: Int, val data: ByteArray)

    fun decrypt(encrypted: ByteArray, key: VideoKey): Result {
        val header = MAGIC.size + 2 + IV_LENGTH
        /**
         * Needs at least one byte past the header; shorter input or a wrong magic throws
         * IllegalArgumentException.
         */
        require(encrypted.size > header && encrypted.copyOfRange(0, MAGIC.size).contentEquals(MAGIC)) {
            "Not a ZQS segment"
        }
        val buf = ByteBuffer.wrap(encrypted, MAGIC.size, 2 + IV_LENGTH)
        /**
         * Reads the big-endian u16 as unsigned: 0xFFFF gives 65535, not -1.
         */
        val trackId = buf.short.toInt() and 0xFFFF
        val iv = ByteArray(IV_LENGTH).also { buf.get(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.deriveSubKey(trackId), "AES"), GCMParameterSpec(TAG_BITS, iv))
        return Result(trackId, cipher.doFinal(encrypted, header, encrypted.size - header))
    }
}
