package com.yy.myuko.feature.storagemanager

import com.russhwolf.settings.Settings
import com.yy.myuko.core.io.SystemPath
import java.io.File

/**
 * Space on the volume of [cacheRoot], less a reserve kept free for the system ([prefRepo] may set
 * it under [RESERVE_KEY]; 200 MB without). What the cache holds counts as reclaimable.
 */
class StorageManagerImpl(
    private val cacheRoot: SystemPath,
    private val prefRepo: Settings?,
) : StorageManager {
    private val root: File get() = File(cacheRoot.path.toString())

    private val reserveBytes: Long
        get() = prefRepo?.getLongOrNull(RESERVE_KEY) ?: DEFAULT_RESERVE_BYTES

    override fun getAvailableSpace(): Long {
        val dir = generateSequence(root) { it.parentFile }.firstOrNull { it.exists() } ?: return 0L
        return (dir.usableSpace - reserveBytes).coerceAtLeast(0L)
    }

    override fun checkSpace(requiredBytes: Long): SpaceCheckResult {
        val available = getAvailableSpace()
        if (requiredBytes <= available) return SpaceCheckResult.Sufficient.INSTANCE
        val reclaimable = root.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
        return SpaceCheckResult.Insufficient(requiredBytes, available, reclaimable)
    }

    companion object {
        const val RESERVE_KEY = "storage.reserve_bytes"
        private const val DEFAULT_RESERVE_BYTES = 200L * 1024 * 1024
    }
}
