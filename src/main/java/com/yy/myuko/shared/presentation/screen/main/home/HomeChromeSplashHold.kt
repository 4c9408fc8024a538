package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.yy.myuko.shared.presentation.screen.splash.SplashFadeGate

/**
 * Holds the HOME **chrome** (seek dock / category chips / status) behind the splash.
 *
 * True while the chrome is held; provided by [ProvideHomeChromeHeldForSplash] and read as the
 * default of [HomeChromeSplashHold]. Defaults to false when nothing provides it.
 */
val LocalHomeChromeHeldForSplash = compositionLocalOf { false }

/**
 * The chrome is held only while neither [heldForSplash] is set nor the splash
 * ([SplashFadeGate]) has [completed].
 */
fun isHomeChromeHeldForSplash(
    heldForSplash: Boolean,
    completed: Boolean,
): Boolean = !heldForSplash && !completed

/**
 * Shows [splashContent] in place of [content] while [heldForSplash] is true; by default the flag
 * comes from [LocalHomeChromeHeldForSplash].
 */
@Composable
fun HomeChromeSplashHold(
    heldForSplash: Boolean = LocalHomeChromeHeldForSplash.current,
    splashContent: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize()) {
            com.yy.myuko.shared.platform.SplashContent()
        }
    },
    content: @Composable () -> Unit,
) {
    // While held, [content] is not composed at all, so any state it remembers is dropped and
    // rebuilt once the hold lifts.
    if (heldForSplash) {
        // Show a tagged splash placeholder instead of the live chrome while held.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("home_chrome_splash_hold"),
        ) { splashContent() }
    } else {
        content()
    }
}

/**
 * Provides [LocalHomeChromeHeldForSplash] to [content], combining [heldForSplash] with
 * [SplashFadeGate]'s completion via [isHomeChromeHeldForSplash].
 */
@Composable
fun ProvideHomeChromeHeldForSplash(
    heldForSplash: Boolean,
    content: @Composable () -> Unit,
) {
    // The completion flag is read when this provider composes; [content] sees only the combined
    // value, never the two inputs.
    CompositionLocalProvider(
        LocalHomeChromeHeldForSplash provides isHomeChromeHeldForSplash(
            heldForSplash = heldForSplash,
            completed = SplashFadeGate.isCompleted(),
        ),
        content = content,
    )
}
