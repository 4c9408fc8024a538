/*
 * Storage behind RingLog; FileRingLogStore implements it over two files.
 */
package com.yy.myuko.shared.data.diag

/** [RingLog] 的存储态环形日志文件：追加已脱敏的行，整体读出。 */
interface RingLogStore {
    fun append(lines: List<String>)

    fun readAll(): String?
}
