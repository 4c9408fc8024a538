/*
 * Encrypts and decrypts media files laid out as a 16-byte nonce header followed by ciphertext.
 * Keys are chosen per path by EncryptedKeyResolver, from a primary key and a list of fallback
 * candidates. Both the primary key and the candidates are derived lazily, only when a stream is
 * first opened. New files are always written with the primary key, and that path is then reported
 * to the resolver. A resume first checks that the bytes on disk match the offset, then reuses the
 * stored nonce and the key the resolver picks for that path.
 */
package com.yy.myuko.feature.mediacrypto

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray

internal class AesMediaCrypto(
    keySupplier: () -> ByteArray,
    fallbackKeysSupplier: () -> List<() -> ByteArray>,
) : MediaCrypto {

    private val key: ByteArray by lazy(keySupplier)
    private val fallbackKeys: List<() -> ByteArray> by lazy {
        // Each fallback supplier is wrapped in its own lazy, so each candidate key is derived at
        // most once and only when the resolver actually calls it.
        fallbackKeysSupplier().map { lazy(it) }.map { { it.value } }
    }
    private val keyResolver = EncryptedKeyResolver(
        primaryKey = { key },
        fallbackKeys = { fallbackKeys },
    )

    private fun readNonceHeader(path: Path): ByteArray =
        SystemFileSystem.source(path).buffered().use { it.readByteArray(16) }

    override fun decryptingRandomAccess(path: Path): RandomAccessSource =
        DecryptingRandomAccessSource(path, keyResolver.keyFor(path))

    override fun decryptingSource(path: Path): Source =
        DecryptingSource(path, keyResolver.keyFor(path)).buffered()

    override fun encryptingSink(path: Path): Sink =
        EncryptingSink(path, key).buffered().also { keyResolver.markPrimary(path) }

    override fun resumingEncryptingSink(
        path: Path,
        plaintextOffset: Long,
    ): Sink {
        require(plaintextOffset >= 0) { "plaintextOffset must be >= 0, got $plaintextOffset" }
        val fileSize = SystemFileSystem.metadataOrNull(path)?.size
            ?: error("resume 目标文件不存在或不可读: $path")
        require(fileSize >= 16) {
            "resume 目标文件过小(需 ≥16 含 nonce 头), size=$fileSize"
        }
        // For example, a 1,040-byte file holds 1,024 plaintext bytes, so 1024 is the only
        // plaintextOffset accepted.
        val expectedPlaintextBytes = fileSize - 16
        require(expectedPlaintextBytes == plaintextOffset) {
            "plaintextOffset 必须等于 文件大小-16(已落盘明文字节数): " +
                "expected=$expectedPlaintextBytes, got=$plaintextOffset"
        }
        // The nonce already on disk is passed on so the appended bytes are encrypted under the
        // same header as the existing ones.
        val nonce = readNonceHeader(path)
        val resumeKey = keyResolver.keyFor(path)
        return EncryptingSink(path, resumeKey, nonce, plaintextOffset).buffered()
    }
}
