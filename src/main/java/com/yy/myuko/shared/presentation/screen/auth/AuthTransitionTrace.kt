/*
 * Logs and traces one run of the auth screen's visibility transition, restarting whenever the
 * transition object changes. It logs the starting state, logs per-frame play time in a child
 * coroutine, then waits for the current and target states to match inside an async trace section
 * whose end sits in finally, so cancellation still closes it.
 */
package com.yy.myuko.shared.presentation.screen.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun AuthTransitionTraceEffect() {
    val transition = LocalAnimatedVisibilityScope.current.transition

    LaunchedEffect(transition) {
        val log = logger("AuthPageTrace")
        val observeStartMs = AuthPageTrace.processMillis()
        log.i {
            "auth_transition_observe atMs=${observeStartMs} current=${transition.currentState} target=${transition.targetState} running=${transition.isRunning}"
        }

        // Logs the first eight frames of the transition.
        launch {
            repeat(8) { index ->
                withFrameNanos {
                    log.i {
                        "auth_transition_frame idx=$index atMs=${AuthPageTrace.processMillis()} playTimeMs=${transition.playTimeNanos / 1_000_000}"
                    }
                }
            }
        }

        val traceCookie = nextAuthTraceCookie()
        authTraceAsyncBegin("auth_transition", traceCookie)
        try {
            // The equality is re-read on each snapshot change, and first suspends until it is
            // true, returning at once if the transition is already settled.
            snapshotFlow { transition.currentState == transition.targetState }
                .first { it }
            val endMs = AuthPageTrace.processMillis()
            log.i {
                "auth_transition_end atMs=${endMs} sinceObserveMs=${endMs - observeStartMs} totalDurationMs=${transition.totalDurationNanos / 1_000_000}"
            }
        } finally {
            // Reusing the same cookie pairs this end with its matching begin.
            authTraceAsyncEnd("auth_transition", traceCookie)
        }
    }
}
