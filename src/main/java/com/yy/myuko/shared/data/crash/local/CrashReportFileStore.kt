/*
 * Keeps a file-per-record crash report queue in one directory and decides which records stay when
 * it is full. save first asks makeRoomFor, which hands the pending entries to planAdmission and
 * deletes the names it picks, then writes a tmp file and moves it into place. list removes stale
 * tmp files and unparseable records, then runs planTrim over what is left before returning records
 * in occurrence order. delete writes java_crash records to a small ledger file, so
 * hasJavaCrashNear can match both queued records and deleted ones. The two planners are pure
 * functions over file names, and name order stands for age.
 */
package com.yy.myuko.shared.data.crash.local

import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.list
import com.yy.myuko.core.io.moveTo
import com.yy.myuko.core.io.name
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.crash.model.CrashReportFileData
import com.yy.myuko.shared.domain.crash.model.CrashEventType
import kotlin.math.abs
import kotlin.time.Clock
import kotlinx.serialization.json.Json

/**
 * 崩溃上报队列，每条记录一个文件。写入先写 tmp 再移动为 .json，
 * 半写的 tmp 文件不会被识别为待上报记录。
 */
class CrashReportFileStore(
    private val directory: SystemPath,
    private val maxPending: Int = 10,
    private val typeQuotas: Map<String, Int> = DEFAULT_TYPE_QUOTAS,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // ignoreUnknownKeys lets records that carry extra fields still decode instead of being dropped
    // as corrupt.
    private val json = Json { ignoreUnknownKeys = true }
    private val logger = logger("CrashReportFileStore")

    init {
        // planAdmission reserves a slot with maxItems - 1, so a zero or negative limit is rejected
        // at construction with IllegalArgumentException.
        require(maxPending > 0) { "maxPending 必须大于 0" }
    }

    private fun fileNameOf(crashId: String) = "$crashId.json"

    /**
     * 准入 + 腾位。真实崩溃且队列未满时直接放行；否则按 [planAdmission] 的结果
     * 删除被淘汰的文件，并返回是否接受新记录。读不出的文件按无类型条目参与规划。
     */
    private fun makeRoomFor(type: String?, fileName: String): Boolean {
        // The file being saved is left out, so re-saving the same crashId does not count its own
        // old copy against the limit.
        val pending =
            pendingFiles().filterNot { it.name == fileName }
        val isCrash = CrashEventType.isCrash(type)
        // Fast path: a crash with room left needs no eviction and no file reads.
        if (isCrash && pending.size < maxPending) return true
        val plan =
            planAdmission(
                pending.map { file ->
                    val raw = runCatching { file.readText() }.getOrNull()
                    // The type and source come from regex matches on the raw text rather than a
                    // full decode, so a damaged record still gets a type when its field is
                    // readable. An unreadable file gets null for both.
                    QueueEntry(
                        file.name,
                        raw
                            ?.let { EVENT_TYPE_PATTERN.find(it)?.groupValues?.get(1) },
                        raw
                            ?.let { SOURCE_PATTERN.find(it)?.groupValues?.get(1) },
                    )
                },
                type,
                maxPending,
                typeQuotas,
            )
        val byName = pending.associateBy(SystemPath::name)
        // The evict list is deleted even when accept is false, because step one or step two may
        // already have chosen victims before step three rejects the record.
        plan.evict.forEach { name ->
            byName[name]?.delete()
        }
        return plan.accept
    }

    // Files are sorted by name because both planners read ascending name order as oldest to
    // newest.
    private fun pendingFiles(): List<SystemPath> =
        directory.list().filter { it.name.endsWith(".json") }
            .sortedBy { it.name }
            .map(::SystemPath)

    /**
     * Java 崩溃退役账本。java_crash 记录被 [delete] 移除时记一笔
     * occurredAt|processName|pid，只保留最近 32 行。
     */
    private fun appendLedger(
        pid: Int?,
        processName: String?,
        occurredAt: Long,
    ) {
        val ledger = directory.resolve("java-crash-ledger.txt")
        // The whole file is rewritten each time. takeLast(32) keeps the newest 32 lines, so a 33rd
        // append drops the oldest line.
        ledger.writeText(
            (
                readLedgerLines() + "$occurredAt|${processName
                    .orEmpty()}|${pid ?: ""}"
            ).takeLast(32).joinToString("\n"),
        )
    }

    // 时间字段无法解析的行整行跳过。
    private fun readLedger(): List<LocalCrash> =
        readLedgerLines().mapNotNull { line ->
            val parts = line.split('|')
            // Fields split into occurredAt|processName|pid. An empty process name or pid becomes
            // null, and a missing trailing field gives null through getOrNull.
            val occurredAt = parts[0].toLongOrNull() ?: return@mapNotNull null
            LocalCrash(
                pid = parts.getOrNull(2)?.toIntOrNull(),
                processName = parts.getOrNull(1)?.ifEmpty { null },
                occurredAt = occurredAt,
            )
        }

    // Any read failure is treated as an empty ledger, so a damaged ledger never blocks queries.
    private fun readLedgerLines(): List<String> =
        runCatching {
            val ledger = directory.resolve("java-crash-ledger.txt")
            if (ledger.exists()) {
                ledger.readText().lines().filter(String::isNotBlank)
            } else {
                emptyList()
            }
        }.getOrDefault(emptyList())

    /**
     * 是否存在 pid（双方都有时）或进程名与给定崩溃吻合、
     * 发生时间落在 ±[window] 内的本地 java_crash。队列文件 ∪ 退役账本。
     */
    fun hasJavaCrashNear(
        pid: Int?,
        processName: String?,
        occurredAt: Long,
        window: Long,
    ): Boolean {
        if (!directory.exists()) return false
        val local =
            pendingFiles()
                .mapNotNull { file ->
                    runCatching {
                        json.decodeFromString<CrashReportFileData>(file.readText())
                    }.getOrNull()
                }.filter { it.eventType == null || it.eventType == "java_crash" }
                .map {
                    LocalCrash(
                        pid = it.pid,
                        processName = it.processName,
                        occurredAt = it.occurredAt,
                    )
                } + readLedger()
        // Pids decide the match only when both sides have one. Otherwise a null name on either
        // side counts as the same process. Example: window 5000, occurredAt 10_000, local record
        // at 14_000 gives a difference of 4000, which matches.
        return local.any {
            val sameProcess =
                if (it.pid != null && pid != null) {
                    it.pid == pid
                } else {
                    (it.processName == null || processName == null || it.processName == processName)
                }
            sameProcess && abs(it.occurredAt - occurredAt) <= window
        }
    }

    fun list(): List<CrashReportFileData> {
        if (!directory.exists()) return emptyList()
        // 清理修改时间超过 60 秒的 tmp 文件。
        val now = nowMs()
        // A tmp file whose modification time is unknown is kept. A file exactly 60_000 ms old is
        // deleted.
        directory.list().filter { it.name.endsWith(".tmp") }
            .map(::SystemPath)
            .filter { file -> crashFileModifiedAtMs(file)?.let { now - it >= 60_000 } == true }
            .forEach { it.delete() }
        val parsed = mutableListOf<Pair<SystemPath, CrashReportFileData>>()
        pendingFiles().forEach { file ->
            runCatching {
                file to json.decodeFromString<CrashReportFileData>(file.readText())
            }.onFailure {
                // A record that cannot be decoded is deleted here, so it is logged once and not
                // seen again.
                logger.w(it) { "崩溃记录损坏，已丢弃 ${file.name}" }
                file.delete()
            }.getOrNull()
                ?.let(parsed::add)
        }
        // 队列可能超限：删除 planTrim 选出的记录。
        val entries =
            parsed.map { (file, data) ->
                QueueEntry(file.name, data.eventType, data.source)
            }
        // planTrim uses the full maxPending, because no incoming record needs a slot here.
        val evicted = planTrim(entries, maxPending, typeQuotas).toSet()
        val records = mutableListOf<Pair<SystemPath, CrashReportFileData>>()
        parsed.forEach { (file, data) ->
            if (file.name in evicted) {
                file.delete()
            } else {
                records += file to data
            }
        }
        // The caller gets occurredAt order, which may differ from the file-name order used for
        // eviction.
        return records.map(Pair<SystemPath, CrashReportFileData>::second).sortedBy(CrashReportFileData::occurredAt)
    }

    fun save(data: CrashReportFileData): Boolean {
        directory.createDirectories()
        val fileName = fileNameOf(data.crashId)
        if (!makeRoomFor(data.eventType, fileName)) {
            logger.w { "崩溃队列已被崩溃记录占满，放弃 ${data.eventType} 事件 ${data.crashId}" }
            return false
        }
        val tmpPath = directory.resolve(fileName + ".tmp")
        // A half-written record exists only as .tmp, which pendingFiles ignores and list removes
        // after 60 seconds.
        tmpPath.writeText(json.encodeToString(data))
        tmpPath.moveTo(directory.resolve(fileName))
        return true
    }

    fun delete(crashId: String) {
        val path = directory.resolve(fileNameOf(crashId))
        if (!path.exists()) return
        // 被删除的 java_crash 记录记入退役账本，供 [hasJavaCrashNear] 查询。
        runCatching {
            val deleted = json.decodeFromString<CrashReportFileData>(path.readText())
            if (deleted.eventType == null || deleted.eventType == "java_crash") {
                appendLedger(deleted.pid, deleted.processName, deleted.occurredAt)
            }
        }
        path.delete()
    }

    data class LocalCrash(
        val pid: Int?,
        val processName: String?,
        val occurredAt: Long,
    )

    // Types missing from this map fall back to a quota of 1 in both planners.
    companion object {
        /** 按事件类型的默认配额。 */
        private val DEFAULT_TYPE_QUOTAS = mapOf(
            "anr" to 2,
            "exit_info" to 2,
            "swallowed" to 2,
            "observe" to 2,
            "patch_load" to 1,
        )
        /**
         * Only word-character values match, and find takes the first occurrence in the text.
         */
        private val EVENT_TYPE_PATTERN =
            Regex("\"eventType\"\\s*:\\s*\"([A-Za-z0-9_]+)\"")
        private val SOURCE_PATTERN =
            Regex("\"source\"\\s*:\\s*\"([A-Za-z0-9_]+)\"")
    }
}

