/*
 * Extension functions that give SystemPath its file operations by passing its wrapped path to
 * kotlinx-io's SystemFileSystem. The text helpers open a buffered source or sink, do one read or
 * write, and close it through use. deleteRecursively lists directories with java.io and deletes
 * their children before the directory itself.
 */
package com.yy.myuko.core.io

import java.io.IOException
import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

val SystemPath.name: String
 get() = path.name

fun SystemPath.deleteRecursively(mustExist: Boolean = false) {
 // Children go first because a directory must be empty before it can be deleted, and mustExist is
 // passed down to every nested delete.
 if (isDirectory()) {
  // listFiles returns null when the directory cannot be read, and that case is raised as an
  // IOException.
  val files = toFile().listFiles()
    ?: throw IOException("无法读取目录：${this}")
  for (path in files.asSequence().map { SystemPath(Path(it.path)) })
   path.deleteRecursively(mustExist)
 }
 delete(mustExist)
}

/**
 * Opens the sink with append set to false, so existing content is replaced, unlike appendText.
 */
fun SystemPath.writeText(
 string: String,
 startIndex: Int = 0,
 endIndex: Int = string.length,
) = bufferedSink(false).use { it.writeString(string, startIndex, endIndex) }

fun SystemPath.readText() = bufferedSource().use { it.readString() }

fun SystemPath.appendText(
 string: String,
 startIndex: Int = 0,
 endIndex: Int = string.length,
) = bufferedSink(true).use { it.writeString(string, startIndex, endIndex) }

fun SystemPath.bufferedSource() = source().buffered()

fun SystemPath.bufferedSink(append: Boolean) = sink(append).buffered()

fun SystemPath.createDirectories(mustCreate: Boolean = false) =
 SystemFileSystem.createDirectories(path, mustCreate)

fun SystemPath.delete(mustExist: Boolean = false) =
 SystemFileSystem.delete(path, mustExist)

fun SystemPath.exists() = SystemFileSystem.exists(path)

fun SystemPath.list() = SystemFileSystem.list(path)

fun Path.resolve(part: String): Path = Path(this, part)

fun SystemPath.resolve(part: String): SystemPath =
 SystemPath(path.resolve(part))

/**
 * The infix form lets two SystemPaths be joined as a moveTo b and uses the Path overload.
 */
infix fun SystemPath.moveTo(target: SystemPath) = moveTo(target.path)

fun SystemPath.moveTo(target: Path) =
 SystemFileSystem.atomicMove(path, target)

fun SystemPath.source() = SystemFileSystem.source(path)

fun SystemPath.sink(append: Boolean) =
 SystemFileSystem.sink(path, append)

fun SystemPath.metadataOrNull() = SystemFileSystem.metadataOrNull(path)
