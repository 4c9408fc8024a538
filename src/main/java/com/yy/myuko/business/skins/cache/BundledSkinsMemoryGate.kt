package com.yy.myuko.business.skins.cache

/** Keeps the cache keys of built-in skin images that must not enter the memory cache. */
class BundledSkinsMemoryGate {
    @Volatile
    private var blockedKeys: Set<String> = emptySet()

    fun setBlockedKeys(keys: Set<String>) {
        blockedKeys = keys
    }

    fun blocks(key: String): Boolean = key in blockedKeys
}

/** Tag for the skins disk-cache tier log line. */
internal object SkinsDiskCacheTier
