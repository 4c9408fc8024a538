/*
 * On devices whose manufacturer matches, install adds a lifecycle observer that pokes the
 * Choreographer on each resume and runs a Watchdog while the activity is resumed. Each watchdog
 * tick asks BbaFrameWatch whether the frame callback it armed is overdue, pokes again on a stall,
 * and arms a new callback once the last one has arrived. All activities share one poker, so the
 * reflective lookup is attempted at most once per process.
 */
package com.yy.myuko.app

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.lang.reflect.Method

// On target devices, pokes the Choreographer with a no-op callback on resume and whenever
// the watchdog sees a requested frame fail to arrive.
object BbaFrameWake {

    /**
     * Lazy, so nothing is built until the first poke on a target device.
     */
    private val poker: BbaPoker by lazy {
        BbaPoker(
            resolve = { resolvePostCallback() },
            info = { Log.i("BbaFrameWake", it) },
            warn = { Log.w("BbaFrameWake", it) },
        )
    }

    // Looks up Choreographer.postCallback(int, Runnable, Object) by reflection.
    private fun resolvePostCallback(): (Runnable) -> Unit {
        // getMethod throws if the method is absent; BbaPoker catches that inside resolve and then
        // skips every later poke.
        val method = Choreographer::class.java.getMethod(
            "postCallback",
            Int::class.javaPrimitiveType,
            Runnable::class.java,
            Any::class.java,
        )
        // The Method is looked up once, and each post fetches the current thread's Choreographer.
        return { runnable -> postCallbackReflected(method, runnable) }
    }

    // Callback type 0 is the input callback queue.
    private fun postCallbackReflected(method: Method, runnable: Runnable) {
        method.invoke(Choreographer.getInstance(), 0, runnable, null)
    }

    fun install(activity: ComponentActivity) {
        // Non-target devices get no observer, no watchdog and no poke.
        if (!isTargetDevice(Build.MANUFACTURER)) return

        // Ticks run on the main looper, the same thread that delivers the frame callback, so the
        // watch state is touched from one thread.
        val watchdog = Watchdog(activity, Handler(Looper.getMainLooper()))
        activity.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> {
                        // Poking before start means the first tick arms its frame callback after
                        // the poke.
                        poker.poke("resume")
                        // start calls stop first, so repeated resumes never stack two tick loops.
                        watchdog.start()
                    }
                    Lifecycle.Event.ON_PAUSE -> watchdog.stop()
                    else -> Unit
                }
            },
        )
    }

    /**
     * A null manufacturer gives false; "Samsung" and "SAMSUNG" both match.
     */
    fun isTargetDevice(manufacturer: String?): Boolean =
        manufacturer.equals("samsung", ignoreCase = true)

    // Checks every 500 ms while the activity is resumed, arming a frame callback and logging
    // stalls when a requested frame has not been delivered.
    class Watchdog(
        private val activity: ComponentActivity,
        private val handler: Handler,
    ) : Runnable {

        private val watch = BbaFrameWatch()
        private val frame = Choreographer.FrameCallback { watch.onFrame() }

        override fun run() {
            // A tick already queued when the activity left the resumed state returns without
            // re-posting, which ends the loop until the next start.
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return

            // Example: start at t=0 arms a callback with pendingSince=0; if no frame arrives by
            // the tick at 500, stalledMs=500, stalls=1 and a poke follows, but no second callback
            // is armed while the first is pending.
            val tick = watch.tick(SystemClock.uptimeMillis())
            val stalledFor = tick.stalledMs
            if (stalledFor != null) {
                Log.w(
                    "BbaFrameWake",
                    "frame stalled ms=$stalledFor since_resume_ms=${tick.sinceResumeMs} " +
                        "stalls=${tick.stalls}",
                )
                poker.poke("stall")
            }
            if (tick.postFrame) Choreographer.getInstance().postFrameCallback(frame)
            // Past 8000 ms since resume, stop cancels ticks and withdraws any undelivered frame
            // callback.
            if (tick.keepWatching) handler.postDelayed(this, 500L) else stop()
        }

        fun start() {
            stop()
            watch.start(SystemClock.uptimeMillis())
            handler.post(this)
        }

        fun stop() {
            handler.removeCallbacks(this)
            // clearPending is true only while an armed callback has not yet been delivered.
            if (watch.clearPending()) Choreographer.getInstance().removeFrameCallback(frame)
        }
    }
}
