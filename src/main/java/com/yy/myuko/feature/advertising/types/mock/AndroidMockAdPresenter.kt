package com.yy.myuko.feature.advertising.types.mock

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.yy.myuko.feature.advertising.AdFillMockHook
import com.yy.myuko.feature.advertising.AdFillMockType

/** Dismiss handle whose actions run inline on the main thread, or are posted to [main] from other threads. */
fun mainThreadDismissHandle(main: Handler): MockDismissHandle = MockDismissHandle { block ->
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
}

/**
 * Route one failed slot to the correct local mock impression. Types that [fullscreen] accepts get the
 * fullscreen Activity presenter; null and all other types use [AndroidMockAdPresenter].
 */
fun selectMockPresenter(
    type: AdFillMockType?,
    fullscreen: (AdFillMockType) -> Boolean = AdFillMockHook::fullscreen,
    activityProvider: () -> Activity?
): MockAdPresenter =
    if (type != null && fullscreen(type)) AndroidMockFullscreenAdPresenter(activityProvider)
    else AndroidMockAdPresenter(activityProvider)
