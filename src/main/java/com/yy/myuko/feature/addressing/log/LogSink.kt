package com.yy.myuko.feature.addressing.log

/** Severity of an addressing log line. */
enum class LogLevel { Trace, Debug, Info, Warn, Error }

/** Receives the addressing client's log lines: level, source target and text. */
fun interface LogSink {
    fun log(level: LogLevel, target: String, message: String)
}
