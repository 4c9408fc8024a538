package com.yy.myuko.feature.videoplayer.diag

import com.yy.myuko.core.platform.logger
import org.openani.mediamp.MediampPlayer

/**
 * Surface 诊断日志。
 *
 * 输出固定前缀 `SURFDIAG5524`。
 *
 * 日志统一走 Kermit [diagLogger]、Info 级别、单词 tag，可用 `adb logcat -s SURFDIAG5524` 过滤。
 * 线程名与时钟由平台相关的 [surfaceDiagThread] / [surfaceDiagClockMs] 提供。
 */
object SurfaceDiag {

  private val diagLogger = logger("SURFDIAG5524")

  /** 当前屏幕模式，写入每行日志，由调用方设置。 */
  var screenMode: String = "unknown"

  /**
   * 记录一个诊断步骤。
   *
   * @param step 当前步骤名
   * @param surfaceHash Surface 的哈希 id（null=无 Surface）
   * @param player 关联的 MediampPlayer 实例（null=无）
   * @param extra 额外键值描述（可选）
   */
  fun log(step: String, surfaceHash: Int?, player: MediampPlayer?, extra: String = "") {
    // Formatting is wrapped so a throwing clock, thread or playbackState read still yields a line
    // with the step name and exception class.
    val line: String =
      runCatching {
            val thread = surfaceDiagThread()
            val ms = surfaceDiagClockMs()
            val play = player?.playbackState?.value?.toString() ?: "null"
            val playerHash = player?.hashCode()
            formatSurfaceDiagLine(
              step = step,
              thread = thread,
              surfaceHash = surfaceHash,
              clockMs = ms,
              playback = play,
              playerHash = playerHash,
              screenMode = screenMode,
              extra = extra,
            )
          }
          .getOrElse { "SURFDIAG5524 step=$step format_failed=${it::class.simpleName}" }
    // A logger failure is swallowed too, so log never throws into the caller.
    runCatching { diagLogger.i(line) }
  }
}
