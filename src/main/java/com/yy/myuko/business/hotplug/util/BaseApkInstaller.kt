package com.yy.myuko.business.hotplug.util

import android.content.Context

/** Hands a downloaded base package to the system installer. */
interface BaseApkInstaller {
    suspend fun install(context: Context, apkPath: String)
}

/** The platform installer (the system package installer through a FileProvider URI). */
fun BaseApkInstaller(): BaseApkInstaller = AndroidBaseApkInstaller.INSTANCE
