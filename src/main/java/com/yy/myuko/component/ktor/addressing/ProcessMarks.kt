/*
 * Writes log lines at Info severity through the Kermit N34 logger, adding the current process
 * label to the end of each line, and derives that label from a package:process string.
 */
package com.yy.myuko.component.ktor.addressing

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity

/** 稳定标注：日志统一经 `N34` tag 输出，并在行尾附加 `proc=<process>` 进程标识。 */
object ProcessMarks {
    @Volatile var process: String = "?"
    private var sink: (String) -> Unit = { line ->
        val logger = Logger.withTag("N34")
        val tag = logger.tag
        val severity = Severity.Info
        if (logger.config.minSeverity <= severity) logger.processLog(severity, tag, null, line)
    }
    fun mark(line: String) { runCatching { sink("$line proc=$process") } }
    /** "<package>:<process>" → process 部分；无 ':' 视为 main；空或缺失返回 "?"。 */
    fun processLabel(cp: String?): String {
        if (cp.isNullOrBlank()) return "?"
        // For example "app:push" yields "push", "app" yields "main", and "app:" yields "?".
        if (':' !in cp) return "main"
        val tail = cp.substringAfter(':')
        return tail.ifBlank { "?" }
    }
}
