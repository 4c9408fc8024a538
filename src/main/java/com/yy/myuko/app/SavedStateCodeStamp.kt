package com.yy.myuko.app

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import com.tencent.tinker.lib.tinker.Tinker

/**
 * Stamps saved instance state with the code it was saved by (version code and loaded patch), so
 * state saved by other code (an update or a patch applied since) is dropped instead of restored
 * into classes that may no longer read it.
 */
object SavedStateCodeStamp {
    const val KEY = "myuko.saved_state.code_stamp"

    /** The patch part of the stamp: the loaded patch version, or "base" without one. */
    fun patchSegment(tinkerLoaded: Boolean, patchVersion: String?): String =
        if (tinkerLoaded && !patchVersion.isNullOrEmpty()) "patch-$patchVersion" else "base"

    fun codeStamp(context: Context): String {
        val versionCode = runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        }.getOrDefault(0L)
        val patch = runCatching {
            val tinker = Tinker.with(context.applicationContext)
            patchSegment(tinker.isTinkerLoaded, tinker.tinkerLoadResultIfPresent?.currentVersion)
        }.getOrDefault(patchSegment(false, null))
        return "$versionCode/$patch"
    }

    /** One gate per activity instance. */
    class Gate {
        private var stamp: String? = null

        /** True when [filter] dropped the saved state of this instance. */
        var dropped: Boolean = false
            private set

        /** Returns [state] when it was saved by this code, null (and [dropped]) otherwise. */
        fun filter(activity: Activity, state: Bundle?): Bundle? {
            val current = codeStamp(activity).also { stamp = it }
            if (state == null) return null
            if (state.getString(KEY) == current) return state
            dropped = true
            return null
        }

        fun onSave(outState: Bundle) {
            stamp?.let { outState.putString(KEY, it) }
        }
    }
}
