/*
 * Wraps a lock acquisition so a SecurityException becomes a logged warning and false; other
 * exceptions still propagate.
 */
package com.yy.myuko.feature.cast.ssdp

import com.yy.myuko.core.platform.logger

private val ssdpNetworkLockLogger = logger("SsdpNetworkLock")

/** 隔离 WifiManager 的权限异常分支：获取成功返回 true，SecurityException 时记录警告并返回 false。 */
internal fun tryAcquireMulticastLock(acquire: () -> Unit): Boolean =
    try {
        acquire()
        true
    } catch (e: SecurityException) {
        ssdpNetworkLockLogger.w(e) { "SSDP 组播锁权限不可用，降级为无锁搜索" }
        false
    }
