/*
 * Registers Koin singletons for decode capability, the quality-relay device probe and IJK kernel
 * availability on Android; each is built lazily on first lookup and then shared.
 */
package com.yy.myuko.shared.domain.playback.di

import android.content.Context
import android.content.pm.ApplicationInfo

import com.yy.myuko.shared.domain.download.IjkKernelAvailability
import com.yy.myuko.shared.domain.download.di.AndroidIjkKernelAvailability
import com.yy.myuko.shared.domain.playback.AndroidDecodeCapability
import com.yy.myuko.shared.domain.playback.AndroidQualityRelayDeviceProbe
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.QualityRelayDeviceProbe

import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Android bindings for [AndroidDecodeCapability] (also bound as [DecodeCapability]),
 * the [QualityRelayDeviceProbe] and the [IjkKernelAvailability] answer.
 */
val DecodeCapabilityPlatformModule: Module = module {
    // The get<Context>() call means a Context must already be defined in the Koin graph, and the
    // bind lets the same instance also be resolved as DecodeCapability.
    single {
        // Debuggable state comes from the application's ApplicationInfo flags.
        val debuggable = (get<Context>().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        AndroidDecodeCapability(isDebuggable = debuggable)
    } bind DecodeCapability::class

    // The probe's single constructor argument is resolved by type from the graph.
    single<QualityRelayDeviceProbe> { AndroidQualityRelayDeviceProbe(get()) }

    // AndroidIjkKernelAvailability is used without a constructor call, so every lookup returns
    // that one object.
    single<IjkKernelAvailability> { AndroidIjkKernelAvailability }
}
