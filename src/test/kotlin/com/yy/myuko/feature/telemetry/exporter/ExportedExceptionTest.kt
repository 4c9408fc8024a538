/*
 * Converts a Throwable to ExceptionInfo and rebuilds it as both LogException and TraceException.
 * It checks that each keeps as many frames as the original and that the top frame's class, method,
 * file and line match.
 */
package com.yy.myuko.feature.telemetry.exporter

import com.yy.myuko.feature.telemetry.model.ExceptionInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class ExportedExceptionTest {
    @Test
    fun exportedExceptionsCarryTheFramesOfTheOriginalThrowable() {
        // The cause is attached, but only the outer exception's frames are compared.
        val original = IllegalStateException("boom", RuntimeException("cause"))
        val info = ExceptionInfo.fromThrowable(original)
        val top = original.stackTrace.first()
        for (exported in listOf(LogException(info.type, info.message, info.stackTrace), TraceException(info.type, info.message, info.stackTrace))) {
            assertEquals(original.stackTrace.size, exported.stackTrace.size)
            val frame = exported.stackTrace.first()
            assertEquals(listOf(top.className, top.methodName, top.fileName, top.lineNumber), listOf(frame.className, frame.methodName, frame.fileName, frame.lineNumber))
        }
    }
}
