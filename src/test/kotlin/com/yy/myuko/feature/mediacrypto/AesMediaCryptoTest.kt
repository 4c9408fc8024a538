/*
 * Writes 1,000 known bytes through AesMediaCrypto and reads them back. One case splits the write
 * between a fresh sink and a resumed sink at offset 333, then decrypts both the whole file and a
 * slice at an arbitrary offset. The other encrypts under one key and checks that another key can
 * decrypt it only when the first key is listed as a fallback.
 */
package com.yy.myuko.feature.mediacrypto

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.readByteArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.nio.file.Files

class AesMediaCryptoTest {
    private val dir = Files.createTempDirectory("mediacrypto").toFile().apply { deleteOnExit() }
    /**
     * Each byte is i * 7 truncated to a byte, so misplaced data shows up as wrong content.
     */
    private val plain = ByteArray(1000) { (it * 7).toByte() }
    private val keyA = ByteArray(32) { 1 }
    private val keyB = ByteArray(32) { 2 }

    @Test
    fun resumedWriteDecryptsWholeAndAtAnyPosition() {
        val path = Path(dir.path, "video.bin")
        val crypto = AesMediaCrypto({ keyA }, { emptyList() })
        crypto.encryptingSink(path).use { it.write(plain, 0, 333) }
        crypto.resumingEncryptingSink(path, 333).use { it.write(plain, 333, plain.size) }
        // 1,016 is 1,000 plus 16, so the file carries 16 bytes beyond the data even though the
        // write was split in two.
        assertEquals(1016L, java.io.File(path.toString()).length())
        assertArrayEquals(plain, crypto.decryptingSource(path).use { it.readByteArray() })
        crypto.decryptingRandomAccess(path).use { source ->
            val out = ByteArray(50)
            // Offset 517 is 32 * 16 + 5, so the read starts inside a 16-byte block rather than on
            // its edge.
            assertEquals(50, source.read(517, out, 0, 50))
            assertArrayEquals(plain.copyOfRange(517, 567), out)
        }
    }

    @Test
    fun filesUnderAnOldKeyUseTheMatchingFallbackOrFail() {
        val path = Path(dir.path, "old.bin")
        AesMediaCrypto({ keyB }, { emptyList() }).encryptingSink(path).use { it.write(plain) }
        // Key A is current and key B is supplied as a fallback, so the file written under B still
        // decrypts.
        val withFallback = AesMediaCrypto({ keyA }, { listOf({ keyB }) })
        assertArrayEquals(plain, withFallback.decryptingSource(path).buffered().use { it.readByteArray() })
        val without = AesMediaCrypto({ keyA }, { emptyList() })
        // Without a fallback, resuming a write on a file from another key fails with
        // MediaKeyMismatchException.
        assertThrows(MediaKeyMismatchException::class.java) { without.resumingEncryptingSink(path, plain.size.toLong()) }
    }
}