/**
 * 准入决策——队列已满时决定挤掉哪些项、本条能否入队。纯函数。
 *
 * `early_hook` 项不参与挤占。其余项按文件名升序（即落盘先后，老→新）：
 * 第一步：本条非 crash → 同类只保留最新 `quota[type]-1` 条（缺省 quota 为 1），更老的挤掉；
 * 第二步：仍超 `maxItems-1` → 挤最老的非 crash 项；
 * 第三步：仍超 → 本条非 crash 则不接收；本条为 crash 则挤最老的 crash（新崩溃优先于旧崩溃）。
 */
internal fun planAdmission(
    entries: List<QueueEntry>,
    incomingEventType: String?,
    maxItems: Int,
    typeQuotas: Map<String, Int>,
): AdmissionPlan {
    val victims = mutableListOf<String>()
    val ordered = entries.filterNot { it.isProtected }.sortedBy { it.name }
    // 第一步：本条非 crash → 同类只留最新 quota-1 条给本条腾位
    if (!CrashEventType.isCrash(incomingEventType)) {
        // Example: incoming anr with quota 2 and queued anr files a1, a2, a3 gives 3 - (2 - 1) =
        // 2, so a1 and a2 are evicted and a3 stays alongside the new one.
        val incomingQuota = typeQuotas[incomingEventType] ?: 1
        ordered.filter { it.eventType == incomingEventType }
            .take((ordered.count { it.eventType == incomingEventType } - (incomingQuota - 1)).coerceAtLeast(0))
            .forEach { victims.add(it.name) }
    }
    var remaining = ordered.filterNot { it.name in victims }
    // 第二步：仍超额 → 挤最老的非 crash 项
    var overflow = remaining.size - (maxItems - 1)
    if (overflow > 0) {
        val generalVictims =
            remaining.filterNot { CrashEventType.isCrash(it.eventType) }.take(overflow).map { it.name }
        victims.addAll(generalVictims)
        overflow -= generalVictims.size
        remaining = remaining.filterNot { it.name in generalVictims }
    }
    // 第三步：仍超额 → 本条非 crash 则不接收；本条为 crash 则挤最老的 crash
    if (overflow > 0) {
        // Reaching this point means every non-crash entry was already taken, so only crash entries
        // remain.
        if (!CrashEventType.isCrash(incomingEventType)) return AdmissionPlan(victims, false)
        // The oldest crashes go first, so a new crash always gets in.
        remaining.take(overflow).forEach { victims.add(it.name) }
    }
    return AdmissionPlan(victims, true)
}

