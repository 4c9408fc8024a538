/*
 * Encodes one frame with GifEncoder, decodes it with javax.imageio and compares the RGB of every
 * pixel. rgba() builds the frame bytes from a colour function, row by row, four bytes per pixel.
 */
package com.garlenex.player.gif

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test

class GifEncoderTest {
    private fun rgba(width: Int, height: Int, color: (Int, Int) -> Int): ByteArray {
        val out = ByteArray(width * height * 4)
        for (y in 0 until height) for (x in 0 until width) {
            val c = color(x, y)
            // Offset of pixel (x, y) is (y × width + x) × 4; for example, (2, 1) at width 160
            // starts at byte 648.
            val i = (y * width + x) * 4
            // Red, green and blue come from bits 23–16, 15–8 and 7–0 of c, with toByte keeping the
            // low eight bits; alpha -1 is 0xFF, fully opaque.
            out[i] = (c shr 16).toByte(); out[i + 1] = (c shr 8).toByte(); out[i + 2] = c.toByte(); out[i + 3] = -1
        }
        return out
    }

    @Test
    fun encodedGifDecodesToTheSamePixels() {
        // Eight colours in a noisy pattern: long LZW streams, code-size growth and table resets.
        val colors = intArrayOf(0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0x00FFFF, 0xFF00FF)
        val w = 160
        val h = 120
        // Masking with 7 keeps the index in 0..7, so every pixel gets one of the eight colours.
        val pick = { x: Int, y: Int -> colors[((x * 7) xor (y * 13) xor (x * y)) and 7] }
        val gif = GifEncoder.encode(listOf(rgba(w, h, pick)), w, h, 10)

        val image = ImageIO.read(ByteArrayInputStream(gif))
        assertEquals(w, image.width)
        assertEquals(h, image.height)
        for (y in 0 until h) for (x in 0 until w) {
            // The mask drops the alpha byte that getRGB returns in the top eight bits.
            assertEquals("pixel $x,$y", pick(x, y), image.getRGB(x, y) and 0xFFFFFF)
        }
    }
}
