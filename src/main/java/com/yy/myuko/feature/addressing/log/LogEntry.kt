/*
 * An immutable record of one log call (level, target and message) that is compared by value.
 */
package com.yy.myuko.feature.addressing.log

data class LogEntry(val level: LogLevel, val target: String, val message: String)
