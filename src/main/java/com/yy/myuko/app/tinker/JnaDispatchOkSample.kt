/*
 * Decides whether a native dispatch result is reported: non-Ok results always pass, while Ok
 * results pass when a deterministic 0–99 bucket derived from the unit id and receive time falls
 * below a sampling percentage. That percentage comes from a snapshot file under filesDir, which
 * applyJnaOkSampleRemote rewrites or deletes from a remote config map, and missing or unparsable
 * text falls back to 1.
 */
package com.yy.myuko.app.tinker

import android.content.Context
import com.yy.myuko.component.ktor.addressing.AddressingNativeResult
import java.io.File

private const val DAY_MS: Long = 86_400_000L

/** 采样档的本地快照文件（相对 filesDir）。 */
const val JNA_OK_SAMPLE_FILE = "diag/jna_dispatch_ok_sample_pct"
/**
 * Looked up in the remote config map, and when it is absent the local snapshot is deleted.
 */
const val JNA_OK_SAMPLE_PCT_KEY = "diag.jna_dispatch_ok.sample_pct"

/** [AddressingNativeResult.Ok] 的默认采样百分比。 */
const val JNA_OK_SAMPLE_PCT_DEFAULT: Int = 1

/** 把采样百分比钳到 [1,100]。 */
fun clampJnaOkSamplePct(pct: Int): Int = pct.coerceIn(1, 100)

/**
 * 确定性采样：`unitId|receivedAtMillis` 的散桶 < pct 即采；pct>=100 恒放行。
 * 同入参必同出参。
 */
fun jnaOkSampled(unitId: String, receivedAtMillis: Long, pct: Int): Boolean {
    val p = clampJnaOkSamplePct(pct)
    // Skips hashing entirely when every call is sampled.
    if (p >= 100) return true
    // Buckets run 0..99, so pct 1 admits only bucket 0 and pct 50 admits buckets 0..49.
    return jnaSampleBucket(unitId, receivedAtMillis) < p
}

/** [0,100) 确定性散桶：FNV-1a-64 后做 64 位混合，再无符号取模。 */
fun jnaSampleBucket(unitId: String, receivedAtMillis: Long): Int {
    // Hashes the UTF-8 bytes of the joined string, and masking each byte with 0xFF keeps bytes
    // above 0x7F from sign-extending into the accumulator.
    val h: Long = ("$unitId|$receivedAtMillis").encodeToByteArray().fold(-0x340d631b7bdddcdbL) { acc, b ->
        (acc xor (b.toLong() and 0xFF)) * 0x100000001b3L
    }
    val mixed = (h xor (h ushr 33)) * -0xae502812aa7333L   // 0xff51afd7ed558ccd
    val mixed2 = (mixed xor (mixed ushr 33)) * -0x3b314601e57a13adL  // 0xc4ceb9fe1a85ec53
    val mixed3 = mixed2 xor (mixed2 ushr 33)
    // 无符号取模：避免负哈希得到负桶
    return java.lang.Long.remainderUnsigned(mixed3, 100L).toInt()
}

/** 毫秒时刻向下取整为天索引（负时刻也落到正确的天）。 */
fun jnaSampleDay(nowMillis: Long): Long = Math.floorDiv(nowMillis, DAY_MS)

/**
 * 采样单元身份：包名 + 本装机的首装时刻毫秒（PackageManager）。
 * 拿不到时给 ""。
 */
fun jnaSampleUnitId(context: Context?): String = runCatching {
    if (context == null) return@runCatching ""
    val firstInstall = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    "${context.packageName}:$firstInstall"
}.getOrDefault("")

/**
 * 把"本地快照文本"或"远端值"归一成采样百分比。
 * 缺失/非法 -> [JNA_OK_SAMPLE_PCT_DEFAULT]；合法值钳到 [1,100]。
 */
fun parseJnaOkSamplePct(text: String?): Int =
    text?.trim()?.toIntOrNull()?.let(::clampJnaOkSamplePct) ?: JNA_OK_SAMPLE_PCT_DEFAULT

/** 读本地快照；任何 IO/缺失/非法 回落默认。 */
fun readJnaOkSamplePct(filesDir: File?): Int = parseJnaOkSamplePct(
    runCatching {
        // Only a regular file is read, so a missing file or a directory gives null, which the
        // parser turns into the default.
        filesDir?.let { File(it, JNA_OK_SAMPLE_FILE).takeIf(File::isFile)?.readText() }
    }.getOrNull(),
)

/** 非 Ok 结果恒发；Ok 结果按采样档决定。 */
fun shouldSampleJnaDispatch(
    result: AddressingNativeResult,
    unitId: String,
    receivedAtMillis: Long,
    pct: Int,
): Boolean = result !is AddressingNativeResult.Ok || jnaOkSampled(unitId, receivedAtMillis, pct)

/**
 * 远端配置为 null 时返回 false；缺 [JNA_OK_SAMPLE_PCT_KEY] 则删除本地快照（回落默认档）；
 * 否则把钳到 [1,100] 的百分比写入本地快照（先写临时文件再改名）。
 * 与上一值相等时跳过并返回 false。
 */
fun applyJnaOkSampleRemote(
    filesDir: File,
    remoteConfigs: Map<String, String>?,
): Boolean {
    val remote = remoteConfigs ?: return false
    val file = File(filesDir, JNA_OK_SAMPLE_FILE)
    val raw = remote[JNA_OK_SAMPLE_PCT_KEY]
    if (raw == null) {
        // Returns true only when an existing snapshot was actually removed.
        return file.isFile && file.delete()
    }
    // Normalizes before storing, so " 250 " is written as "100" and "abc" as "1".
    val pct = parseJnaOkSamplePct(raw).toString()
    // 读失败按不相等处理
    if (runCatching { file.isFile && file.readText() == pct }.getOrDefault(false)) return false
    file.parentFile?.mkdirs()
    // Writing a sibling temp file and then renaming it replaces the snapshot in one step instead
    // of leaving a partly written file.
    val tmp = File(file.parentFile, "${file.name}.tmp")
    tmp.writeText(pct)
    if (!tmp.renameTo(file)) {
        // If the rename fails, the value is written directly so the call still reports a change.
        file.writeText(pct)
        tmp.delete()
    }
    return true
}
