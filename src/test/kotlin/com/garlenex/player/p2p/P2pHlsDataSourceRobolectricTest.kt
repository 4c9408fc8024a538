/*
 * Runs a source from P2pHlsDataSourceFactory against local files and an in-memory piece store,
 * reading playlists and then segments through one source instance. A segment fetched from the
 * origin is stored as a piece. The test checks that a segment from another playlist, or one at a
 * new media-sequence position, is not answered with a piece stored for an earlier segment.
 */
package com.garlenex.player.p2p

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** HLS over a P2P channel: a segment is served the piece stored under its own index. */
@RunWith(RobolectricTestRunner::class)
class P2pHlsDataSourceRobolectricTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * In-memory channel: pieces are kept in a map keyed by index, want calls do nothing, and
     * peerCount answers -1.
     */
    private class Pieces : P2pChannelHandle {
        val stored = HashMap<Int, ByteArray>()
        override fun get(index: Int): ByteArray? = stored[index]
        override fun put(index: Int, data: ByteArray) { stored[index] = data }
        override fun peerCount() = -1
        override fun setWant(indices: List<Int>) {}
        override fun want(indices: List<Int>) {}
    }

    /**
     * Writes text to a file in the temporary folder and returns its file URI as a string.
     */
    private fun file(name: String, text: String): String = File(dir.root, name).apply { writeText(text) }.toURI().toString()

    /**
     * Reads the whole response into a 1024-byte buffer, so test bodies must fit in it; close()
     * lets the same source open the next URL.
     */
    private fun DataSource.text(url: String): String {
        open(DataSpec(Uri.parse(url)))
        val buffer = ByteArray(1024)
        var size = 0
        while (true) {
            val n = read(buffer, size, buffer.size - size)
            if (n == C.RESULT_END_OF_INPUT) break
            size += n
        }
        close()
        return String(buffer, 0, size)
    }

    @Test
    fun anotherRenditionOrAMovedLiveWindowDoesNotTakeAnotherSegmentsPiece() {
        val lo0 = file("lo0.ts", "lo0")
        val lo1 = file("lo1.ts", "lo1")
        val hi0 = file("hi0.ts", "hi0")
        val lo = file("lo.m3u8", "#EXTM3U\n#EXTINF:4,\nlo0.ts\n#EXTINF:4,\nlo1.ts\n")
        val hi = file("hi.m3u8", "#EXTM3U\n#EXTINF:4,\nhi0.ts\n")
        // One source serves every read below, so anything it keeps from one playlist can carry
        // over into the next.
        val source = P2pHlsDataSourceFactory(Pieces(), lo, {}, FileDataSource.Factory()).createDataSource()

        source.text(lo)
        assertEquals("lo0", source.text(lo0)) // from the origin, then stored as piece 0
        source.text(hi)
        // hi0 is also the first segment of its playlist, yet it must come back as hi0 and not as
        // the stored lo0 piece.
        assertEquals("hi0", source.text(hi0))
        // Rewrites the playlist so the window starts at media sequence 1 with lo1 first; lo1 must
        // not be answered with the piece stored for lo0.
        file("lo.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:4,\nlo1.ts\n")
        source.text(lo)
        assertEquals("lo1", source.text(lo1))
    }
}
