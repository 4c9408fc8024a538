package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute

import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.download.DownloadSelectScreen
import com.yy.myuko.shared.presentation.screen.skinstore.skinStoreEntryShownNowFromKoin

/**
 * Content for the download-select destination. The navigation host calls it with the transition
 * scope and the back stack entry.
 */
class DownloadSelectNavContent(
    private val navigator: MyukoNavigator,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Descendants read the transition scope through LocalAnimatedVisibilityScope, so the
        // screen must stay inside this block.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedScope) {
            NavEntryBackInterceptor(backStackEntry)
            val destination = backStackEntry.toRoute<DownloadSelectRouter>()
            (destination as? RouteComposeEffect)?.ApplyEffect()
            val videoId = destination.videoId
            val onClose = remember(navigator) { DownloadSelectNavAction1(navigator) }
            val initialCode = destination.code
            // Null while the skin store entry is not shown. The remember call is inside the
            // branch, so its action is dropped when the check turns false and a new one is made if
            // it turns true again.
            val onDownloadCreated = if (skinStoreEntryShownNowFromKoin()) remember(navigator) { DownloadSelectNavAction2(navigator) } else null
            val onBack = remember(navigator) { DownloadSelectNavAction3(navigator) }
            val onHistory = remember(navigator) { DownloadSelectNavAction4(navigator) }
            // Also keyed on destination because the action captures the route. The other actions
            // change only with navigator.
            val onUserProfile = remember(navigator, destination) { DownloadSelectNavAction5(navigator, destination) }
            val onLogin = remember(navigator) { DownloadSelectNavAction6(navigator) }
            DownloadSelectScreen(
                videoId = videoId,
                onClose = onClose,
                initialCode = initialCode,
                onDownloadCreated = onDownloadCreated,
                onBack = onBack,
                onHistory = onHistory,
                onUserProfile = onUserProfile,
                onLogin = onLogin,
            )
        }
    }
}
