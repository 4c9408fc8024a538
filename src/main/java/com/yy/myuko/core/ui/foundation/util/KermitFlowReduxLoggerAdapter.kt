/*
 * Routes FlowRedux state machine logs into a Kermit Logger. The adapter's minimum level is fixed
 * at construction from Kermit's threshold, and each log call converts the level and forwards it
 * only if it passes Kermit's threshold at that moment. The two converters map between the level
 * enums and fold Assert into Error.
 */
package com.yy.myuko.core.ui.foundation.util

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import com.freeletics.flowredux2.FlowReduxStateMachineFactory

import com.freeletics.flowredux2.Logger as FlowReduxLogger
import com.freeletics.flowredux2.Logger.Level as FlowReduxLevel
import com.yy.myuko.core.platform.MyukoBuildConfig

class KermitFlowReduxLoggerAdapter(
    private val kermitLogger:
    Logger = Logger,
    debug: Boolean = MyukoBuildConfig.isDebug()
) : FlowReduxLogger {

    override val minLevel =
        kermitLogger.config.minSeverity.toFlowReduxLevel().let { level ->
            if (debug) {
                level
            } else {
                // maxOf compares enum declaration order: a Kermit threshold of Debug in a
                // non-debug build yields Warn here.
                maxOf(level, FlowReduxLevel.Warn)
            }
        }

    override fun log(tag: String, level: FlowReduxLevel, message: String?, throwable: Throwable?) {
        val severity = level.toKermitSeverity()
        // Falls back to the throwable's message, then to a fixed text, so Kermit always receives a
        // non-null string.
        val text = message ?: throwable?.message ?: "Exception occurred"

        // Re-reads the threshold on every call, so a change to Kermit's config after construction
        // still filters here.
        if (kermitLogger.config.minSeverity <= severity) {
            kermitLogger.processLog(severity, tag, throwable, text)
        }
    }
}

/**
 * Logs this factory's state machines through Kermit under [name].
 */
fun FlowReduxStateMachineFactory<*, *>.installKermitLogger(kermitLogger: Logger, name: String) {
    // debug keeps its default, the build config's debug flag.
    installLogger(KermitFlowReduxLoggerAdapter(kermitLogger), name)
}

internal fun Severity.toFlowReduxLevel(): FlowReduxLevel = when (this) {
    Severity.Verbose -> FlowReduxLevel.Verbose
    Severity.Debug -> FlowReduxLevel.Debug
    Severity.Info -> FlowReduxLevel.Info
    Severity.Warn -> FlowReduxLevel.Warn
    Severity.Error, Severity.Assert -> FlowReduxLevel.Error
}

/**
 * Never returns Assert.
 */
internal fun FlowReduxLevel.toKermitSeverity(): Severity = when (this) {
    FlowReduxLevel.Verbose -> Severity.Verbose
    FlowReduxLevel.Debug -> Severity.Debug
    FlowReduxLevel.Info -> Severity.Info
    FlowReduxLevel.Warn -> Severity.Warn
    FlowReduxLevel.Error -> Severity.Error
}
