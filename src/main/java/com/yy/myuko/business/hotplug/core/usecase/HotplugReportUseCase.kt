/*
 * Builds a patch report from the check request and event details, sends it through the client,
 * then optionally saves a matching progress record in the store. Both records share one timestamp
 * and the same shortened error message. The store write happens whether the report succeeds or
 * fails. Any throwable other than cancellation, including one from the store, is logged and not
 * passed on.
 */
package com.yy.myuko.business.hotplug.core.usecase

import com.yy.myuko.business.hotplug.core.HotplugClient
import com.yy.myuko.business.hotplug.error.ErrorCode
import com.yy.myuko.business.hotplug.model.PatchCheckRequest
import com.yy.myuko.business.hotplug.model.PatchReportEventType
import com.yy.myuko.business.hotplug.model.PatchReportRequest
import com.yy.myuko.business.hotplug.store.HotplugStore
import com.yy.myuko.core.platform.currentTimeMillis
import kotlin.coroutines.cancellation.CancellationException
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * 热更事件上报用例。
 *
 * 设计目标：
 * - 生成时间戳/traceId，进行网络上报，并按需保存本地进度；
 * - 上报失败只记录日志，不影响调用方；
 * - 该方法“永不抛出”（取消除外），避免上报逻辑影响热更主流程。
 */
class HotplugReportUseCase(
  private val client: HotplugClient,
  private val store: HotplugStore,
) {
  private val logger = com.yy.myuko.core.platform.logger("Hotplug.HotplugReport")
  /**
   * take counts characters, so messages are cut to 3 * 1024 = 3072 characters before they reach
   * the report or the store.
   */
  private val maxReportErrorMsgChars: Int = 3 * 1024

  /**
   * 生成上报用 traceId。
   *
   * 基于随机 UUID 的 16 字节，转为 32 位 hex。
   */
  @OptIn(ExperimentalUuidApi::class)
  private fun generateTraceId(): String {
    val uuid = Uuid.random()
    // Each half is read as unsigned so a negative long gets no minus sign, then padded to 16
    // digits: a half of 0xAB becomes 00000000000000ab, which keeps the joined id at exactly 32 hex
    // characters.
    return uuid.toLongs { mostSignificantBits, leastSignificantBits ->
      val high = mostSignificantBits.toULong().toString(16).padStart(16, '0')
      val low = leastSignificantBits.toULong().toString(16).padStart(16, '0')
      high + low
    }
  }

  suspend operator fun invoke(
    request: PatchCheckRequest,
    taskId: String?,
    updatePackageId: String?,
    eventType: PatchReportEventType,
    fallbackDepth: Int?,
    errorCode: ErrorCode? = null,
    errorMessage: String? = null,
    extendInfo: Map<String, String>? = null,
    filePath: String? = null,
    persistProgress: Boolean = true,
  ) {
    try {
      // This one timestamp is reused by the report and the saved progress, so the two records line
      // up.
      val nowMillis = currentTimeMillis()
      val limitedErrorMsg = errorMessage?.take(maxReportErrorMsgChars)

      // A null taskId is sent as an empty string, but the saved progress keeps it as null.
      val reportRequest = PatchReportRequest(
        taskId.orEmpty(),
        eventType,
        request.deviceId,
        request.baseVersion,
        request.patchVersion,
        errorCode,
        limitedErrorMsg,
        fallbackDepth,
        extendInfo,
        generateTraceId(),
        nowMillis,
      )

      logger.d { "开始网络上报：request=$reportRequest" }
      // The outcome is only logged through fold, and the steps below run in either case.
      val reportResult = client.report(reportRequest)
      reportResult.fold(
        ifLeft = { err -> logger.w { "网络上报失败：eventType=${reportRequest.eventType}, taskId=${reportRequest.taskId}, error=$err" } },
        ifRight = { logger.d { "网络上报成功：eventType=${reportRequest.eventType}, taskId=${reportRequest.taskId}" } },
      )

      // 本地进度落盘
      if (persistProgress) {
        val progress = HotplugStore.Progress(
          taskId = taskId,
          eventType = eventType,
          errorCode = errorCode?.code?.toString(),
          errorMsg = limitedErrorMsg,
          timestampMs = nowMillis,
          updatePackageId = updatePackageId,
          fallbackDepth = fallbackDepth,
          filePath = filePath,
        )
        store.recordPatchProgress(progress)
        logger.d { "保存当前进度：${reportRequest.eventType}, taskId=${reportRequest.taskId}" }
      }
    } catch (e: Throwable) {
      // Rethrowing cancellation lets the coroutine stop.
      if (e is CancellationException) throw e
      logger.w(e) { "热更进度上报失败已吞掉：eventType=$eventType, taskId=$taskId" }
    }
  }
}
