/*
 * Records one-shot timing milestones for an auth page's startup, measured from the first
 * composeStart call, and sends each as a text line to emit. Each milestone is guarded by an atomic
 * flag or timestamp, where -1L or false means not yet, so repeated calls from recompositions or
 * other threads emit at most once. Most milestones are ignored until composeStart has set the
 * origin, and each end method does nothing unless its begin method stored a start time. Begin/end
 * pairs also call authTraceBegin and authTraceEnd, while two async sections tied to traceCookie
 * span compose to first draw and first draw to form draw. create wires the clock to a monotonic
 * mark taken at construction and emit to a logger's info level.
 */
package com.yy.myuko.shared.presentation.screen.auth

import com.yy.myuko.core.platform.logger
import kotlin.time.TimeSource
import kotlinx.atomicfu.atomic

class AuthPageTrace(
    private val elapsedMillis: () -> Long,
    private val emit: (String) -> Unit,
) {
    // -1L marks a timestamp that has not been recorded yet.
    private val composeStartMillis = atomic(-1L)

    /**
     * Once-only flags like this stay false until one caller wins compareAndSet, and are never
     * reset.
     */
    private val firstDrawMarked = atomic(false)

    private val formFirstDrawMarked = atomic(false)

    private val vmCreateStartMillis = atomic(-1L)
    private val vmCreateEndMarked = atomic(false)
    private val vmStateInitMarked = atomic(false)

    // Pairs the async begin/end trace sections of this page instance.
    private val traceCookie = nextAuthTraceCookie()

    /**
     * Set by firstDraw; formFirstDraw checks it before closing the second async section.
     */
    private val firstDrawMillis = atomic(-1L)

    /**
     * Start timestamp for a begin/end pair; shellDrawEnd measures cost from it and does nothing
     * while it is -1L.
     */
    private val shellDrawStarted = atomic(-1L)
    private val shellDrawDone = atomic(false)

    private val formWaitFrameMarked = atomic(false)
    private val formReadySetMarked = atomic(false)

    private val formComposeStarted = atomic(-1L)
    private val formComposeDone = atomic(false)

    private val formMeasureStarted = atomic(-1L)
    private val formMeasureDone = atomic(false)

    private val formPlaceMarked = atomic(false)

    private val formDrawStarted = atomic(-1L)
    private val formDrawDone = atomic(false)

    /**
     * True until vmStateInit has run once, since the flag is never cleared.
     */
    val vmStateInitPending: Boolean
        get() = !vmStateInitMarked.value

    /**
     * Returns null before composeStart; e.g. an origin of 120 ms with the clock at 450 ms gives
     * 330.
     */
    private fun sinceCompose(): Long? {
        val t0 = composeStartMillis.value
        if (t0 == -1L) return null
        return elapsedMillis() - t0
    }

    fun nowMillis(): Long = elapsedMillis()

    fun composeStart() {
        // Only the first call stores the origin and opens the async section; later calls, such as
        // on recomposition, do nothing.
        if (composeStartMillis.compareAndSet(-1L, elapsedMillis())) {
            emit("auth_compose_start")
            authTraceAsyncBegin("auth_compose_to_first_draw", traceCookie)
        }
    }

    fun credRead(readCostMs: Long, hit: Boolean, thread: String) {
        // Spaces in the thread name become underscores so the line stays a space-separated
        // key=value list.
        emit("auth_cred_read costMs=$readCostMs hit=$hit thread=${thread.replace(' ', '_')}")
    }

    fun firstDraw() {
        // The plain read is a cheap early exit; the compareAndSet below decides which single
        // caller emits.
        if (firstDrawMarked.value) return
        val t0 = composeStartMillis.value
        if (t0 == -1L) return
        if (!firstDrawMarked.compareAndSet(false, true)) return
        val now = elapsedMillis()
        firstDrawMillis.value = now
        emit("auth_first_draw sinceComposeMs=${now - t0}")
        authTraceAsyncEnd("auth_compose_to_first_draw", traceCookie)
        // Opens the second async section only if the form has not drawn yet, so it spans shell
        // draw to form draw.
        if (!formFirstDrawMarked.value) {
            authTraceAsyncBegin("auth_first_draw_to_form_draw", traceCookie)
        }
    }

    fun shellDrawBegin() {
        // Skipped once the first draw is recorded, so only a draw that precedes it is timed.
        if (firstDrawMarked.value) return
        if (shellDrawStarted.value != -1L) return
        if (composeStartMillis.value == -1L) return
        if (!shellDrawStarted.compareAndSet(-1L, elapsedMillis())) return
        authTraceBegin("auth_shell_first_draw")
    }

    fun shellDrawEnd() {
        val tStart = shellDrawStarted.value
        if (tStart == -1L) return
        if (!shellDrawDone.compareAndSet(false, true)) return
        // Closes the section opened by authTraceBegin in shellDrawBegin, then reports its
        // duration.
        authTraceEnd()
        emit("auth_shell_draw costMs=${elapsedMillis() - tStart}")
    }

    fun formWaitFrame() {
        if (formWaitFrameMarked.value) return
        val sinceComposeMs = sinceCompose() ?: return
        if (!formWaitFrameMarked.compareAndSet(false, true)) return
        emit("auth_form_wait_frame sinceComposeMs=$sinceComposeMs")
    }

    fun formReadySet() {
        if (formReadySetMarked.value) return
        val sinceComposeMs = sinceCompose() ?: return
        if (!formReadySetMarked.compareAndSet(false, true)) return
        emit("auth_form_ready_set sinceComposeMs=$sinceComposeMs")
    }

    fun formComposeBegin() {
        if (formComposeStarted.value != -1L) return
        val sinceComposeMs = sinceCompose() ?: return
        // Only the first caller stores a start, so one authTraceBegin here pairs with one
        // authTraceEnd in formComposeEnd.
        if (!formComposeStarted.compareAndSet(-1L, elapsedMillis())) return
        authTraceBegin("auth_form_first_compose")
        emit("auth_form_compose_start sinceComposeMs=$sinceComposeMs")
    }

    fun formComposeEnd() {
        if (formComposeDone.value) return
        val tStart = formComposeStarted.value
        if (tStart == -1L) return
        if (!formComposeDone.compareAndSet(false, true)) return
        authTraceEnd()
        emit("auth_form_compose_end costMs=${elapsedMillis() - tStart}")
    }

    fun formMeasureBegin() {
        if (formMeasureStarted.value != -1L) return
        if (composeStartMillis.value == -1L) return
        if (!formMeasureStarted.compareAndSet(-1L, elapsedMillis())) return
        authTraceBegin("auth_form_first_measure")
    }

    fun formMeasureEnd() {
        if (formMeasureDone.value) return
        val tStart = formMeasureStarted.value
        if (tStart == -1L) return
        if (!formMeasureDone.compareAndSet(false, true)) return
        authTraceEnd()
        val now = elapsedMillis()
        // composeStartMillis is already set because formMeasureBegin needs it; e.g. origin 100,
        // begin 400 and now 430 give sinceComposeMs=330 costMs=30.
        emit("auth_form_measure sinceComposeMs=${now - composeStartMillis.value} costMs=${now - tStart}")
    }

    fun formPlaced() {
        if (formPlaceMarked.value) return
        val sinceComposeMs = sinceCompose() ?: return
        if (!formPlaceMarked.compareAndSet(false, true)) return
        emit("auth_form_place sinceComposeMs=$sinceComposeMs")
    }

    fun formDrawBegin() {
        if (formDrawStarted.value != -1L) return
        if (composeStartMillis.value == -1L) return
        if (!formDrawStarted.compareAndSet(-1L, elapsedMillis())) return
        authTraceBegin("auth_form_first_draw")
    }

    fun formDrawEnd() {
        if (formDrawDone.value) return
        val tStart = formDrawStarted.value
        if (tStart == -1L) return
        if (!formDrawDone.compareAndSet(false, true)) return
        authTraceEnd()
        emit("auth_form_draw costMs=${elapsedMillis() - tStart}")
    }

    fun formFirstDraw() {
        if (formFirstDrawMarked.value) return
        val t0 = composeStartMillis.value
        if (t0 == -1L) return
        if (!formFirstDrawMarked.compareAndSet(false, true)) return
        emit("auth_form_first_draw sinceComposeMs=${elapsedMillis() - t0}")
        // Ends the async section only if firstDraw ran, since that is where it could have been
        // opened.
        if (firstDrawMillis.value != -1L) {
            authTraceAsyncEnd("auth_first_draw_to_form_draw", traceCookie)
        }
    }

    fun vmCreateStart() {
        if (vmCreateStartMillis.value != -1L) return
        val t0 = composeStartMillis.value
        if (t0 == -1L) return
        // The clock is read once and used both as the stored start and for the emitted offset, so
        // the two agree.
        val now = elapsedMillis()
        if (!vmCreateStartMillis.compareAndSet(-1L, now)) return
        val sinceComposeMs = now - t0
        emit("auth_vm_create_start sinceComposeMs=$sinceComposeMs")
    }

    fun vmCreateEnd() {
        if (vmCreateEndMarked.value) return
        val tStart = vmCreateStartMillis.value
        if (tStart == -1L) return
        if (!vmCreateEndMarked.compareAndSet(false, true)) return
        val costMs = elapsedMillis() - tStart
        emit("auth_vm_create_end costMs=$costMs")
    }

    /**
     * Unlike the other milestones, takes a cost measured by the caller and needs no composeStart.
     */
    fun vmStateInit(costMs: Long) {
        if (!vmStateInitMarked.compareAndSet(false, true)) return
        emit("auth_vm_state_init costMs=$costMs")
    }

    /**
     * Has no once-only guard and emits on every call while the origin is set.
     */
    fun frameTick(idx: Int) {
        val sinceComposeMs = sinceCompose() ?: return
        emit("auth_frame idx=$idx sinceComposeMs=$sinceComposeMs")
    }

    // Reports when composition started on the process-wide clock.
    fun traceOrigin() {
        val sinceComposeMs = sinceCompose() ?: return
        // E.g. processMillis 5000 and sinceComposeMs 330 give atMs=4670, placing this page's
        // origin on the shared timeline.
        emit("auth_trace_origin atMs=${processMillis() - sinceComposeMs} sinceComposeMs=$sinceComposeMs")
    }

    companion object {
        /**
         * Taken once when the companion initialises, so every instance shares one origin for
         * processMillis.
         */
        private val processOrigin = TimeSource.Monotonic.markNow()

        fun create(): AuthPageTrace {
            // Each page gets its own mark, so nowMillis and all offsets count from create, not
            // from process start.
            val mark = TimeSource.Monotonic.markNow()
            val log = logger("AuthPageTrace")
            return AuthPageTrace(
                { mark.elapsedNow().inWholeMilliseconds },
                { line -> log.i { line } },
            )
        }

        fun processMillis(): Long = processOrigin.elapsedNow().inWholeMilliseconds
    }
}
