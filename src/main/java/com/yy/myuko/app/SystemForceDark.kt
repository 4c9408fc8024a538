package com.yy.myuko.app

import android.app.Activity
import android.os.Build

/** Opts the activity's window out of the system's forced dark (the app draws its own dark theme). */
fun disableSystemForceDark(activity: Activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    runCatching { activity.window.decorView.isForceDarkAllowed = false }
}
