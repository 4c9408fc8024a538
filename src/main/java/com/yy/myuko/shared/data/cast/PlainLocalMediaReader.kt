package com.yy.myuko.shared.data.cast

import java.io.RandomAccessFile
import kotlinx.io.files.Path

/** 读未加密的本地片源文件，从 [start] 字节起顺序读。 */
internal class PlainLocalMediaReader(
    path: Path,
    start: Long,
) : LocalMediaReader {
    private val file = RandomAccessFile(path.toString(), "r").apply { seek(start) }

    override fun read(buffer: ByteArray, length: Int): Int = file.read(buffer, 0, length)

    override fun close() {
        // Closing is quiet, like the encrypted reader.
        runCatching { file.close() }
    }
}
