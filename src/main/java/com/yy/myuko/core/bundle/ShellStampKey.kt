@file:JvmName("BundleRuntimeSwitchFileKt")

package com.yy.myuko.core.bundle

/** Identity key of a shell: version code, host API, native ABI and the comma-joined ABI list. */
fun ShellStamp.key(): String = "$versionCode/$hostApi/$nativeAbi/${abis.joinToString(",")}"
