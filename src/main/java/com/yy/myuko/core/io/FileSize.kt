/*
 * Wraps a byte count in an inline serializable type that reserves Long.MIN_VALUE to mean
 * unspecified. Values are built only through getBytes or Long.bytes, which reject that marker, and
 * toString picks the largest unit that is at least one.
 */
package com.yy.myuko.core.io

import com.yy.myuko.core.lang.extension.format1f
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class FileSize private constructor(private val bytes: Long) {
 companion object {
  val Unspecified = FileSize(Long.MIN_VALUE)
  val Zero = getBytes(0)
  fun getBytes(bytes: Long) =
   if (bytes == Long.MIN_VALUE)
    error("Long.MIN_VALUE is not allowed to be a FileSize")
   else
    FileSize(bytes)

  @get:JvmName("longToFileSize")
  val Long.bytes: FileSize get() = getBytes(this)
 }

 override fun toString(): String {
  // Unspecified prints as "0 B", and a negative count falls through every unit check to plain
  // bytes.
  val bytes = if (bytes == Unspecified.bytes) 0L else bytes
  val gb = bytes / 1024.0f / 1024.0f / 1024.0f
  if (gb >= 1.0f) {
   return "${String.format1f(gb)} GB"
  }

  val mb = bytes / 1024.0f / 1024.0f
  if (mb >= 1.0f) {
   return "${String.format1f(mb)} MB"
  }

  val kb = bytes / 1024.0f
  if (kb >= 1.0f) {
   return "${String.format1f(kb)} KB"
  }
  return "$bytes B"
 }
}
