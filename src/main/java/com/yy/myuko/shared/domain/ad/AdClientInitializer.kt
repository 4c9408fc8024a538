package com.yy.myuko.shared.domain.ad

/** Starts the ad SDK for an app id; false when it could not start. */
interface AdClientInitializer {
    suspend fun init(appId: String): Boolean

    /** Whether any ad type can load in this build. */
    fun isSupported(): Boolean
}
