package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.currentTimeMillis

/** Wall-clock epoch milliseconds of the platform. */
object PlatformEpochMs {
    fun nowMs(): Long = currentTimeMillis()
}
