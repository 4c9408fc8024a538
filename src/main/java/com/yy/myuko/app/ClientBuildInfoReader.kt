/*
 * Records the installed package's version code and the currently loaded Tinker patch version in
 * ClientBuildInfo.
 */
package com.yy.myuko.app

import android.app.Application
import android.os.Build
import com.tencent.tinker.lib.tinker.Tinker
import com.yy.myuko.shared.data.app.ClientBuildInfo

/** Fills [ClientBuildInfo] from the installed package and the patch Tinker loaded. */
object ClientBuildInfoReader {
    fun install(application: Application) {
        val info = application.packageManager.getPackageInfo(application.packageName, 0)
        // From API 28 on, longVersionCode is read; older releases widen the int versionCode.
        ClientBuildInfo.versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        // If Tinker throws or no patch is loaded, loadedPatchVersion is null.
        ClientBuildInfo.loadedPatchVersion = runCatching {
            val tinker = Tinker.with(application)
            if (tinker.isTinkerLoaded) tinker.tinkerLoadResultIfPresent?.currentVersion else null
        }.getOrNull()
    }
}
