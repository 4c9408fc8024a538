package com.yy.myuko.core.ui.foundation.widgets

import coil3.PlatformContext
import com.yy.myuko.core.system.device.DeviceTier

/** Skins list cache cap on devices that are not LOW: 24 MB. */
private const val SKINS_MEMORY_CACHE_BYTES = 24L * 1024 * 1024

/**
 * Budgets of the shared image memory cache: a quarter of the VM's heap as the base, half of that
 * on MID devices and a quarter of it on LOW ones.
 */
fun imageMemoryCacheBudgets(context: PlatformContext): ImageMemoryCacheBudgets {
    val base = Runtime.getRuntime().maxMemory() / 4
    return ImageMemoryCacheBudgets(base, base / 4, base / 2)
}

/**
 * Cap of the shared cache: the tier's budget while tiering is [enabled] and the tier is known, the
 * base budget otherwise.
 */
internal fun imageMemoryCacheCapBytes(budgets: ImageMemoryCacheBudgets, tier: DeviceTier?, enabled: Boolean): Long =
    if (!enabled || tier == null) budgets.baseBytes else when (tier) {
        DeviceTier.LOW -> budgets.lowBytes
        DeviceTier.MID -> budgets.midBytes
        DeviceTier.HIGH -> budgets.baseBytes
    }

/** Cap of the skins list cache: halved on LOW devices while tiering is [enabled]. */
internal fun skinsMemoryCacheCapBytes(tier: DeviceTier?, enabled: Boolean): Long =
    if (enabled && tier == DeviceTier.LOW) SKINS_MEMORY_CACHE_BYTES / 2 else SKINS_MEMORY_CACHE_BYTES
