/*
 * Manages the diagnostic export directory: deleting old files, recognising a finished sealed
 * export, and writing a new one. writeSealed empties the directory, refuses key id 1 outside debug
 * builds, and seals the bundle through DiagSeal. It then writes the bytes to a .part file and
 * renames that onto the target name. Every failure is logged and returned as null rather than
 * thrown.
 */
package com.yy.myuko.shared.data.diag

import com.yy.myuko.core.platform.logger
import java.io.File
import java.io.FileInputStream
import kotlin.concurrent.thread

/**
 * 导出目录的文件操作:清理旧文件、识别并写入封装后的导出包。
 */
internal object DiagExportFiles {
    private val log = logger("Diag")

    /**
     * Matches the whole name, so exactly eight digits are needed: myuko-diag-12345678.mdx passes,
     * but myuko-diag-1234567.mdx or any added prefix does not.
     */
    private val SEALED_NAME = Regex("""myuko-diag-\d{8}\.mdx""")

    // 删除目录下修改时间早于 cutoff 的文件;默认删除全部
    fun clear(dir: File, cutoff: Long = Long.MAX_VALUE) {
        // A null listing ends the call at once; with the default cutoff every entry counts as
        // older, so all are deleted, and failed deletes are ignored.
        for (old in dir.listFiles() ?: return) if (old.lastModified() < cutoff) old.delete()
    }

    // 在后台守护线程里清理旧文件,错误忽略
    fun clearStaleOnBoot(dir: File, cutoff: Long = System.currentTimeMillis()) {
        if (!dir.isDirectory) return
        // The cutoff is fixed when the call is made, so files written after the call are kept; the
        // daemon thread does not keep the process alive, and runCatching swallows any exception
        // from clear.
        thread(name = "diag-export-clean", isDaemon = true) {
            runCatching { clear(dir, cutoff) }
        }
    }

    /**
     * True only when the name pattern matches, the parent folder is diag-export, the file is a
     * regular file, and its first four bytes are ASCII MYDX; any I/O exception yields false.
     */
    fun isSealedExport(file: File): Boolean {
        if (!SEALED_NAME.matches(file.name)) return false
        if (file.parentFile?.name != "diag-export" || !file.isFile) return false
        val magic = "MYDX".encodeToByteArray()
        return runCatching {
            FileInputStream(file).use { stream ->
                val buf = ByteArray(magic.size)
                // A short read, such as a three-byte file, returns false from isSealedExport
                // itself, because use is inline.
                if (stream.read(buf) != magic.size) return false
                buf
            }
        }.getOrNull()?.contentEquals(magic) == true
    }

    /** 封装并写入导出文件;非调试构建拒绝使用测试钥。失败返回 null。 */
    fun writeSealed(
        dir: File,
        bundle: DiagExport.Bundle,
        key: DiagSeal.SealKey,
        injectFailure: Boolean,
        debug: Boolean,
    ): File? {
        // This runs before the key check, so an earlier export is removed even when this call then
        // returns null.
        clear(dir)
        val sealed = if (key.keyId == 1 && !debug) {
            log.w { "diag_export_seal_failed code=${bundle.code} reason=test_key_in_release key_id=${key.keyId}" }
            return null
        } else runCatching {
            // Forces an IllegalStateException, which takes the same logging and null path as a
            // real seal error.
            if (injectFailure) error("seal failure injected")
            DiagSeal.seal(bundle.code, bundle.text, key)
        }
        return sealed.mapCatching { bytes ->
            if (!dir.isDirectory && !dir.mkdirs()) error("无法创建导出目录")
            // 先写 .part 再整体改名,避免留下写了一半的文件
            val target = File(dir, File(bundle.fileName).name)
            val part = File(dir, target.name + ".part")
            runCatching {
                part.writeBytes(bytes)
                // renameTo signals failure by returning false, so it becomes an exception;
                // onFailure deletes the partial file and getOrThrow hands the error to the outer
                // fold.
                if (!part.renameTo(target)) error("导出文件改名失败")
            }.onFailure { part.delete() }.getOrThrow()
            log.i { "diag_export_sealed code=${bundle.code} key_id=${key.keyId} bytes=${bytes.size}" }
            target
        }.fold(onSuccess = { it }, onFailure = { throwable ->
            log.w { "diag_export_seal_failed code=${bundle.code} reason=${throwable::class.simpleName} injected=$injectFailure" }
            null
        })
    }
}
