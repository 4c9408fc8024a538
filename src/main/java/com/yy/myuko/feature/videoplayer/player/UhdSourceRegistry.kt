package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Per play key (URL, local path or "cloudvod:" key): whether it is a UHD source, its quality rank,
 * and whether no lower non-VIP quality exists for it.
 */
object UhdSourceRegistry {
    private val uhd = ConcurrentHashMap<String, Boolean>()
    private val ranks = ConcurrentHashMap<String, Int>()
    private val noLower = ConcurrentHashMap<String, Boolean>()

    fun mark(key: String, isUhd: Boolean, rank: Int) {
        uhd[key] = isUhd
        ranks[key] = rank
    }

    fun markNoLowerQuality(key: String, noLowerQuality: Boolean) {
        noLower[key] = noLowerQuality
    }

    fun isUhd(key: String?): Boolean = key?.let { uhd[it] } == true

    fun rankOf(key: String?): Int? = key?.let { ranks[it] }

    fun hasNoLowerQuality(key: String?): Boolean = key?.let { noLower[it] } == true
}
