/*
 * Turns a capability task bundle into a fixed byte sequence for signing: a domain tag, the bundle
 * header, then each task and its params. Tasks are sorted by taskId and params by key, so bundles
 * that differ only in list or map order encode the same. Strings are written as a varint byte
 * length followed by UTF-8 bytes, and numbers as eight big-endian bytes.
 */
package com.yy.myuko.feature.riskcollector.capability

/**
 * 能力任务包的 **canonical 序列化**（签名用）。
 *
 * 二进制编码，与字段顺序无关的部分已排序；按字段依次写入：
 *  - 串：`uvarint(byteLen) || utf8(s)`
 *  - u64：大端 8 字节
 *
 * 顺序：
 * ```
 * putStr("video-saas/capability-task/v1"); putStr("bundle")
 * putU64(appId); putU64(bundleVersion); putU64(issuedAt)
 * putU64(len(tasks))
 * for t in Sorted(tasks):            // 按 taskId
 *   putStr(taskId); putStr(pluginId); putU64(minPluginVersion); putU64(issuedAt); putU64(notAfter)
 *   putU64(len(params))
 *   for k in SortedKeys(params): putStr(k); putStr(params[k])
 * ```
 */
internal object CapabilityTaskCanonical {

    fun bundle(b: CapabilityTaskBundle): ByteArray {
        // sortedBy is stable, so tasks that share a taskId keep their input order.
        val tasks = b.tasks.sortedBy { it.taskId }
        val p = ArrayList<Byte>(256)
        putStr(p, "video-saas/capability-task/v1")
        putStr(p, "bundle")
        putU64(p, b.appId)
        putU64(p, b.bundleVersion)
        putU64(p, b.issuedAt)
        putU64(p, tasks.size.toLong())
        for (t in tasks) {
            putStr(p, t.taskId)
            putStr(p, t.pluginId)
            putU64(p, t.minPluginVersion.toLong())
            putU64(p, t.issuedAt)
            putU64(p, t.notAfter)
            val ks = t.params.entries.sortedBy { it.key }
            putU64(p, ks.size.toLong())
            for (e in ks) {
                putStr(p, e.key)
                putStr(p, e.value)
            }
        }
        return p.toByteArray()
    }

    private fun putStr(p: ArrayList<Byte>, s: String) {
        val bytes = s.encodeToByteArray()
        putUvarint(p, bytes.size.toLong())
        bytes.forEach { p.add(it) }
    }

    private fun putU64(p: ArrayList<Byte>, v: Long) {
        // The high byte is written first, so 258 becomes 00 00 00 00 00 00 01 02.
        for (i in 7 downTo 0) p.add(((v ushr (i * 8)) and 0xFFL).toByte())
    }

    private fun putUvarint(p: ArrayList<Byte>, v: Long) {
        var x = v
        // Each byte carries seven low bits and sets 0x80 while more bits remain, so 300 is written
        // as 0xAC 0x02.
        while ((x and 0x7FL.inv()) != 0L) {
            p.add(((x and 0x7FL) or 0x80L).toByte())
            x = x ushr 7
        }
        p.add((x and 0x7FL).toByte())
    }
}
