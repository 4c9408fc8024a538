/*
 * Wraps media3's current logger so every message is redacted before it is written. install returns
 * early when the installed logger is already a Redacting wrapper, so repeated calls don't stack
 * wrappers.
 */
package com.yy.myuko.app

import androidx.media3.common.util.Log
import com.yy.myuko.core.platform.LogRedact

/** Routes media3's log lines through [LogRedact], so URLs and hosts in them are redacted. */
object Media3LogRedaction {
    fun install() {
        val delegate = Log.getLogger()
        if (delegate is Redacting) return
        Log.setLogger(Redacting(delegate))
    }

    private class Redacting(private val delegate: Log.Logger) : Log.Logger {
        /**
         * Tags pass through unchanged; only the message text is redacted.
         */
        override fun d(tag: String, message: String) = delegate.d(tag, LogRedact.text(message))
        override fun i(tag: String, message: String) = delegate.i(tag, LogRedact.text(message))
        override fun w(tag: String, message: String) = delegate.w(tag, LogRedact.text(message))
        override fun e(tag: String, message: String) = delegate.e(tag, LogRedact.text(message))
    }
}
