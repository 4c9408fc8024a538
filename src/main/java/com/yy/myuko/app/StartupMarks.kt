package com.yy.myuko.app

import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.ViewTreeObserver

// Named points of the cold start, logged with their uptime (and the span since a given start).
object StartupMarks {
    @Volatile
    private var firstDrawMarked = false

    fun line(name: String, now: Long, since: Long?): String =
        if (since == null) "startup_mark name=$name uptime_ms=$now"
        else "startup_mark name=$name uptime_ms=$now cost_ms=${now - since}"

    fun mark(name: String, sinceUptimeMs: Long? = null) {
        val now = SystemClock.uptimeMillis()
        // Logging failures are swallowed.
        runCatching { Log.i("StartupExtender", line(name, now, sinceUptimeMs)) }
    }

    // Marks the first frame the activity draws, once per process, then runs onFirstDraw.
    fun markFirstDraw(activity: Activity, onFirstDraw: () -> Unit) {
        if (firstDrawMarked) return
        val view = activity.window.decorView
        view.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
                if (!firstDrawMarked) {
                    firstDrawMarked = true
                    mark("first_draw")
                    runCatching(onFirstDraw)
                }
                return true
            }
        })
    }
}
