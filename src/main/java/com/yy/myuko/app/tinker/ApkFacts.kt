package com.yy.myuko.app.tinker

import java.io.File

/** What the boot diagnosis reports of an installed APK file: its path, whether it is there, its size. */
data class ApkFacts(
    val path: String?,
    val exists: Boolean,
    val sizeBytes: Long,
) {
    override fun toString(): String = "$path(exists=$exists size=$sizeBytes)"

    companion object {
        fun of(path: String?): ApkFacts {
            val file = path?.let(::File)
            val exists = runCatching { file?.isFile == true }.getOrDefault(false)
            return ApkFacts(path, exists, if (exists) runCatching { file!!.length() }.getOrDefault(-1L) else -1L)
        }
    }
}
