/*
 * Keeps decrypted image bytes on disk so repeat loads skip RSA and AES. keyFor hashes the whole
 * envelope, read and write use that hash as the file name, and each write trims the directory.
 * Every failure is swallowed: reads fall back to a miss and writes are best-effort.
 */
package com.yy.myuko.core.ui.foundation.widgets

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * blobcrypt 解密明文缓存:键 = sha256(密文信封),值 = 明文字节,存于应用缓存目录;
 * 总量超过 MAX_BYTES 时按修改时间从旧到新删除。
 */
object BlobPlaintextCache {
    private const val MAX_BYTES = 96L * 1024 * 1024
    private val HEX = "0123456789abcdef".toCharArray()
    private fun cacheDir(context: Context): File =
        File(context.cacheDir, "blobcrypt_plain").apply { if (!exists()) mkdirs() }

    fun keyFor(cipher: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cipher)
        val builder = StringBuilder(digest.size * 2)
        for (byte in digest) {
            val value = byte.toInt() and 0xff
            // Each digest byte becomes two lowercase hex digits, e.g. 0xA7 gives "a7", so the
            // 32-byte SHA-256 becomes a 64-character file name.
            builder.append(HEX[value ushr 4]).append(HEX[value and 0x0f])
        }
        return builder.toString()
    }

    fun read(context: Context, key: String): ByteArray? = runCatching {
        val file = File(cacheDir(context), key)
        if (!file.isFile) return@runCatching null
        // Touching the modification time on each hit makes trim drop the least recently read files
        // first.
        file.readBytes().also { runCatching { file.setLastModified(System.currentTimeMillis()) } }
    }.getOrNull()

    fun write(context: Context, key: String, plain: ByteArray) {
        runCatching {
            val dir = cacheDir(context)
            // Writing to a .tmp file and then renaming it means a reader never finds a
            // half-written file under the key name.
            val tmp = File(dir, "$key.tmp")
            tmp.writeBytes(plain)
            val target = File(dir, key)
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            trim(dir)
        }
    }

    fun evict(context: Context, key: String) {
        runCatching { File(cacheDir(context), key).delete() }
    }

    private fun trim(dir: File) {
        val files = dir.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?: return
        var total = files.sumOf { it.length() }
        if (total <= MAX_BYTES) return
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= MAX_BYTES) break
            val size = file.length()
            // Example: with 100 MiB of files against the 96 MiB limit, the oldest files are
            // deleted until at most 96 MiB remain. A file that fails to delete leaves the total
            // unchanged.
            if (file.delete()) total -= size
        }
    }
}
