package com.yy.myuko.core.io

import java.io.File
import kotlin.jvm.JvmInline
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

/**
 * A path on the system file system.
 */
@JvmInline
value class SystemPath(val path: Path) {
    override fun toString(): String = path.toString()
}

fun SystemPath.isDirectory(): Boolean = metadataOrNull()?.isDirectory == true

fun SystemPath.isRegularFile(): Boolean = metadataOrNull()?.isRegularFile == true

/** Size in bytes; 0 when the file is missing. */
fun SystemPath.length(): Long = metadataOrNull()?.size ?: 0L

fun SystemPath.toFile(): File = File(path.toString())

val SystemPath.absolutePath: String
    get() = toFile().absolutePath

/** Bytes available to this app on the volume holding this path; 0 when unknown. */
fun SystemPath.usableSpaceBytes(): Long = toFile().usableSpace

/** Where a file lives on the device. */
enum class StorageArea { CACHE, APP_DATA, FILES, EXTERNAL_CACHE, EXTERNAL_FILES, UNKNOWN }

/** Disk-space tiers, from plenty of free space to none. */
enum class CacheTier(val label: String) {
    AMPLE("ample"),
    NORMAL("normal"),
    TIGHT("tight"),
    LOW("low"),
    CRITICAL("critical"),
    FULL("full"),
    UNKNOWN("unknown"),
}

/**
 * 允许「清除缓存」清空的缓存目录（cacheDir 下的一级目录）。
 *
 * @property skipTempFiles 清除和统计时跳过正在写的 `.tmp` 文件。
 */
enum class ClearableCache(val dirName: String, val skipTempFiles: Boolean) {
    CONTENT_IMAGE("content_image", true),
    BLOB_PLAINTEXT("blobcrypt_plain", true),
    VIDEO_PREFETCH("video-prefetch", false),
    VIDEO_PLAYBACK("video-playback", false),
    P2P_ENGINE("p2p", true),
}
