/*
 * Computes a fingerprint of the loaded libzhuque native library from its size and CRC32, and
 * memoizes it for the whole process. coreSoFingerprint returns the memo, or computes it once under
 * a lock, but only after the library is loaded. computeFingerprint scans /proc/self/maps and
 * prefers a mapped .so file; otherwise it reads the library's entry in the base APK. Each path is
 * handed to cachedSoFingerprint with a key built from path, length and modification time, plus
 * hooks that read and write the .zq_so_fp file. prewarmCoreSoFingerprint fills the memo early on a
 * background thread.
 */
package com.yy.myuko.component.ktor.addressing.rdic

import android.os.Build
import android.os.Process
import android.system.Os
import com.yy.myuko.component.ktor.addressing.GarlenexLocalCarrier
import com.yy.myuko.component.ktor.addressing.isGarlenexLoaded
import java.io.File
import java.io.FileInputStream
import java.util.zip.CRC32
import java.util.zip.ZipFile

/**
 * Volatile lets the unlocked fast path in coreSoFingerprint see a value published inside the lock.
 */
@Volatile
private var fingerprint: String? = null
private val fingerprintLock = Any()

/** 指纹缓存文件 `.zq_so_fp`，位于解析出的应用 files 目录下；解析失败时为 null。 */
private fun cacheFile(): File? = runCatching {
    val filesDir =
        GarlenexLocalCarrier.resolveFilesDir(
            runCatching { Os.getenv("ZQ_FILES_DIR") }.getOrNull(),
            runCatching {
                GarlenexLocalCarrier.packageNameFromCmdline(
                    File("/proc/self/cmdline").readText(),
                )
            }.getOrNull(),
            GarlenexLocalCarrier.androidUserId(Process.myUid()),
        ) { File(it).isDirectory }
    filesDir?.let { File(it, ".zq_so_fp") }
}.getOrNull()

fun coreSoFingerprint(): String {
    fingerprint?.let { return it }
    // libzhuque 未加载时指纹为 ""，且此处不触发加载。
    if (!isGarlenexLoaded()) return ""
    // Re-checking inside the lock means concurrent first callers compute only once. A failure or a
    // missing library is stored as "", which then returns on the fast path, so it is not retried
    // in this process.
    return synchronized(fingerprintLock) { fingerprint ?: (runCatching { computeFingerprint() }.getOrNull() ?: "").also { fingerprint = it } }
}

/**
 * 计算指纹：扫 `/proc/self/maps`，优先用已映射的 `libzhuque.so` 文件算 CRC32；
 * 没有时退到 base APK 里的 `lib/<ABI>/libzhuque.so` 条目。两者都经 `.zq_so_fp` 缓存。
 * 都找不到时返回 ""。
 */
private fun computeFingerprint(): String {
    // A mapped .so always wins; the APK path is only used when no .so line appears in maps.
    val (realSo, cleanApkDex) = scanMaps()

    // 缓存读写钩子，喂给 [cachedSoFingerprint]；读写失败均忽略。
    val cache = cacheFile()
    val cacheRead: () -> String? = { cache?.let { c -> runCatching { if (c.isFile) c.readText() else null }.getOrNull() } }
    val cacheWrite: (String) -> Unit = { text -> if (cache != null) runCatching { writeAtomically(cache, text) } }

    // a. 已映射的 `libzhuque.so` 文件：直接 CRC 该文件。
    realSo?.let { path ->
        val f = File(path)
        return cachedSoFingerprint(
            soFingerprintCacheKey(path, f.length(), f.lastModified()),
            cacheRead, cacheWrite,
            { crcOfFile(f) },
        )
    }
    // b. base APK：从 ZIP 条目取 CRC32 与大小。
    cleanApkDex?.let { path ->
        val f = File(path)
        return cachedSoFingerprint(
            soFingerprintCacheKey(path, f.length(), f.lastModified()),
            cacheRead, cacheWrite,
        ) { fingerprintInApk(path) }
    }
    // This is reached when maps held neither a matching .so nor a base APK path.
    return ""
}

/** 以 64 KB buffer 流式计算文件的 CRC32，与文件大小一起转为指纹。 */
private fun crcOfFile(f: File): String {
    val crc = CRC32()
    FileInputStream(f).use { fis ->
        val buf = ByteArray(65536)
        // read returns -1 at end of file; only the first n bytes feed the CRC because the last
        // read may fill the buffer partly.
        while (true) { val n = fis.read(buf); if (n < 0) break; crc.update(buf, 0, n) }
    }
    return soFingerprintOf(f.length(), crc.value)
}

/** 读 APK 内 `lib/<ABI>/libzhuque.so` 条目记录的 CRC32 + 大小作为指纹，无需解压；找不到时返回 ""。 */
private fun fingerprintInApk(apk: String): String {
    // The ABI list follows the process bitness, so a 64-bit process never picks a 32-bit library;
    // the first ABI with an entry wins.
    val abis = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS
    ZipFile(apk).use { zf ->
        for (abi in abis) {
            val e = zf.getEntry("lib/$abi/libzhuque.so") ?: continue
            return soFingerprintOf(e.size, e.crc)
        }
    }
    return ""
}

/**
 * 在后台低优先级 daemon 线程里预先算好指纹：延迟 15 s 后调用 [coreSoFingerprint]。
 * 失败一律忽略。
 */
fun prewarmCoreSoFingerprint() {
    runCatching {
        // The sleep sits inside runCatching, so an interrupt simply ends the thread without
        // computing.
        Thread({ runCatching { Thread.sleep(15_000); coreSoFingerprint() } }, "garlenex-so-fp")
            .apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }
}

// 扫 `/proc/self/maps`：遇到第一个已映射的 so 路径即返回（连同此前记下的 base APK 路径）；
// 否则记下第一个 base APK 路径，扫完返回 (null, baseApk)。
private fun scanMaps(): Pair<String?, String?> {
    var cleanApkDex: String? = null
    File("/proc/self/maps").bufferedReader().use { r ->
        while (true) {
            val line = r.readLine() ?: break
            val realSo = mappedFilePath(line)
            if (realSo != null) return realSo to cleanApkDex
            // Only the first base APK line is kept; later ones are ignored.
            if (cleanApkDex == null) cleanApkDex = mappedBaseApkPath(line)
        }
    }
    return null to cleanApkDex
}

private fun writeAtomically(cache: File, version: String) {
    // 先写临时文件再 rename 覆盖；rename 失败时删除临时文件。
    val tmp = File(cache.parentFile, "${cache.name}.tmp")
    // A failed write throws here, before the rename; callers swallow it through runCatching.
    tmp.writeText(version)
    if (!tmp.renameTo(cache)) {
        tmp.delete()
    }
}
