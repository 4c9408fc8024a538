/*
 * Produces a per-device identifier and keeps it stable: generate looks first in memory, then under
 * the current preference key, then under the legacy key, and computes a new hash only when all
 * three are empty. Whatever is found or computed is stored in memory, so later calls skip storage.
 * Because stored values win, changed device properties do not change the returned fingerprint
 * until the preferences are cleared.
 */
package com.garlenex.player.internal.drm

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.garlenex.player.internal.CryptoUtils
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.security.MessageDigest

/**
 * 设备指纹生成器
 *
 * 由 androidId、Build.FINGERPRINT、Build.SERIAL 与 CPU 特征拼接后做 SHA-256，输出 hex 字符串。
 * 结果缓存在内存与 SharedPreferences 中。
 */
internal object DeviceFingerprint {
    private const val PREFS_NAME = "garlenex_drm_device_fp"
    private const val KEY_FP = "zq_3b64ab89c742"
    private const val KEY_LEGACY = "device_fingerprint"

    /**
     * Volatile so a value written on one thread is visible to readers on other threads.
     */
    @Volatile
    private var cachedFingerprint: String? = null

    fun generate(context: Context): String {
        cachedFingerprint?.let { return it }

        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 从 SharedPreferences 读，命中则快速返回。
        val cached = prefs.getString(KEY_FP, null)
        // An empty stored string counts as missing and falls through to the legacy key and then to
        // a fresh computation.
        if (!cached.isNullOrEmpty()) {
            cachedFingerprint = cached
            return cached
        }

        // 旧 key 残留 → 一次性迁移到新 key 并移除旧 key，不重新计算。
        val legacy = prefs.getString(KEY_LEGACY, null)
        if (!legacy.isNullOrEmpty()) {
            prefs.edit()
                .putString(KEY_FP, legacy)
                .remove(KEY_LEGACY)
                .apply()
            cachedFingerprint = legacy
            return legacy
        }

        val result = computeFingerprint(context)
        prefs.edit().putString(KEY_FP, result).apply()
        cachedFingerprint = result
        return result
    }


    private fun computeFingerprint(context: Context): String {
        // An unreadable ID or serial becomes "unknown" instead of throwing, so the hash can still
        // be computed.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        } catch (_: Exception) { "unknown" }

        val fp = Build.FINGERPRINT
        val serial = try { Build.SERIAL } catch (_: Exception) { "unknown" }

        // CPU 特征：abi 字符串 + cpuinfo 硬件信息
        val cpuInfo = getCpuFeatures()

        // Parts are joined with | in a fixed order; any change in order or format yields a
        // different hash for the same device.
        val raw = "$androidId|$fp|$serial|$cpuInfo"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        return CryptoUtils.toHex(digest)
    }

    private fun getCpuFeatures(): String {
        // abi 列表 + /proc/cpuinfo 中的硬件行 + 核数
        return try {
            val abi = Build.SUPPORTED_ABIS.joinToString(",")
            val sb = StringBuilder()
            sb.append("abi:").append(abi)
            // 读取 cpuinfo 中 Hardware / CPU implementer / CPU part 行
            val cpuFile = File("/proc/cpuinfo")
            if (cpuFile.exists()) {
                BufferedReader(InputStreamReader(FileInputStream(cpuFile))).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Every matching line is appended, so a file that lists several cores adds
                        // one impl and part entry per core.
                        if (line!!.startsWith("Hardware")) {
                            sb.append("|hw:").append(line.substringAfter(":").trim())
                        } else if (line.startsWith("CPU implementer")) {
                            sb.append("|impl:").append(line.substringAfter(":").trim())
                        } else if (line.startsWith("CPU part")) {
                            sb.append("|part:").append(line.substringAfter(":").trim())
                        }
                    }
                }
            }
            // 处理器数量
            sb.append("|cores:").append(Runtime.getRuntime().availableProcessors())
            sb.toString()
        } catch (_: Exception) {
            // 读取失败时用固定字符串占位
            "cpu:unknown"
        }
    }
}
