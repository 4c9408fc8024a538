package com.yy.myuko.shared.data.crash.exitinfo

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.CrashBreadcrumbs
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.crash.local.CrashBreadcrumbFiles
import com.yy.myuko.shared.data.crash.local.CrashReportFileStore
import com.yy.myuko.shared.data.crash.model.toFileData
import com.yy.myuko.shared.domain.crash.model.CrashExitInfoCollector
import com.yy.myuko.shared.domain.crash.model.CrashReport
import java.util.UUID
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.random.Random

/**
 * 把系统记录的进程退出记录（[ExitRecord]）转成崩溃报告并落盘。
 *
 * 以 [ExitInfoCursor] 记住已处理到的退出时间戳，只处理更新的记录；同时为本次运行写入
 * [RunStamp]，供下次启动时把退出记录归因到上一运行。
 */
public class ExitInfoCollector(
  private val source: ExitInfoSource,
  private val cursor: ExitInfoCursor,
  private val store: CrashReportFileStore,
  private val base: () -> ExitReportBase,
  private val windowMs: Long = 5_000L,
  private val firstRunSinceMs: () -> Long? = { null },
  private val nowMs: () -> Long = System::currentTimeMillis,
  private val pid: () -> Int = { -1 },
  private val backgroundSampleHit: () -> Boolean = { Random.nextInt(BACKGROUND_SAMPLE_DENOMINATOR) == 0 },
  private val breadcrumbs: CrashBreadcrumbFiles? = null,
  /** 当前运行的 hook 链描述；延迟求值。 */
  private val hookChain: () -> String? = { null },
  /** 当前运行所处阶段名；延迟求值。 */
  private val phase: () -> String? = { null },
  /** 进程启动墙钟（ms）；用于计算 processUptimeMs。 */
  private val processStartWallMs: () -> Long? = { null },
  /** 当前运行已加载的 patch 版本。 */
  private val patchLoadedVersion: () -> String? = { null },
  /** 冷启动时取得的上次运行戳；与游标中的上次运行戳逐字段合并。 */
  private val earlyPreviousRun: () -> RunStamp? = { null },
  /** ANR trace 暂存；null 时不暂存 trace。 */
  private val anrTraces: AnrTraceSpool? = null,
) : CrashExitInfoCollector {

  // 本次运行身份戳（pid + hookChain/phase 等）。
  private var currentRun: RunStamp? = null
  private var earlyPreviousRunStamp: RunStamp? = null
  // 首次 [stampRun] 时捕获的上一运行戳。
  private var previousRun: RunStamp? = null
  private var stamped = false
  private val logger: Logger = logger("ExitInfoCollector")
  private val stampLock = Any()

  /** best-effort 读取 hookChain，异常时返回 null。 */
  private fun hookChainOrNull(): String? = runCatching { hookChain() }.getOrNull()

  private fun hookChainLine(record: ExitRecord): String {
    val stamp = previousRunOf(record)
    val chain = stamp?.hookChain ?: "?"
    // "pre_stamp" means no stamp matched the record's pid. "?" means a stamp matched but has no
    // chain or phase.
    val phase = stamp?.phase ?: if (stamp == null) "pre_stamp" else "?"
    return "hookChain=$chain phase=$phase"
  }

  private fun hotplugOf(record: ExitRecord): String? = previousRunOf(record)?.hotplugVersion

  // reason 3/9 且重要性低于 230（非前台可感知）视为后台回收，按采样落盘。
  private fun isBackgroundReclaim(record: ExitRecord): Boolean =
    (record.reason == 3 || record.reason == 9) && record.importance > 230

  private fun readTrace(record: ExitRecord): ByteArray? {
    // A failure to open or read the trace yields null. Reads stop at MAX_TRACE_BYTES (1 MiB).
    val stream = runCatching { record.openTrace.invoke() }.getOrNull() ?: return null
    return runCatching {
      stream.use { readLimited(it, MAX_TRACE_BYTES) }
    }.getOrNull()
  }

  override fun collect(): Int {
    stampRun()
    refreshRunStamp()
    val lastSeen = cursor.lastSeenExitTs()
    val exits = source.recentExits()
      .filter { it.timestamp > lastSeen }
      .sortedBy { it.timestamp }
    if (exits.isEmpty()) {
      // An uninitialised cursor is seeded with the first-run time (or now) even when there is
      // nothing to report. The value is clamped to at least 1 because 0 or below means
      // uninitialised.
      if (lastSeen <= 0L) {
        val since = runCatching { firstRunSinceMs() }.getOrNull() ?: nowMs()
        cursor.saveLastSeenExitTs(since.coerceAtLeast(1L))
      }
      return 0
    }

    // 游标未初始化时视为回补：只补录首次运行时间之后的记录。
    val backfill = lastSeen <= 0L
    val firstRunSince = if (backfill) runCatching { firstRunSinceMs() }.getOrNull() else null

    var saved = 0
    // base() is evaluated once per collect. Each record replaces hotplugVersion with the matched
    // previous run's value, which is null when no stamp matches its pid.
    val base = base()
    for (record in exits) {
      // firstRunSince is non-null only during backfill, so outside backfill no record is filtered
      // here.
      if (firstRunSince != null && record.timestamp < firstRunSince) continue
      try {
        val report = toReport(record, base.copy(hotplugVersion = hotplugOf(record)), backfill = backfill)
          ?: continue
        val anrTrace = if (report.eventType == "anr") {
          anrTraces?.spool(report, readTrace(record))
        } else null
        val line = if (anrTrace != null) {
          report.copy(
            stackTrace = withLineBeforeContext(report.stackTrace, anrTrace.line),
          )
        } else report
        if (store.save(line.toFileData())) {
          saved++
          logger.i {
            "进程退出记录已落盘 reason=${ExitReasons.nameOf(record.reason)} " +
              "process=${record.processName} crashId=${line.crashId}"
          }
        } else {
          // A failed save drops the spooled trace so the spool never keeps a trace for a report
          // that was not stored.
          if (anrTrace != null) anrTraces?.drop(line.crashId)
        }
      } catch (t: Throwable) {
        logger.w { "进程退出记录处理失败，跳过 reason=${record.reason}: $t" }
      }
    }
    // The cursor advances to the newest timestamp among all new records, including those skipped,
    // sampled out, failed or not saved, so none of them is reconsidered on a later call.
    cursor.saveLastSeenExitTs(exits.maxOf { it.timestamp })
    return saved
  }

  /** 退出时刻的上下文行（线程、前后台、存活时长、重要性、场景、生命周期轨迹），最长 400 字符。 */
  internal fun exitContextLine(report: CrashReport, scene: String?, lifeTrail: String?): String {
    val thread = report.threadName.ifEmpty { "?" }
    val fg = report.foreground?.let { if (it) 1 else 0 } ?: "?"
    val age = report.processUptimeMs ?: "?"
    val importance = report.exitImportance ?: "?"
    val sceneText = scene ?: "-"
    val lifeText = lifeTrail ?: "-"
    // The whole line is cut to 400 characters, so long breadcrumb trails lose their end.
    return "ctx thread=$thread fg=$fg alive_ms=$age imp=$importance scene=$sceneText life=$lifeText"
      .take(400)
  }

  /** 每次运行只写一次本次运行戳，并安装 breadcrumb 文件。 */
  override fun stampRun() {
    synchronized(stampLock) {
      // The flag is set before any work, so a failure below is not retried by later calls. Callers
      // serialised on the lock after the first one return here.
      if (stamped) return
      stamped = true
      // This must be read before saveRunStamp overwrites the cursor with this run's stamp, or the
      // previous run would be lost.
      previousRun = cursor.lastRunStamp()
      earlyPreviousRunStamp = runCatching { earlyPreviousRun() }.getOrNull()
      val runPid = pid()
      val hotplug = base().hotplugVersion
      val chain = hookChainOrNull()
      val phaseVal = phaseOrNull()
      val startWall = runCatching { processStartWallMs() }.getOrNull()
      val patchLoaded = runCatching { patchLoadedVersion() }.getOrNull()
      RunStamp(runPid, hotplug, chain, phaseVal, startWall, patchLoaded).also {
        currentRun = it
        cursor.saveRunStamp(it)
      }
    }
    // The early return above exits stampRun itself, so install runs only on the first call. Its
    // failures are ignored.
    runCatching { breadcrumbs?.install() }
  }

  /** best-effort 读取 phase，异常时返回 null。 */
  private fun phaseOrNull(): String? = runCatching { phase() }.getOrNull()

  /**
   * 与退出记录 pid 匹配的上一运行戳。两个来源都匹配时以游标中的戳为主，
   * 其缺失的 hotplugVersion / startWallMs / patchLoadedVersion 由冷启动戳补齐。
   */
  private fun previousRunOf(record: ExitRecord): RunStamp? {
    // Both stamps are snapshotted under the lock, and pid matching runs outside it.
    val (cached, earlyCached) = synchronized(stampLock) {
      previousRun to earlyPreviousRunStamp
    }
    val cachedMatch = cached?.takeIf { it.pid == record.pid }
    val earlyMatch = earlyCached?.takeIf { it.pid == record.pid }
    // If only one source matches its pid, that stamp is used as is. If neither matches, the result
    // is null.
    if (cachedMatch == null || earlyMatch == null) return cachedMatch ?: earlyMatch
    return cachedMatch.copy(
      hotplugVersion = cachedMatch.hotplugVersion ?: earlyMatch.hotplugVersion,
      startWallMs = cachedMatch.startWallMs ?: earlyMatch.startWallMs,
      patchLoadedVersion = cachedMatch.patchLoadedVersion ?: earlyMatch.patchLoadedVersion,
    )
  }

  /** 把最新的 hookChain/phase 刷新进当前运行戳；无变化时不写。 */
  private fun refreshRunStamp() {
    synchronized(stampLock) {
      val cur = currentRun ?: return
      // A null from hookChain or phase keeps the previous value, so a refresh never clears a
      // field.
      val fresh = cur.copy(
        hookChain = hookChainOrNull() ?: cur.hookChain,
        phase = phaseOrNull() ?: cur.phase,
      )
      // Data-class equality avoids rewriting the cursor when nothing changed.
      if (fresh == cur) return
      currentRun = fresh
      cursor.saveRunStamp(fresh)
    }
  }

  private fun withAnrTrace(report: CrashReport, record: ExitRecord, bytes: ByteArray?): CrashReport {
    val nonEmpty = bytes?.takeIf { it.isNotEmpty() }
    val text = nonEmpty?.let { AnrTraceSanitizer.sanitize(it.decodeToString()) }
    // Empty bytes or an unsanitisable trace still mark the report as ANR on main, but without
    // trace detail.
    if (nonEmpty == null || text == null) {
      return report.copy(threadName = "main", exceptionClass = "ANR")
    }
    val signature = AnrTraceExtractor.mainWithBlockers(text, record.pid, record.processName)
    val hint = "fmt=${AnrTraceExtractor.formatOf(text)}"
    return report.copy(
      threadName = "main",
      exceptionClass = "ANR",
      stackTrace = signature?.let { "$it\nanr trace $hint" }
        ?: (report.stackTrace +
            "\nanr trace bytes=${nonEmpty.size} $hint no main thread " +
            "threads=${AnrTraceExtractor.threadNames(text, 3).joinToString(",")}"),
    )
  }

  // 末行是 ctx 上下文行时，把新行插在它之前，保持上下文行在最后。
  private fun withLineBeforeContext(stackTrace: String, line: String): String {
    val tail = stackTrace.substringAfterLast('\n')
    return if (
      (tail.startsWith("ctx ")) && tail != stackTrace
    ) {
      "${stackTrace.substringBeforeLast('\n')}\n$line\n$tail"
    } else {
      "$stackTrace\n$line"
    }
  }

  private fun withNativeSummary(report: CrashReport, summary: TombstoneSummary, inProcess: Boolean): CrashReport {
    val name = summary.signal?.let { signalName(it) }
    val stackTrace = buildString {
      append("signal ")
      append(summary.signal ?: "?")
      if (name != null) {
        append(" (")
        append(name)
        append(')')
      }
      append(", code ")
      append(summary.code ?: "?")
      summary.faultAddr?.let {
        append(", fault addr ")
        append(hexAddress(it))
      }
      summary.abortMessage?.let {
        append("\nAbort message: ")
        append(it)
      }
      summary.frames.forEachIndexed { index, frame ->
        append("\n#")
        // The frame index is zero-padded to two digits: 3 becomes "#03", 12 stays "#12".
        append(index.toString().padStart(2, '0'))
        append(" pc ")
        append(frame.relPc)
        append("  ")
        append(frame.so)
        frame.function?.let {
          append(" (")
          append(it)
          append(')')
        }
        frame.buildId?.let {
          append(" (BuildId: ")
          append(it)
          append(')')
        }
      }
      if (inProcess) {
        append('\n')
        append("source=in_process_sigaction")
      }
      // signal 35 为 debuggerd 转储信号，不是致命崩溃。
      if (summary.signal == 35) {
        append("\ndebuggerd_dump signal=35 not_fatal exit_status=")
        append(report.exitStatus ?: "?")
      }
    }
    return report.copy(
      threadName = summary.threadName ?: report.threadName,
      exceptionClass = name?.let { "NativeCrash.$it" } ?: "NativeCrash",
      message = summary.abortMessage ?: report.message,
      stackTrace = stackTrace,
      nativeSignal = summary.signal,
      nativeCode = summary.code,
      nativeFaultAddr = summary.faultAddr?.let { hexAddress(it) },
      nativeAbortMsg = summary.abortMessage,
      nativeFrames = summary.frames.takeIf { it.isNotEmpty() },
    )
  }

  @OptIn(ExperimentalEncodingApi::class)
  private fun withTombstone(report: CrashReport, bytes: ByteArray?): CrashReport {
    if (bytes == null || bytes.isEmpty()) {
      return report.copy(exceptionClass = "NativeCrash")
    }
    val summary = TombstoneDecoder.decode(bytes)
      ?: run {
        // 无法解析时保留原始前缀（Base64）供离线分析。
        val prefix = TombstoneDecoder.safePrefixLength(bytes, 4096) ?: minOf(bytes.size, 64)
        return report.copy(
          exceptionClass = "NativeCrash",
          stackTrace = "${report.stackTrace}\nraw tombstone bytes=${bytes.size} prefix=$prefix",
          rawTraceB64 = if (prefix > 0) Base64.encode(bytes, 0, prefix) else null,
        )
      }
    return withNativeSummary(report, summary, inProcess = false)
  }

  private fun nativeReport(report: CrashReport, record: ExitRecord): CrashReport {
    val trace = readTrace(record)
    // Without an in-process record, only the tombstone path is used, even for empty or missing
    // bytes.
    val inProcess = record.inProcessNative ?: return withTombstone(report, trace)
    val decoded = trace?.takeIf { it.isNotEmpty() }?.let {
      runCatching { TombstoneDecoder.decode(it) }.getOrNull()
    }
    // 解析出的 tombstone 优先；为 signal 35（非致命转储）时退回进程内记录。
    if (decoded != null && decoded.signal != 35) {
      return withNativeSummary(report, decoded, inProcess = false)
    }
    return withNativeSummary(report, inProcess, inProcess = true)
  }

  /** 把退出记录转成报告；不需要落盘的记录返回 null。 */
  internal fun toReport(record: ExitRecord, base: ExitReportBase, backfill: Boolean): CrashReport? {
    val eventType = when (record.reason) {
      // Reason 2 with status 9 or 15 is dropped entirely.
      2 -> if (record.status == 9 || record.status == 15) return null else "exit_info"
      3, 9 -> {
        // Background reclaims are kept only when the sample hits, 1 in
        // BACKGROUND_SAMPLE_DENOMINATOR (100) by default.
        if (isBackgroundReclaim(record) && !backgroundSampleHit()) return null
        "exit_info"
      }
      // Java 崩溃附近已有落盘记录时不重复补录。
      4 -> {
        // windowMs defaults to 5000 ms on either side of the exit timestamp.
        if (store.hasJavaCrashNear(record.pid, record.processName, record.timestamp, windowMs)) return null
        "exit_info"
      }
      5 -> "native_crash"
      6 -> "anr"
      7 -> "exit_info"
      else -> return null
    }
    val reasonName = ExitReasons.nameOf(record.reason)
    val run = previousRunOf(record)
    // The literal "sampled=100" matches BACKGROUND_SAMPLE_DENOMINATOR and must change with it.
    val description = "ExitInfo reason=$reasonName status=${record.status} " +
        "importance=${record.importance} description=${record.description ?: ""}" +
        (if (isBackgroundReclaim(record)) " sampled=100" else "") +
        (if (record.reason == 4) "\n${hookChainLine(record)}" else "")

    var report = CrashReport(
      crashId = "${record.timestamp}_${UUID.randomUUID().toString().replace("-", "").take(12)}",
      occurredAt = record.timestamp,
      threadName = LOCAL_THREAD,
      exceptionClass = "ExitInfo.$reasonName",
      message = record.description,
      stackTrace = description,
      appVersion = base.appVersion,
      osVersion = base.osVersion,
      deviceModel = base.deviceModel,
      hotplugVersion = base.hotplugVersion,
      uptimeMs = PARENT_PID_UNKNOWN,
      schemaVersion = CATEGORY,
      eventType = eventType,
      source = "exit_info",
      processName = record.processName,
      pid = record.pid,
      startPhase = run?.phase,
      processUptimeMs = run?.startWallMs?.let { (record.timestamp - it).coerceAtLeast(0L) },
      abi = base.abi,
      is64Bit = base.is64Bit,
      pageSize = base.pageSize,
      baseVersionName = base.baseVersionName,
      baseVersionCode = base.baseVersionCode,
      patchLoadedVersion = run?.patchLoadedVersion,
      // 重要性 ≤ 200 视为前台；未知（≤ 0）时为 null。
      foreground = if (record.importance > 0) record.importance <= 200 else null,
      exitReason = record.reason,
      exitStatus = record.status,
      exitDescription = record.description,
      exitTimestamp = record.timestamp,
      exitImportance = record.importance,
      exitPss = record.pss,
      exitRss = record.rss,
    ).let {
      when (eventType) {
        "native_crash" -> nativeReport(it, record)
        "anr" -> withAnrTrace(it, record, readTrace(record))
        else -> it
      }
    }
    // Backfilled reports are marked backfill=1 and carry no hotplug or patch version.
    if (backfill) {
      report = report.copy(
        stackTrace = "${report.stackTrace}\nbackfill=1",
        hotplugVersion = null,
        patchLoadedVersion = null,
      )
    }
    // An empty breadcrumb trail counts as absent. The ctx line is appended only when a trail
    // exists, and it stays the last line.
    val cfgBc = breadcrumbs?.read(record.pid)?.takeIf { it.isNotEmpty() }
    return cfgBc?.let { trail ->
      val scene = CrashBreadcrumbs.sceneOf(trail, record.timestamp) ?: report.scene
      val lifeTrail = CrashBreadcrumbs.lifeTrail(trail, record.timestamp)
      val contextLine = exitContextLine(report, scene, lifeTrail)
      report.copy(
        stackTrace = "${report.stackTrace}\n$contextLine",
        breadcrumbs = CrashBreadcrumbs.beforeCrash(trail, record.timestamp) ?: report.breadcrumbs,
        scene = scene,
      )
    } ?: report
  }

  companion object {
    private const val CATEGORY = 2
    private const val PARENT_PID_UNKNOWN = -1L
    private const val LOCAL_THREAD = "exit_info"
    private const val MAX_TRACE_BYTES = 1024 * 1024
    private const val BACKGROUND_SAMPLE_DENOMINATOR = 100
  }
}
