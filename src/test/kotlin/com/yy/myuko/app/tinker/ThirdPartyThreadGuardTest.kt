/*
 * Tests how wrapThirdPartyThreadGuardIfNeeded wraps the default uncaught-exception handler. Its
 * callback gets an exception only when the thread name and a stack frame both match the known
 * third-party crash. Any other exception goes on to the handler that was the default before.
 */
package com.yy.myuko.app.tinker

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ThirdPartyThreadGuardTest {
    /**
     * Saved so that restore can put back the handler that the guard wraps, leaving the next test's
     * threads unchanged.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    @Test
    fun guardSwallowsOnlyTheKnownThirdPartyCrashAndPassesTheRestOn() {
        val passed = mutableListOf<Throwable>()
        val swallowed = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passed += e }
        assertTrue(wrapThirdPartyThreadGuardIfNeeded({ _, e -> swallowed += e }))
        // A second call finds the guard already in place and reports false. The exceptions below
        // still reach the first call's callback.
        assertFalse(wrapThirdPartyThreadGuardIfNeeded({ _, _ -> }))
        val okHttp = SecurityException("no network permission").apply {
            stackTrace = arrayOf(StackTraceElement("okhttp3.internal.Dns", "lookup", null, 1))
        }
        val other = IllegalStateException("app bug")
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // Only this case, a matching thread name and an okhttp3 frame, is swallowed. The main
        // thread and the app's own exception both pass on.
        handler.uncaughtException(Thread(null, {}, "OkHttp Dispatcher"), okHttp)
        handler.uncaughtException(Thread(null, {}, "main"), okHttp)
        handler.uncaughtException(Thread(null, {}, "OkHttp Dispatcher"), other)
        assertEquals(listOf<Throwable>(okHttp), swallowed)
        assertEquals(listOf<Throwable>(okHttp, other), passed)
    }
}
