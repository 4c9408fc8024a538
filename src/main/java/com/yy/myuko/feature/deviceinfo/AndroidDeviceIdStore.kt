/*
 * Keeps the device identifier record in one file, with an optional cleaner for legacy shared
 * preferences. A read first tries the whole file as trimmed UTF-8 text for a bare legacy hash,
 * then decodes the binary record, and maps each outcome to a DeviceIdReadResult. A write builds
 * the binary record in a temporary file, syncs it to disk and renames it over the real file.
 * Neither path throws: failures become Failed, Invalid or false.
 */
package com.yy.myuko.feature.deviceinfo

import android.content.Context
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Android 当前版本 DeviceId 文件读写。
 *
 * 文件位置：`Context.getNoBackupFilesDir()/device_id_v3`。noBackup 是
 * Google auto backup 排除项。
 *
 * 文件格式：
 * ```
 * magic 0x4D594944（"MYID"） : U32BE
 * formatVersion=1            : U32BE
 * ruleVersion                : U32BE
 * materialTypeUtf8           : writeUTF
 * materialValueHashUtf8      : writeUTF
 * deviceIdHashUtf8           : writeUTF
 * ```
 *
 * 写入用 atomic rename：先写 `device_id_v3.tmp`
 * 关闭后再 [java.io.File.renameTo] 原子替换。
 *
 * 不写加密、不写时间戳、不写冗余自校验信息、不写任何原始硬件字段。
 */
public class AndroidDeviceIdStore internal constructor(
    directory: File,
    private val legacyPreferencesCleaner: LegacyPreferencesCleaner?,
) : DeviceIdStore {

    public constructor(context: Context) : this(
        directory = context.noBackupFilesDir,
        legacyPreferencesCleaner = AndroidContextLegacyPreferencesCleaner(context),
    )

    private val file: File = File(directory, "device_id_v3")

    /**
     * With no cleaner configured, cleanup counts as complete.
     */
    override fun cleanupLegacyPreferences(): LegacyCleanupResult {
        val cleaner = legacyPreferencesCleaner ?: return LegacyCleanupResult.Completed
        // 逐个删除，单个失败不影响后续条目的删除
        val ok = LEGACY_PREFERENCE_NAMES.fold(true) { allDeleted, name ->
            val deleted = try {
                cleaner.delete(name)
            } catch (_: Exception) {
                false
            }
            // The delete call runs before this combination, so every name is tried, and ok stays
            // true only if every delete returned true without throwing.
            deleted && allDeleted
        }
        return if (ok) LegacyCleanupResult.Completed else LegacyCleanupResult.RetryRequired
    }

    override fun read(): DeviceIdReadResult {
        return try {
            // The whole file is read up front because it is parsed twice, once as text and once as
            // a binary record.
            val bytes = file.readBytes()
            val legacy = String(bytes, Charsets.UTF_8).trim()
            // Text matching sha256HexRegex wins over binary decoding; a record that
            // decodeDeviceIdRecord rejects with null becomes Invalid.
            if (sha256HexRegex.matches(legacy)) DeviceIdReadResult.LegacyHash(legacy)
            else decodeDeviceIdRecord(bytes)?.let(DeviceIdReadResult::Found)
                ?: DeviceIdReadResult.Invalid
        } catch (_: FileNotFoundException) {
            // 文件仍存在时读到 FileNotFoundException 视为 Failed，否则为 Missing。
            if (file.exists()) DeviceIdReadResult.Failed else DeviceIdReadResult.Missing
        } catch (_: Exception) {
            // Any other I/O or decoding error is reported as Failed rather than Missing, so
            // callers can tell an unreadable file from an absent one.
            DeviceIdReadResult.Failed
        }
    }

    override fun write(record: DeviceIdRecord): Boolean {
        val parent = file.parentFile ?: return false
        // Without a parent directory there is nowhere to create the temp file, so the write fails
        // early.
        if (!parent.exists() && !parent.mkdirs()) return false
        // The temp file sits in the same directory as the target so the rename stays within one
        // directory.
        val tmp = File(parent, "${file.name}.tmp")
        return try {
            FileOutputStream(tmp).use { ostream ->
                DataOutputStream(ostream).apply {
                    // DataOutputStream writes ints big-endian, which gives the U32BE header
                    // layout.
                    writeInt(0x4D594944)
                    writeInt(1)
                    writeInt(record.ruleVersion)
                    // writeUTF throws when an encoded string exceeds 65535 bytes; the catch below
                    // then deletes the temp file and returns false.
                    writeUTF(record.material.type)
                    writeUTF(record.material.valueHash)
                    writeUTF(record.deviceIdHash)
                    flush()
                }
                // fsync 确保文件已写入物理存储，防断电丢数据。
                ostream.fd.sync()
            }
            // If the rename fails, check throws, the catch removes the temp file and the existing
            // record is left untouched.
            check(tmp.renameTo(file)) { "无法原子替换设备标识文件" }
            true
        } catch (_: Exception) {
            tmp.delete()
            false
        }
    }
}
