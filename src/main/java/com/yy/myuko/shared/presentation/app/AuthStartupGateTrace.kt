/*
 * Measures how long the login state stays Unknown at cold start. The first state it observes fixes
 * the start time, and each Unknown marks the trace as blocked. The first state that is not Unknown
 * emits a single line with the elapsed milliseconds, the result label and the blocked flag, and
 * later calls do nothing. Atomics let concurrent callers agree on one start time and one emission.
 */
package com.yy.myuko.shared.presentation.app

import co.touchlab.kermit.Severity

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.auth.model.LoginState

import kotlinx.atomicfu.atomic

import kotlin.time.TimeSource

/**
 * 冷启动鉴权门控时长埋点（诊断）。
 *
 * 测量 [LoginState.Unknown] 从首次观察到解析完成的耗时，
 * 以及期间是否出现过该状态。只发射一次。
 */
class AuthStartupGateTrace(
    private val elapsedMillis: () -> Long,
    private val emit: (String) -> Unit,
) {
    /**
     * A value of -1 means no state has been seen yet.
     */
    private val startedAt = atomic(-1L)
    private val blocked = atomic(false)
    private val emitted = atomic(false)

    fun onLoginState(state: LoginState) {
        if (emitted.value) return
        val now = elapsedMillis()
        // Only the first call sets the start; for example, Unknown at 120 ms then LoggedOut at 450
        // ms emits "auth_gate_unknown_ms=330 result=logged_out blocked=true".
        startedAt.compareAndSet(-1L, now)

        if (state is LoginState.Unknown) {
            blocked.value = true
            return
        }

        // Two callers can both pass the check at the top, but only the one that wins this swap
        // emits.
        if (emitted.compareAndSet(expect = false, update = true)) {
            // A state seen first as not Unknown gives elapsed 0 and blocked=false.
            val elapsed = (now - startedAt.value).coerceAtLeast(0L)
            emit(
                "auth_gate_unknown_ms=$elapsed result=${state.traceLabel()} blocked=${blocked.value}",
            )
        }
    }

    companion object {
        /**
         * 进程级单例，以 Info 级别写入 "HomeFirstScreenTrace" 日志。
         */
        val process: AuthStartupGateTrace by lazy {
            // The clock origin is the first access to process, and elapsed values are measured
            // from that point.
            val origin = TimeSource.Monotonic.markNow()
            val logger = logger("HomeFirstScreenTrace")
            AuthStartupGateTrace(
                elapsedMillis = { origin.elapsedNow().inWholeMilliseconds },
                emit = { line ->
                    with(logger) {
                        val tag = this.tag
                        val severity = Severity.Info
                        // The line is passed to processLog only when Info meets the logger's
                        // configured minimum severity.
                        if (config.minSeverity <= severity) {
                            processLog(severity, tag, null, line)
                        }
                    }
                },
            )
        }
    }
}

private fun LoginState.traceLabel(): String = when (this) {
    is LoginState.LoggedIn -> "logged_in"
    LoginState.LoggedOut -> "logged_out"
    LoginState.Unknown -> "unknown"
}
