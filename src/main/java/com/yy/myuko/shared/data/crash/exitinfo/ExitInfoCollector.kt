package com.yy.myuko.shared.data.crash.exitinfo

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Prints the address as unsigned, so -1 gives 0xffffffffffffffff.
 */
internal fun hexAddress(address: Long): String = "0x" + address.toULong().toString(16)

/**
 * Returns at most limit bytes, fewer at end of stream, and an empty array when limit <= 0. The
 * stream is not closed here.
 */
fun readLimited(stream: InputStream, limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(16 * 1024)
    var total = 0
    while (total < limit) {
        val read = stream.read(buffer, 0, minOf(buffer.size, limit - total))
        if (read < 0) break
        out.write(buffer, 0, read)
        total += read
    }
    return out.toByteArray()
}

/** Map a common fatal signal number to its conventional name. */
fun signalName(signal: Int): String? = when (signal) {
    4 -> "SIGILL"
    5 -> "SIGTRAP"
    6 -> "SIGABRT"
    7 -> "SIGBUS"
    8 -> "SIGFPE"
    11 -> "SIGSEGV"
    31 -> "SIGSYS"
    else -> null
}
