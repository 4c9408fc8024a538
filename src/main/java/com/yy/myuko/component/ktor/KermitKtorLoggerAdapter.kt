/*
 * Forwards each Ktor log line to Kermit at info level, tagged "Ktor" unless another logger is
 * passed in.
 */
package com.yy.myuko.component.ktor

import co.touchlab.kermit.Logger
import io.ktor.client.plugins.logging.Logger as KtorLogger

/**
 * 把 Ktor 日志桥接到 Kermit（Info 级别）。
 */
class KermitKtorLoggerAdapter(
    private val kermitLogger: Logger = Logger.withTag("Ktor"),
) : KtorLogger {
    override fun log(message: String) {
        kermitLogger.i { message }
    }
}
