/*
 * Wraps another Lua host to time each HTTP GET and POST and report the outcome through callbacks.
 * All other host operations pass straight to the delegate through Kotlin interface delegation. On
 * failure, the host and elapsed milliseconds go to onFailure and the original throwable is
 * rethrown. On success, onSuccess, onSuccessHost and onSuccessBody run in that order before the
 * body is returned.
 */
package com.yy.myuko.shared.domain.playback.lua

import com.yy.myuko.feature.luaparser.lua4.Lua4Host
import kotlin.time.TimeSource

class RecordingLua4Host(
    private val delegate: Lua4Host,
    private val onFailure: (LuaHttpFailure) -> Unit,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val onSuccess: (Long) -> Unit = {},
    private val onSuccessHost: (String?, Long) -> Unit = { _, _ -> },
    private val onSuccessBody: (String) -> Unit = {},
) : Lua4Host by delegate {

    override fun httpGet(url: String, headers: Map<String, String>): String {
        val mark = timeSource.markNow()
        // Catching Throwable means errors are reported as well as exceptions; causeClass is null
        // for classes that have no simple name, such as anonymous ones.
        val result = try {
            delegate.httpGet(url, headers)
        } catch (t: Throwable) {
            onFailure(
                LuaHttpFailure(
                    host = hostOrNull(url),
                    durationMs = mark.elapsedNow().inWholeMilliseconds,
                    causeClass = t::class.simpleName,
                ),
            )
            throw t
        }
        // Timing stops before the callbacks run, so slow callbacks do not add to the reported
        // duration.
        val durationMs = mark.elapsedNow().inWholeMilliseconds
        onSuccess(durationMs)
        onSuccessHost(hostOrNull(url), durationMs)
        onSuccessBody(result)
        return result
    }

    override fun httpPost(url: String, body: String, headers: Map<String, String>): String {
        val mark = timeSource.markNow()
        val result = try {
            delegate.httpPost(url, body, headers)
        } catch (t: Throwable) {
            onFailure(
                LuaHttpFailure(
                    host = hostOrNull(url),
                    durationMs = mark.elapsedNow().inWholeMilliseconds,
                    causeClass = t::class.simpleName,
                ),
            )
            throw t
        }
        val durationMs = mark.elapsedNow().inWholeMilliseconds
        onSuccess(durationMs)
        onSuccessHost(hostOrNull(url), durationMs)
        onSuccessBody(result)
        return result
    }
}
