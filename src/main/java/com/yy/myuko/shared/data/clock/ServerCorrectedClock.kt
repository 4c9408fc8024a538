package com.yy.myuko.shared.data.clock

import com.yy.myuko.api.secure.ServerClockOffset
import com.yy.myuko.core.platform.currentTimeMillis

/** The local clock moved by the last server clock offset (the local clock alone until one is known). */
fun serverCorrectedNowMs(): Long = currentTimeMillis() + (ServerClockOffset.offsetMs ?: 0L)
