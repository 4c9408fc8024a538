/*
 * Only the first call in this process writes a home-exposure settle log line with visible/old,
 * source and cache-win on/off; every later call returns early.
 */
package com.yy.myuko.shared.data.home

import com.yy.myuko.core.platform.logger

/** 只串一次，防重复 log。 */
private var homeExposureSettleLogged = false

private val homeExposureLogger = logger("HomeExposure")

internal fun logHomeExposureSettleOnce(visible: Boolean, source: String, cacheWin: Boolean) {
    // The flag is set before logging, so it is never reset and even an identical later call is
    // skipped.
    if (homeExposureSettleLogged) return
    homeExposureSettleLogged = true
    val v = if (visible) "visible" else "old"
    val c = if (cacheWin) "on" else "off"
    homeExposureLogger.i { "home_exposure settle=$v src=$source cachewin=$c" }
}
