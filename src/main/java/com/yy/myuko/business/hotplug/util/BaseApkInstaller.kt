package com.yy.myuko.business.hotplug.util

import android.content.Context
import java.io.FileNotFoundException

/** Hands a downloaded base package to the system installer. */
interface BaseApkInstaller {
    /** @throws FileNotFoundException when there is no file at [apkPath]. */
    @Throws(FileNotFoundException::class)
    suspend fun install(context: Context, apkPath: String)
}

/** The platform installer (the system package installer through a FileProvider URI). */
fun BaseApkInstaller(): BaseApkInstaller = AndroidBaseApkInstaller.INSTANCE
