package com.yy.myuko.shared.domain.download.di

import com.garlenex.player.internal.IjkBridge
import com.yy.myuko.shared.domain.download.IjkKernelAvailability

/** Answers from whether the IJK native library loaded. */
object AndroidIjkKernelAvailability : IjkKernelAvailability {
    override suspend fun isAvailable(): Boolean = IjkBridge.isNativeAvailable()
}
