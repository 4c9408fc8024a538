package com.yy.myuko.shared.data.diag

import android.content.Context
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拼 mdx bundle（版本 / 设备 / 网络 / 环境 + ring log 尾部 + 可选 exit-info）+
 * 设备侧提码（8 位、无 0 首位、内存级 60s 同码幂等）+（hub 已装配时）上报。
 *
 * 每段 section 摘要与 exit-info 行经 [DiagRedact.line] 脱敏。
 */
object DiagExport {

    data class Bundle(val code: String, val fileName: String, val text: String)

    /** 设备侧 export 编排结果：mdx 落盘信息 + 码 + 上报回执标识。 */
    data class ExportResult(
        val code: String,
        val fileName: String,
        val file: DiagExportFile?,
        val showCode: Boolean,
    )

    /**
     * 组装 bundle。头带码 + at_ms；四段摘要逐项经 [DiagRedact.line] 脱敏，采集失败的段只记异常类名。
     * exit-info 非 null 时纳入，末尾附 ring log。
     */
    fun build(code: String, atMs: Long, facts: DiagFacts, ringLog: String?, exitInfo: List<String>?): Bundle {
        val sb = StringBuilder()
        sb.append("myuko diag export code=").append(code).append(" at_ms=").append(atMs).append('\n')
        for ((label, collect) in listOf<Pair<String, () -> Map<String, String>>>(
            "version" to { facts.versionInfo() },
            "device" to { facts.deviceInfo() },
            "network" to { facts.networkInfo() },
            "env" to { facts.envInfo() },
        )) {
            // A throwing collector does not abort the bundle. Its section becomes error=<class
            // name>.
            val kv = runCatching(collect).getOrElse { mapOf("error" to (it::class.simpleName ?: "unknown")) }
            sb.append('[').append(label).append("] ")
                .append(kv.entries.joinToString(" ") { "${it.key}=${DiagRedact.line(it.value)}" })
                .append('\n')
        }
        exitInfo?.let {
            sb.append("[exit_info] n=").append(it.size).append('\n')
            it.forEach { l -> sb.append(DiagRedact.line(l)).append('\n') }
        }
        sb.append("----- ring log -----\n").append(ringLog ?: "(ring log unavailable)\n")
        return Bundle(code, "myuko-diag-$code.mdx", sb.toString())
    }

    /** 8 位码：首位 1-9（无前导 0）+ 其余 7 位随机。 */
    fun newCode(random: Random = Random.Default): String {
        // The first digit is 1-9, so the code always has exactly 8 digits (10000000..99999999).
        val first = 1 + random.nextInt(9)
        val rest = (1..7).joinToString("") { random.nextInt(10).toString() }
        return "$first$rest"
    }

    /**
     * The window is half-open, [0, 60000) ms. A negative gap from a clock moving backwards also
     * yields null.
     */
    private const val RECENT_MS = 60_000L

    /**
     * **60s 同码幂等**的纯判定：[last] 在 [nowMs] 前 60s 内 → 返其原码
     * （二次 export 不轮新码/不再上报）；否则 null（该出新码新上报）。
     */
    internal fun recentCode(last: Pair<Long, String>?, nowMs: Long): String? =
        last?.takeIf { (nowMs - it.first) in 0L until RECENT_MS }?.second

    /**
     * Held in memory only, so a process restart always yields a new code.
     */
    private var lastUpload: Pair<Long, String>? = null

    /**
     * 经 hub 的 reporter 上报；未装配 reporter 返 false。返是否 SENT（成功才记进 60s 幂等窗）。
     */
    private suspend fun submitUpload(code: String, atMs: Long): Boolean {
        val reporter = DiagHub.reporter ?: return false
        val outcome = withContext(Dispatchers.IO) { reporter.submit(code) }
        val sent = outcome == DiagOutcome.SENT
        // Only SENT opens the 60s window. After a failed or unsent report, the next export gets a
        // new code and reports again.
        if (sent) lastUpload = atMs to code
        return sent
    }

    /**
     * 设备侧导出编排：60s 内再 export → 原码且不再上报；否则提新码并上报。
     * bundle 在 IO 上拼装，随后落盘；落盘失败 → [ExportResult.file] null（码仍在返回值里）。
     */
    suspend fun run(context: Context, nowMs: Long): ExportResult {
        // The window counts from the last successful upload only. Reusing a code never refreshes
        // it, so repeated exports stop matching 60s after that upload.
        val recent = recentCode(lastUpload, nowMs)
        val code = recent ?: newCode()
        val facts = DiagHub.facts ?: BasicDiagFacts()
        val bundle = withContext(Dispatchers.IO) {
            build(
                code, nowMs,
                facts,
                ringLog = runCatching { DiagHub.dump() }.getOrNull(),
                exitInfo = ExitInfoReader.dump(context),
            )
        }
        // 上报：recent（本次 export 与上次同码）→ 不再上报；否则经 submitUpload（成功时写幂等窗）
        val showCode = recent != null || submitUpload(code, nowMs)
        // 落盘失败不影响返回的码
        val file = runCatching { sealDiagExport(context, bundle, DiagSealFailDebug.enabled()) }.getOrNull()
        // submitted is also true when a recent code is reused without reporting.
        return ExportResult(code, bundle.fileName, file, showCode)
    }
}
