/*
 * Builds the byte strings that dynscript signatures cover: one for a single script blob and one
 * for a head with its entries. Both start with the same domain string and a tag, "blob" or "head",
 * then append fields in a fixed order as length-prefixed strings and 8-byte big-endian numbers, so
 * any change of order or encoding changes the bytes to verify.
 */
package com.yy.myuko.feature.riskcollector.dynscript

/**
 * 动态脚本签名所覆盖的规范化字节串。
 *
 * 编码:字符串 = uvarint 长度 + UTF-8 字节;数字 = u64 大端。
 */
object DynScriptCanonical {

    private fun putStr(b: ArrayList<Byte>, s: String) {
        val data = s.encodeToByteArray()
        uvarint(b, data.size.toLong())
        for (x in data) b.add(x)
    }

    private fun putU64(b: ArrayList<Byte>, v: Long) {
        // The most significant byte comes first, e.g. 258 gives 00 00 00 00 00 00 01 02.
        for (i in 7 downTo 0) b.add(((v ushr (i * 8)) and 0xff).toByte())
    }

    private fun uvarint(b: ArrayList<Byte>, value: Long) {
        var v = value
        // Low 7 bits go first, with the high bit set while more remain, e.g. 300 gives AC 02.
        while ((v and 0x7FL.inv()) != 0L) {
            b.add(((v and 0x7F) or 0x80).toByte()); v = v ushr 7
        }
        b.add((v and 0x7F).toByte())
    }

    fun blob(
        kind: String, appId: Long, scriptId: String, contentVersion: Long,
        sha256hex: String, notAfter: Long,
    ): ByteArray {
        val b = ArrayList<Byte>(128)
        putStr(b, "video-saas/dynscript-sign/v1")
        putStr(b, "blob")
        putStr(b, kind); putU64(b, appId); putStr(b, scriptId)
        putU64(b, contentVersion); putStr(b, sha256hex); putU64(b, notAfter)
        return b.toByteArray()
    }

    fun head(h: DynHead): ByteArray {
        // 按 script_id,同 id 按 content_version 升序
        val entries = h.entries.sortedWith(compareBy<DynEntry>({ it.scriptId }, { it.contentVersion }))
        val b = ArrayList<Byte>(256)
        putStr(b, "video-saas/dynscript-sign/v1")
        putStr(b, "head")
        putStr(b, h.kind); putU64(b, h.appId); putU64(b, h.globalVersion); putU64(b, h.issuedAt)
        putU64(b, entries.size.toLong())
        for (e in entries) {
            putStr(b, e.scriptId); putU64(b, e.contentVersion); putStr(b, e.sha256)
            // The enabled flag is one byte, 01 or 00.
            putU64(b, e.notAfter); b.add(if (e.enabled) 0x01.toByte() else 0x00.toByte())
        }
        return b.toByteArray()
    }

}
