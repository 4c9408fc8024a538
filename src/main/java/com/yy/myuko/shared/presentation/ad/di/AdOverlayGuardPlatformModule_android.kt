/*
 * Registers a single Android ad overlay monitor in Koin and exposes the private module through a
 * public read-only getter.
 */
package com.yy.myuko.shared.presentation.ad.di

import android.content.Context
import com.yy.myuko.shared.presentation.ad.AdHostOrientationLock
import com.yy.myuko.shared.presentation.ad.AndroidAdOverlayMonitor
import com.yy.myuko.shared.presentation.ad.StuckAdOverlayGuard
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module

private val AdOverlayGuardPlatformModule =
    module {
        // One shared instance answers lookups for both StuckAdOverlayGuard and
        // AdHostOrientationLock, so either role resolves to the same object; it needs a Context
        // definition elsewhere in the graph.
        single {
            AndroidAdOverlayMonitor(
                context = get<Context>(),
            )
        } binds arrayOf(
            StuckAdOverlayGuard::class,
            AdHostOrientationLock::class,
        )
    }

val adOverlayGuardPlatformModule: Module
    get() = AdOverlayGuardPlatformModule
