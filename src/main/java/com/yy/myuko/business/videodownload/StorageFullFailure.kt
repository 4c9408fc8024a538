/*
 * Recognizes out-of-space failures, either by an exact message or by case-insensitive markers
 * anywhere in the first eight throwables of a cause chain.
 */
package com.yy.myuko.business.videodownload

/**
 * 识别存储空间不足。
 */
internal object StorageFullFailure {
    fun isStorageFullMessage(message: String?): Boolean =
        message == "存储空间不足"

    fun matches(error: Throwable): Boolean {
        var current: Throwable? = error
        var depth = 0
        while (current != null && depth < 8) {
            val text = current.message.orEmpty()
            if (storageFullMarkers.any { text.contains(it, ignoreCase = true) }) return true
            // There is no self-cause check here; the depth cap of 8 ends any cycle.
            current = current.cause
            depth++
        }
        return false
    }

    private val storageFullMarkers = listOf(
        "ENOSPC",
        "No space left on device",
        "not enough space",
        "disk is full",
    )
}
