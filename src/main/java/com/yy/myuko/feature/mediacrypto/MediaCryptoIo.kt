package com.yy.myuko.feature.mediacrypto

import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.io.Buffer
import kotlinx.io.RawSink
import kotlinx.io.RawSource
import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray

/**
 * AES-CTR over a file laid out as a 16-byte nonce and then the ciphertext; the nonce is the
 * counter block of plaintext byte 0, and byte n uses counter nonce + n / 16.
 */
internal object AesCtrCipher {
    /** A cipher whose keystream starts at plaintext byte [offset]. */
    fun at(key: ByteArray, nonce: ByteArray, offset: Long): Cipher {
        val counter = nonce.copyOf()
        var carry = offset / 16
        for (i in 15 downTo 0) {
            if (carry == 0L) break
            val sum = (counter[i].toLong() and 0xFF) + (carry and 0xFF)
            counter[i] = sum.toByte()
            carry = (carry ushr 8) + (sum ushr 8)
        }
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(counter))
        val skip = (offset % 16).toInt()
        if (skip > 0) cipher.update(ByteArray(skip))
        return cipher
    }

    /** Encrypts or decrypts [data], which starts at plaintext byte [offset]. */
    fun processAtOffset(key: ByteArray, nonce: ByteArray, data: ByteArray, offset: Long): ByteArray =
        at(key, nonce, offset).update(data) ?: ByteArray(0)
}

/** Reads a file at any position. */
internal class PlatformRandomReader(path: Path) : AutoCloseable {
    private val file = RandomAccessFile(path.toString(), "r")
    val size: Long get() = file.length()

    @Synchronized
    fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        file.seek(position)
        var read = 0
        while (read < length) {
            val n = file.read(buffer, offset + read, length - read)
            if (n < 0) break
            read += n
        }
        return read
    }

    override fun close() = file.close()
}

internal fun openPlatformRandomReader(path: Path): PlatformRandomReader = PlatformRandomReader(path)

/** The plaintext of an encrypted file, from its start. */
internal class DecryptingSource(path: Path, key: ByteArray) : RawSource {
    private val source = SystemFileSystem.source(path).buffered()
    private val cipher: Cipher

    init {
        val nonce = source.readByteArray(16)
        cipher = AesCtrCipher.at(key, nonce, 0)
    }

    override fun readAtMostTo(sink: Buffer, byteCount: Long): Long {
        val chunk = Buffer()
        val read = source.readAtMostTo(chunk, byteCount)
        if (read <= 0L) return read
        sink.write(cipher.update(chunk.readByteArray()) ?: ByteArray(0))
        return read
    }

    override fun close() = source.close()
}

/**
 * Writes a file encrypted under [key]: a new file gets a fresh nonce; a resumed one keeps its
 * [nonce] and continues the keystream at [plaintextOffset].
 */
internal class EncryptingSink(
    path: Path,
    key: ByteArray,
    nonce: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) },
    plaintextOffset: Long = 0L,
) : RawSink {
    private val sink = SystemFileSystem.sink(path, append = plaintextOffset > 0)
    private val cipher = AesCtrCipher.at(key, nonce, plaintextOffset)

    init {
        if (plaintextOffset == 0L) sink.write(Buffer().apply { write(nonce) }, 16)
    }

    override fun write(source: Buffer, byteCount: Long) {
        val plain = source.readByteArray(byteCount.toInt())
        val encrypted = cipher.update(plain) ?: ByteArray(0)
        sink.write(Buffer().apply { write(encrypted) }, encrypted.size.toLong())
    }

    override fun flush() = sink.flush()

    override fun close() = sink.close()
}

/**
 * Knows which key each file was written under: a side file `<name>.kid` holds a check value of
 * that key. A file without one is taken to be under the primary key.
 */
internal class EncryptedKeyResolver(
    private val primaryKey: () -> ByteArray,
    private val fallbackKeys: () -> List<() -> ByteArray>,
) {
    private fun kidPath(path: Path) = Path("$path.kid")

    private fun checkValue(key: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(key).take(8).joinToString("") { "%02x".format(it) }

    /** The key [path] was written under; MediaKeyMismatchException when none at hand matches. */
    fun keyFor(path: Path): ByteArray {
        val kid = kidPath(path)
        if (!SystemFileSystem.exists(kid)) return primaryKey()
        val wanted = SystemFileSystem.source(kid).buffered().use { it.readByteArray() }.decodeToString().trim()
        val primary = primaryKey()
        if (checkValue(primary) == wanted) return primary
        return fallbackKeys().asSequence().map { it() }.firstOrNull { checkValue(it) == wanted }
            ?: throw MediaKeyMismatchException("no key at hand matches $path")
    }

    /** Records that [path] is written under the primary key. */
    fun markPrimary(path: Path) {
        SystemFileSystem.sink(kidPath(path)).buffered().use { it.write(checkValue(primaryKey()).encodeToByteArray()) }
    }
}
