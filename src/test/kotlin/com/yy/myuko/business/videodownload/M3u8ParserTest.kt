/*
 * Checks M3u8Parser on a master playlist and a media playlist. Variant URIs resolve against the
 * playlist URL: relative to its folder, or to the host root when they start with a slash. The
 * media case covers the sequence number, the segments a key covers, and byte ranges without an
 * offset. It also covers rewriteToLocal, which swaps each segment and key URI for a name from the
 * callback.
 */
package com.yy.myuko.business.videodownload

import com.yy.myuko.business.videodownload.protocol.M3u8Parser
import com.yy.myuko.business.videodownload.protocol.M3u8Playlist
import com.yy.myuko.business.videodownload.protocol.ResourceRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class M3u8ParserTest {
    @Test
    fun masterPlaylistListsVariantsWithAbsoluteUrls() {
        val master = M3u8Parser.parse(
            "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/index.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2400000\n/hd/index.m3u8\n",
            "https://cdn.test/show/master.m3u8",
        ) as M3u8Playlist.Master
        assertEquals(listOf("https://cdn.test/show/low/index.m3u8", "https://cdn.test/hd/index.m3u8"), master.variants.map { it.url })
        assertEquals("640x360", master.variants[0].resolution)
        assertEquals(2_400_000L, master.variants.maxOf { it.bandwidth })
    }

    @Test
    fun mediaPlaylistKeysCoverTheirSegmentsAndRewriteToLocalNames() {
        val media = M3u8Parser.parse(
            """
            #EXTM3U
            #EXT-X-VERSION:3
            #EXT-X-TARGETDURATION:5
            #EXT-X-MEDIA-SEQUENCE:9
            #EXTINF:4.5,
            a.ts
            #EXT-X-KEY:METHOD=AES-128,URI="k.bin",IV=0x01
            #EXTINF:5,
            #EXT-X-BYTERANGE:100@0
            b.ts
            #EXTINF:5,
            #EXT-X-BYTERANGE:50
            b.ts
            #EXT-X-ENDLIST
            """.trimIndent(),
            "https://cdn.test/v/index.m3u8",
        ) as M3u8Playlist.Media
        assertEquals(3, media.segments.size)
        assertEquals(9L, media.mediaSequence)
        // The key applies from the segment after it to the end; the second range follows the first.
        assertEquals(1..2, media.keys.single().segmentRange)
        assertEquals("https://cdn.test/v/k.bin", media.keys.single().url)
        // The third segment's range "50" has no @, so its offset continues from the previous
        // range: 0 + 100 = 100.
        assertEquals(100L, media.segments[2].byteRange!!.offset)
        val local = M3u8Parser.rewriteToLocal(media) { ref ->
            when (ref) {
                is ResourceRef.TsSegment -> "segment_${ref.segment.index}.ts.enc"
                is ResourceRef.Key -> "key_0.bin.enc"
                is ResourceRef.SubPlaylist -> "variant.m3u8"
            }
        }
        // The rewritten text writes the EXTINF duration as 5.0 even though the source had 5.
        assertTrue(local.contains("#EXT-X-KEY:METHOD=AES-128,URI=\"key_0.bin.enc\",IV=0x01\n#EXTINF:5.0,\nsegment_1.ts.enc"))
        assertTrue(local.lines().first { it.startsWith("segment_") } == "segment_0.ts.enc")
        assertTrue(local.trimEnd().endsWith("#EXT-X-ENDLIST"))
    }
}
