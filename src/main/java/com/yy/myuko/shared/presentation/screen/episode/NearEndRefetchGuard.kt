/*
 * Grants one refetch per key and refuses that key again until another key arrives.
 */
package com.yy.myuko.shared.presentation.screen.episode

// 同一 key 连续只放行一次重拉
internal class NearEndRefetchGuard {
    private var lastKey: String? = null

    fun tryAcquire(key: String): Boolean {
        if (lastKey == key) return false
        lastKey = key
        return true
    }
}
