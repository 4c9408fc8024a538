/*
 * Forwards Koin log output to a Kermit logger tagged Koin by default, mapping each Koin level to
 * the matching Kermit call.
 */
package com.yy.myuko.component.koin

import co.touchlab.kermit.Logger as KermitLogger
import org.koin.core.logger.Level
import org.koin.core.logger.Logger

/**
 * Koin Logger -> Kermit Logger 适配器。
 * 只覆写 display()。
 */
class KermitKoinLoggerAdapter(
    level: Level,
    private val kermitLogger: KermitLogger = KermitLogger.withTag("Koin")
) : Logger(level) {

    override fun display(level: Level, msg: String) {
        when (level) {
            Level.DEBUG -> kermitLogger.d { msg }
            Level.INFO -> kermitLogger.i { msg }
            Level.WARNING -> kermitLogger.w { msg }
            Level.ERROR -> kermitLogger.e { msg }
            // NONE is not a message severity, so nothing is written.
            Level.NONE -> Unit
        }
    }
}
