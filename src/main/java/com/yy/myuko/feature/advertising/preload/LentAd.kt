/*
 * Bundles a request with its ad state; the Activity is held weakly so it can be collected.
 */
package com.yy.myuko.feature.advertising.preload

import android.app.Activity
import java.lang.ref.WeakReference

internal data class LentAd<R : Any>(
    val request: R,
    val state: PreloadableAdState,
    val boundActivity: WeakReference<Activity>,
    val replenishNow: Boolean,
)
