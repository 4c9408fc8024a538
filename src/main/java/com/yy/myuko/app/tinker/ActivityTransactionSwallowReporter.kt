/*
 * Records an Activity transaction fault that was swallowed instead of crashing the app. invoke
 * builds the message with swallowMessage and turns it into a CrashReport through
 * buildSwallowReport. It saves that report as pending, then uploads it through saveSwallowReport
 * on a daemon thread. Device fields come from DeviceProvider when Koin has one, and fall back to
 * Build values otherwise. Any failure is logged and never rethrown to the caller.
 */
package com.yy.myuko.app.tinker

import android.os.Build
import android.os.Process
import android.os.SystemClock

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.deviceinfo.DeviceProvider
import com.yy.myuko.shared.domain.crash.CrashReportRepository
import com.yy.myuko.shared.domain.crash.model.CrashReport

import kotlinx.coroutines.runBlocking

import org.koin.core.Koin

class ActivityTransactionSwallowReporter(private val koin: Koin) : (Throwable) -> Unit {
  private val logger = logger("W8SwallowReporter")
  /**
   * Set on the first call; later calls that see it set return at once without building or saving a
   * report.
   */
  @Volatile private var reported = false

  override fun invoke(error: Throwable) {
    if (reported) return
    reported = true
    try {
      val repo = koin.get<CrashReportRepository>()
      // getOrNull lets a missing DeviceProvider fall back to Build values, while a missing
      // CrashReportRepository throws from get and ends in the outer catch.
      val provider = koin.getOrNull<DeviceProvider>()
      val timestamp = System.currentTimeMillis()
      val message = error.message
      val deviceManufacturer = Build.MANUFACTURER.orEmpty()
      val deviceModel = Build.MODEL.orEmpty()
      val deviceApi = Build.VERSION.SDK_INT
      val reportMessage = swallowMessage(message, deviceManufacturer, deviceModel, deviceApi)
      val appVersion      = provider?.appVersion.orEmpty()
      val osVersion       = provider?.osVersion ?: Build.VERSION.RELEASE.orEmpty()
      val reportDeviceModel = provider?.deviceModel ?: deviceModel
      // A blank hotplug version is stored as null rather than an empty field.
      val hotplugVersion   = provider?.hotplugVersion?.takeIf { it.isNotBlank() }
      // The elapsed-time argument is uptime since process start; for example, an uptime of 12000
      // minus a start of 2000 gives 10000 ms.
      val pending = buildSwallowReport(
        reportMessage,
        timestamp,
        appVersion,
        osVersion,
        reportDeviceModel,
        hotplugVersion,
        SystemClock.uptimeMillis() - Process.getStartUptimeMillis(),
        Process.myPid(),
      )
      // Persisted first so a failed upload can be retried on the next launch.
      repo.savePending(pending)
      // The upload runs on a daemon thread, so the caller is not blocked and the thread does not
      // keep the process alive; the report is already saved either way.
      Thread({
        try {
          runBlocking { saveSwallowReport(repo, pending) }
        } catch (e: Throwable) {
          logger.w { "Activity 事务保护上报忽略异常（已落盘，下次启动补报）: $e" }
        }
      }, "w8-swallow-report").apply { isDaemon = true; start() }
    } catch (e: Throwable) {
      logger.w { "Activity 事务保护上报失败: $e" }
    }
  }
}

internal const val SWALLOWED_EXCEPTION_CLASS = "ActivityTransactionSwallowed"

/** 报告正文：被吞掉的异常消息与机型、系统版本。 */
internal fun swallowMessage(message: String?, manufacturer: String, model: String, api: Int): String =
  "activity transaction fault swallowed (observation only, process kept alive): ${message ?: "null"} device=$manufacturer $model api=$api"

/** 将一次吞掉的 Activity 事务异常构造成一条崩溃报告（与拦截页观测同形）。 */
internal fun buildSwallowReport(
  message: String,
  ts: Long,
  appVersion: String,
  osVersion: String,
  deviceModel: String,
  hotplugVersion: String?,
  sinceProcessStartMs: Long,
  pid: Int,
): CrashReport = CrashReport(
  newCrashId(ts),
  ts,
  "main",
  SWALLOWED_EXCEPTION_CLASS,
  message,
  "$SWALLOWED_EXCEPTION_CLASS: $message",
  appVersion,
  osVersion,
  deviceModel,
  hotplugVersion,
  sinceProcessStartMs,
  2,
  "observe",
  "observe",
).copy(pid = pid)

/** 上报已落盘的报告；失败由调用方记录，报告留待下次启动补报。 */
internal suspend fun saveSwallowReport(repo: CrashReportRepository, pending: CrashReport) {
  repo.upload(pending)
}
