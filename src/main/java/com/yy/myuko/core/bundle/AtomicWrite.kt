@file:JvmName("SlotRecordKt")

package com.yy.myuko.core.bundle

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Crash-atomic replace of [target]: write a temp file in the same directory, fsync it, rename it over
 * [target], then fsync the directory through [dirSync].
 *
 * @throws IOException if the rename fails.
 */
fun atomicWrite(
    target: File,
    text: String,
    dirSync: (File) -> Unit = SlotRecordFile.Companion::fsyncDir,
) {
    // absoluteFile guarantees a parent directory even for a bare relative name.
    val dir = target.absoluteFile.parentFile
    dir.mkdirs()
    // Thread id plus nanoTime keeps the temp names of concurrent writers apart. Using the same
    // directory keeps the rename on one filesystem.
    val tmp = File(dir, "${target.name}.${Thread.currentThread().id}.${System.nanoTime()}.tmp")
    FileOutputStream(tmp).use { out ->
        out.write(text.toByteArray(Charsets.UTF_8))
        out.fd.sync() // content durable BEFORE the rename publishes it
    }
    // The temp file is deleted on failure, so a failed rename leaves no stray temp file behind.
    if (!tmp.renameTo(target)) {
        tmp.delete()
        throw IOException("rename failed: $tmp -> $target")
    }
    dirSync(dir) // makes the rename durable
}
