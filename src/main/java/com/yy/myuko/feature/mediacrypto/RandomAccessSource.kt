package com.yy.myuko.feature.mediacrypto

/** Plaintext of an encrypted file, read at any position. */
interface RandomAccessSource : AutoCloseable {
    val size: Long

    /** Reads up to [length] bytes at [position] into [buffer]; -1 at the end. */
    fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int
}
