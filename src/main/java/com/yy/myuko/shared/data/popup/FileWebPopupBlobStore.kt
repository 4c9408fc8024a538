/*
 * Stores named text blobs as files in one directory. Writes go to a sibling ".tmp" file that is
 * then moved onto the final name, and names() hides those ".tmp" files so an unfinished write is
 * never listed as a blob. Every operation swallows I/O failures: reads give null, listing gives an
 * empty set, and only writes log the exception class.
 */
package com.yy.myuko.shared.data.popup

import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.list
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.name
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import com.yy.myuko.core.platform.thisLogger
import kotlinx.io.files.Path

/**
 * 落盘到 [directory] 目录，原子写（tmp→move）。
 */
internal class FileWebPopupBlobStore(private val directory: Path) : WebPopupBlobStore {
    private val logger = thisLogger()

    /**
     * Returns null both for a missing file and for any read failure, so callers cannot tell the
     * two apart.
     */
    override fun read(name: String): String? = runCatching {
        val file = SystemPath(directory.resolve(name))
        if (file.exists()) file.readText() else null
    }.getOrNull()

    override fun write(name: String, text: String) {
        runCatching {
            SystemPath(directory).createDirectories()
            val tmp = SystemPath(directory.resolve("$name.tmp"))
            tmp.writeText(text)
            tmp.moveTo(directory.resolve(name))
        }.onFailure { logger.w { "web_popup blob write failed ${it::class.simpleName}" } }
    }

    override fun delete(name: String) {
        // Any failure is dropped without logging, unlike write.
        runCatching { SystemPath(directory.resolve(name)).delete() }
    }

    override fun names(): Set<String> = runCatching {
        // Before the first write creates the directory, this yields an empty set rather than an
        // error.
        if (!SystemPath(directory).exists()) {
            emptySet()
        } else {
            SystemPath(directory).list()
                .map { it.name }
                // 跳过半写残留的 tmp 文件，避免被当成有效 BLOB 名。
                .filterNot { it.endsWith(".tmp") }
                .toSet()
        }
    }.getOrDefault(emptySet())

    private companion object
}
