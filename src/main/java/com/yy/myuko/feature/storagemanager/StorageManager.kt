package com.yy.myuko.feature.storagemanager

/** Tells how much room the app's storage has left. */
interface StorageManager {
    /** Whether [requiredBytes] fit in the space left. */
    fun checkSpace(requiredBytes: Long): SpaceCheckResult

    fun getAvailableSpace(): Long
}
