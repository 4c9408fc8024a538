/*
 * Holds at most one non-reference-counted Wi‑Fi multicast lock. acquire creates and takes the lock
 * once, and later calls return true without touching it. release frees the lock and clears the
 * field, so the next acquire creates a new one.
 */
package com.yy.myuko.feature.cast.ssdp

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Android 端持有 WifiManager.MulticastLock 的 SSDP 组播锁句柄。
 *
 * 本类只持有上下文和锁引用。
 */
internal class SsdpNetworkLock(private val context: Context?) {
    private var lock: WifiManager.MulticastLock? = null

    /** 返回是否已持有组播锁；上下文或 WifiManager 不可用、或缺少权限时返回 false。 */
    fun acquire(): Boolean {
        if (lock != null) return true
        val appContext = context?.applicationContext ?: return false
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return false
        val created = wifi.createMulticastLock(SSDP_LOCK_TAG)
        created.setReferenceCounted(false)
        if (!tryAcquireMulticastLock(created::acquire)) return false
        // Stored only after a successful acquire, so a denied permission leaves the field null and
        // a later call tries again.
        lock = created
        return true
    }

    fun release() {
        val current = lock ?: return
        if (current.isHeld) current.release()
        lock = null
    }
}

private const val SSDP_LOCK_TAG = "myuko-cast-ssdp"
