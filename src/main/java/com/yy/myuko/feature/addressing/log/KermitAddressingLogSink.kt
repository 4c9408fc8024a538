/*
 * Forwards addressing log lines to a Kermit Logger, which uses the "addressing" tag by default,
 * and maps each LogLevel onto the matching Kermit severity.
 */
package com.yy.myuko.feature.addressing.log

import co.touchlab.kermit.Logger

/**
 * 默认 sink：转成 Kermit 日志（走各平台 logger，如 Android logcat）。
 */
class KermitAddressingLogSink(private val logger: Logger = Logger.withTag("addressing")) : LogSink {
    override fun log(
        level: LogLevel,
        target: String,
        message: String,
    ) {
        // For example, target "dns" with message "ok" becomes "[dns] ok".
        val msg = "[$target] $message" // target 作为前缀
        when (level) {
            LogLevel.Trace -> logger.v { msg }
            LogLevel.Debug -> logger.d { msg }
            LogLevel.Info -> logger.i { msg }
            LogLevel.Warn -> logger.w { msg }
            LogLevel.Error -> logger.e { msg }
        }
    }

    private companion object
}
