/*
 * Encodes a byte array of GIF colour indices with LZW. encode walks the indices, growing a table
 * keyed by prefix code and next index, and passes each code it emits, with its current width, to
 * SubBlockWriter. SubBlockWriter packs codes least significant bit first into length-prefixed
 * sub-blocks. A clear code opens the stream, and finish must come last.
 */
package com.garlenex.player.gif

import java.io.ByteArrayOutputStream

/** GIF's variable-length LZW coding of colour indices, written as data sub-blocks. */
internal object LzwGif {
    private const val MAX_CODE = 4095

    /** Writes the LZW sub-blocks of [indices] and the block terminator to [out]. */
    fun encode(out: ByteArrayOutputStream, indices: ByteArray, minCodeSize: Int) {
        // With minCodeSize 8, clear is 256, end is 257 and the first table code is 258, sent at 9
        // bits.
        val clear = 1 shl minCodeSize
        val end = clear + 1
        val blocks = SubBlockWriter(out)
        var codeSize = minCodeSize + 1
        var next = end + 1
        val table = HashMap<Int, Int>()
        blocks.write(clear, codeSize)
        if (indices.isNotEmpty()) {
            var prefix = indices[0].toInt() and 0xFF
            for (i in 1 until indices.size) {
                val c = indices[i].toInt() and 0xFF
                // Prefix codes stay below 4096, so shifting them past the 8 index bits gives each
                // prefix and index pair its own key.
                val key = (prefix shl 8) or c
                val found = table[key]
                if (found != null) {
                    prefix = found
                    continue
                }
                blocks.write(prefix, codeSize)
                if (next <= MAX_CODE) {
                    table[key] = next
                    // Widens once the code just assigned reaches 2^codeSize: with minCodeSize 2,
                    // codes 6 and 7 go in at 3 bits, and assigning 8 moves to 4 bits.
                    if (next == (1 shl codeSize) && codeSize < 12) codeSize++
                    next++
                } else {
                    // When the table is full, a clear code at the current width resets the table,
                    // the width and the next code.
                    blocks.write(clear, codeSize)
                    table.clear()
                    codeSize = minCodeSize + 1
                    next = end + 1
                }
                prefix = c
            }
            blocks.write(prefix, codeSize)
            // The decoder adds one more entry after the last code.
            if (next == (1 shl codeSize) && codeSize < 12) codeSize++
        }
        blocks.write(end, codeSize)
        blocks.finish()
    }

    /** Packs codes LSB first into sub-blocks of at most 255 bytes. */
    private class SubBlockWriter(private val out: ByteArrayOutputStream) {
        private val block = ByteArray(255)
        private var size = 0
        private var bits = 0
        private var bitCount = 0

        fun write(code: Int, codeSize: Int) {
            bits = bits or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                put(bits and 0xFF)
                bits = bits ushr 8
                bitCount -= 8
            }
        }

        private fun put(b: Int) {
            block[size++] = b.toByte()
            if (size == 255) flush()
        }

        private fun flush() {
            if (size == 0) return
            out.write(size)
            out.write(block, 0, size)
            size = 0
        }

        /**
         * Pads the last partial byte with zero bits, flushes the open block and writes the
         * zero-length terminator block.
         */
        fun finish() {
            if (bitCount > 0) put(bits and 0xFF)
            bits = 0
            bitCount = 0
            flush()
            out.write(0)
        }
    }
}
