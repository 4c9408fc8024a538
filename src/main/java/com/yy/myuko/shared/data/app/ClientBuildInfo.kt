package com.yy.myuko.shared.data.app

/**
 * What this client build is: its version code, the hot patch loaded in this process (null for
 * none) and its base capability bits. Filled at start by the app's ClientBuildInfoReader.
 */
object ClientBuildInfo {
    @Volatile
    var versionCode: Long = 0L

    @Volatile
    var loadedPatchVersion: String? = null

    @Volatile
    var baseCapability: Int = 0
}
