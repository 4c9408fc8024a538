/*
 * Encrypts 1,000 known bytes to a temp file and opens it through EncryptedDataSource with a
 * DataSpec at position 100 and length 50. It reads until end of input and expects exactly the
 * plain bytes 100 to 149.
 */
package com.yy.myuko.feature.videoplayer.player

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import com.yy.myuko.feature.mediacrypto.AesMediaCrypto
import kotlinx.io.files.Path
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class EncryptedDataSourceRobolectricTest {
    @Test
    fun aSetLengthLimitsTheRead() {
        val plain = ByteArray(1000) { (it * 7).toByte() }
        val file = Files.createTempDirectory("encrypted").resolve("video.bin").toFile().apply { deleteOnExit() }
        val crypto = AesMediaCrypto({ ByteArray(32) { 1 } }, { emptyList() })
        crypto.encryptingSink(Path(file.path)).use { it.write(plain, 0, plain.size) }
        val source = EncryptedDataSource(crypto)
        // open returns how many bytes the read will yield, here the requested length 50.
        assertEquals(50L, source.open(DataSpec.Builder().setUri(Uri.fromFile(file)).setPosition(100).setLength(50).build()))
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val n = source.read(buffer, 0, buffer.size)
            // The 50-byte limit, not the end of the file, must produce RESULT_END_OF_INPUT.
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, n)
        }
        source.close()
        // The end index of copyOfRange is exclusive, so this is bytes 100 to 149.
        assertArrayEquals(plain.copyOfRange(100, 150), out.toByteArray())
    }
}
