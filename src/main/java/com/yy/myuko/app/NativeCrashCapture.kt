package com.yy.myuko.app

import android.app.Application
import android.util.Log
import com.tencent.tinker.entry.ApplicationLike

/**
 * Native crash capture for every process. It needs a native signal-handler library; where none is
 * packaged (as here) it logs that native crashes go uncaptured and installs nothing.
 */
object NativeCrashCapture {
    private const val LIBRARY = "myukocrash"

    @Volatile
    var installed: Boolean = false
        private set

    fun install(appLike: ApplicationLike, application: Application, processName: String, isMainProcess: Boolean) {
        if (installed) return
        installed = runCatching { System.loadLibrary(LIBRARY) }.isSuccess
        runCatching {
            Log.i("StartupExtender", "native_crash_capture installed=$installed process=$processName main=$isMainProcess")
        }
    }
}