/**
 * 遗留队列封顶——在已有队列上做减法，返回要挤掉的文件名。纯函数。
 *
 * `early_hook` 项不参与挤占。其余项按文件名升序（老→新）：非 crash 项按类只保留最新
 * `quota[type]` 条（缺省 quota 为 1），更老的挤掉；仍超 [maxItems] → 先挤最老的非 crash 项，
 * 仍超再挤最老的剩余项（即 crash）。全是 `early_hook` 时接受现状。
 */
internal fun planTrim(
    entries: List<QueueEntry>,
    maxItems: Int,
    typeQuotas: Map<String, Int>,
): List<String> {
    val victims = mutableListOf<String>()
    val ordered = entries.filterNot { it.isProtected }.sortedBy { it.name }
    // Entries whose type is null form their own group here, under the default quota of 1.
    ordered.filterNot { CrashEventType.isCrash(it.eventType) }.groupBy { it.eventType }.forEach { (type, byType) ->
        val cap = typeQuotas[type] ?: 1
        byType.take((byType.size - cap).coerceAtLeast(0)).forEach { victims.add(it.name) }
    }
    var remaining = ordered.filterNot { it.name in victims }
    var overflow = remaining.size - maxItems
    if (overflow > 0) {
        // 类配额收敛后仍超上限 → 先挤非 crash 项，仍超才动 crash
        val generalVictims =
            remaining.filterNot { CrashEventType.isCrash(it.eventType) }.take(overflow).map { it.name }
        victims.addAll(generalVictims)
        overflow -= generalVictims.size
        remaining = remaining.filterNot { it.name in generalVictims }
    }
    // After the step above, the remaining entries are crashes only, so the oldest crashes are cut
    // down to maxItems.
    if (overflow > 0) remaining.take(overflow).forEach { victims.add(it.name) }
    return victims
}
