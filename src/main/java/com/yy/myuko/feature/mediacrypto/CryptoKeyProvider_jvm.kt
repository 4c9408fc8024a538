/*
 * Provides PBKDF2-HMAC-SHA256 key derivation, with a fixed 100,000-iteration, 256-bit variant for
 * AES keys. It tries the JCA SecretKeyFactory first and falls back to a hand-written HMAC loop
 * only when the algorithm is unavailable. Both paths wipe their password and working buffers when
 * they finish. Backup exclusion is a no-op on this platform.
 */
package com.yy.myuko.feature.mediacrypto

import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.io.files.Path

// AES-256
internal fun deriveKey256(password: CharArray, salt: ByteArray): ByteArray =
    derivePbkdf2HmacSha256(
        password = password,
        salt = salt,
        iterations = 100_000,
        keyLengthBits = 256,
    )

/**
 * PBKDF2-HMAC-SHA256 密钥派生。
 *
 * 首选 `PBKDF2WithHmacSHA256`；若缺少该算法（NoSuchAlgorithmException），
 * 回退到同一算法的显式 HMAC 实现。
 */
internal fun derivePbkdf2HmacSha256(
    password: CharArray,
    salt: ByteArray,
    iterations: Int,
    keyLengthBits: Int,
    secretKeyFactoryProvider: () -> SecretKeyFactory = {
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    },
): ByteArray {
    require(iterations > 0) { "iterations must be positive" }
    // Bits must divide into whole bytes; for example, 256 bits becomes a 32-byte key.
    require(keyLengthBits > 0 && keyLengthBits % 8 == 0) { "keyLengthBits must be a positive multiple of 8" }

    val factory = PBEKeySpec(
        password,
        salt,
        iterations,
        keyLengthBits,
    )
    return try {
        secretKeyFactoryProvider().generateSecret(factory).encoded
    } catch (_: NoSuchAlgorithmException) {
        derivePbkdf2HmacSha256WithMac(
            password = password,
            salt = salt,
            iterations = iterations,
            keyLength = keyLengthBits / 8,
        )
    } finally {
        // The finally block clears the spec's password copy whether the factory succeeds, throws,
        // or the fallback runs.
        factory.clearPassword()
    }
}

private fun derivePbkdf2HmacSha256WithMac(
    password: CharArray,
    salt: ByteArray,
    iterations: Int,
    keyLength: Int,
): ByteArray {
    val passwordBytes = String(password).encodeToByteArray()
    // The buffer holds the salt followed by 4 bytes that receive the block index, forming S ||
    // INT(i).
    val saltWithBlockIndex = ByteArray(salt.size + 4)
    salt.copyInto(saltWithBlockIndex)

    val output = ByteArray(keyLength)
    return try {
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(passwordBytes, "HmacSHA256"))
        }

        var offset = 0
        // PBKDF2 numbers its blocks from 1.
        var blockIndex = 1
        while (offset < keyLength) {
            writeBigEndianInt(saltWithBlockIndex, salt.size, blockIndex)
            // U1 = HMAC(P, S || INT(i)), which also starts the running XOR.
            val block = mac.doFinal(saltWithBlockIndex)
            val xorBlock = block.copyOf()
            val ui = block.copyOf()
            // doFinal(ui, 0) overwrites ui in place with the next U and resets the Mac while
            // keeping its key; with iterations = 1 the loop is skipped and T = U1.
            for (i in 1 until iterations) {
                mac.update(ui)
                mac.doFinal(ui, 0)
                for (j in xorBlock.indices) {
                    xorBlock[j] = (xorBlock[j].toInt() xor ui[j].toInt()).toByte()
                }
            }

            // With 32-byte HMAC blocks, a 32-byte key needs one block, while a 40-byte key takes
            // 32 bytes from block 1 and 8 from block 2.
            val bytesToCopy = minOf(xorBlock.size, keyLength - offset)
            xorBlock.copyInto(output, destinationOffset = offset, endIndex = bytesToCopy)
            offset += bytesToCopy
            blockIndex++
            block.fill(0)
            // Intermediate blocks are wiped before the next index is processed.
            xorBlock.fill(0)
            ui.fill(0)
        }
        output
    } finally {
        // The password bytes and the salt buffer are wiped even if Mac setup throws.
        passwordBytes.fill(0)
        saltWithBlockIndex.fill(0)
    }
}

private fun writeBigEndianInt(
    buffer: ByteArray,
    offset: Int,
    value: Int,
) {
    // For example, value 1 is written as 00 00 00 01.
    buffer[offset] = (value ushr 24).toByte()
    buffer[offset + 1] = (value ushr 16).toByte()
    buffer[offset + 2] = (value ushr 8).toByte()
    buffer[offset + 3] = value.toByte()
}

internal fun excludeFromPlatformBackup(path: Path) {
    // 本平台无操作。
}
