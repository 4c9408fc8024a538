package com.yy.myuko.core.system

import android.content.Context
import com.yy.myuko.core.io.SystemPath
import kotlinx.io.files.Path

/** The app's private directories. */
class PlatformFiles(
    /** The cache directory; the system may clear it when space runs low. */
    val cacheDir: SystemPath,
    /** The files directory, kept until the app is uninstalled. */
    val dataDir: SystemPath,
)

val Context.files: PlatformFiles
    get() = PlatformFiles(
        cacheDir = SystemPath(Path(cacheDir.absolutePath)),
        dataDir = SystemPath(Path(filesDir.absolutePath)),
    )
