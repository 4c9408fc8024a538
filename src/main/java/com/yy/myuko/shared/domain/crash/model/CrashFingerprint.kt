/*
 * Builds a clustering key for a crash report: the event type picks which fields form the body,
 * stack frames lose line numbers, and free text loses hex addresses and long digit runs, so
 * repeats of one cause share a key.
 */
package com.yy.myuko.shared.domain.crash.model

import kotlin.text.Regex

/**
 * 去噪指纹：按事件类型取归一后的关键信息（异常类 + 栈顶帧去行号、native 模块 + 符号、退出原因），
 * 抹去随机 token，便于聚类。
 */
fun crashFingerprint(report: CrashReport): String {
    // A null event type counts as a Java crash and takes the else branch below.
    val eventType = report.eventType ?: "java_crash"
    val body = when (eventType) {
        "exit_info" -> "reason=${report.exitReason}|${scrub(report.exitDescription.orEmpty())}"
        "native_crash" -> {
            // native：取前三帧的模块+符号；无符号时退化 so+relPc；无帧时用 abort 信息。
            val top = report.nativeFrames.orEmpty().take(3).joinToString("|") {
                "${it.so.substringAfterLast('/')}:${it.function ?: it.relPc}"
            }
            "sig=${report.nativeSignal}|${top.ifEmpty { scrub(report.nativeAbortMsg.orEmpty()) }}"
        }
        "anr" -> "${report.exceptionClass}|${topFrames(report.stackTrace, skipIdle = true)}"
        else -> "${report.exceptionClass}|${topFrames(report.stackTrace)}"
    }
    // Prefixing the type keeps equal bodies from different event kinds apart.
    return "$eventType|$body"
}

/**
 * 取栈顶前三个 `at ` 帧并**去掉行号**，使行号漂移的同一根因归为同簇。
 *  - [skipIdle]：跳过 `android.os.MessageQueue.`/`android.os.Looper.` 空闲等待帧。
 */
private fun topFrames(stackTrace: String, skipIdle: Boolean = false): String =
    stackTrace.lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("at ") }
        .filterNot { skipIdle && ANR_IDLE_FRAME_PREFIXES.any { p -> it.startsWith("at $p") } }
        .take(3)
        .joinToString("|") { it.removePrefix("at ").replace(LINE_NUMBER, "") }

/**
 * Matched after the "at " prefix, so only frames of these classes are dropped from ANR traces.
 */
private val ANR_IDLE_FRAME_PREFIXES = listOf("android.os.MessageQueue.", "android.os.Looper.")
/**
 * Removes the line number with its closing parenthesis, so "at a.B.c(B.kt:42)" yields
 * "a.B.c(B.kt".
 */
private val LINE_NUMBER = Regex(":\\d+\\)")

/** 去掉随机化 token（hex 地址、长数字），让同源崩溃撞同指纹。 */
private fun scrub(s: String): String =
    s.replace(Regex("0x[0-9a-fA-F]+"), "0x")
        .replace(Regex("\\d{3,}"), "#")
        .take(200)
