/*
 * Supplies the offline wait, read anew at each call.
 */
package com.yy.myuko.component.ktor.addressing.rdic

/**
 * 系统报告离线时，RDIC 调用等待网络恢复的宽限毫秒数（按调用时刻计算；0 表示不等）。
 */
fun interface RdicOfflineGrace {
    fun graceMs(): Long
}
