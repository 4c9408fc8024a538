/*
 * Checks existing-user splash configs built from a cached server splash and from the built-in
 * splash with recorded timing, and how Finished keeps drawing the last visible phase and which
 * phases release the home list.
 */
package com.yy.myuko.shared.presentation.screen.splash

import com.yy.myuko.shared.domain.splash.model.SplashDataContent
import com.yy.myuko.shared.presentation.screen.splash.component.splashContentState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashConfigTest {
    @Test
    fun cachedSplashAndRecordedTimingBecomeAnExistingUserSplash() {
        // Seconds become milliseconds, so 4 gives 4_000; a splash built from an image URL waits
        // for that image, while the built-in one below does not.
        val cached = SplashDataContent(imageUrl = "https://img/s.png", durationSeconds = 4, skipEnabled = false)
            .toExistingUserSplashConfig()
        assertEquals(4_000L, cached.durationMillis)
        assertFalse(cached.skipEnabled)
        assertTrue(cached.waitsForSplashImage())

        val builtIn = DefaultSplashConfigProvider().existingUserSplash()
        assertFalse(builtIn.waitsForSplashImage())
        // Recorded timing replaces only duration and skip: 2 seconds gives 2_000, and the content
        // stays the built-in one's.
        val recorded = withRecordedTiming(builtIn, durationSeconds = 2, skipEnabled = true)
        assertEquals(2_000L, recorded.durationMillis)
        assertEquals(builtIn.content, recorded.content)
        assertEquals(4, DefaultSplashConfigProvider().newUserGuide().pages.size)
    }

    @Test
    fun finishedKeepsShowingTheLastVisibleStateAndReleasesTheHomeList() {
        val brand = SplashState.Showing.Brand(DefaultSplashConfigProvider().existingUserSplash())
        assertEquals(brand, splashContentState(SplashState.Finished, brand))
        assertEquals(SplashState.Finished, splashContentState(SplashState.Finished, null))
        assertFalse(splashPhaseReleasesHomeList(brand))
        assertTrue(splashPhaseReleasesHomeList(SplashState.Showing.Ad(brand.config)))
        assertTrue(splashPhaseReleasesHomeList(SplashState.Finished))
    }
}
