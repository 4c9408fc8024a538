package com.yy.myuko.shared.presentation.screen.episode.component

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.ImageBitmap
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.shared.presentation.navigation.AuthRouter
import com.yy.myuko.shared.presentation.screen.aboutus.loadInstalledAppBrand

/** The installed app's icon, shown by the episode page's loading and download toasts; null when unreadable. */
val LocalAppBrandIcon: ProvidableCompositionLocal<ImageBitmap?> = staticCompositionLocalOf { null }

/** Opens the login page from the player (its login prompts); does nothing outside an episode page. */
val LocalPlayerLoginAction: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

/** The cover the detail route carried, for the player to show before its own; null in fullscreen. */
val localEpisodeEntryCoverUrl: ProvidableCompositionLocal<String?> = compositionLocalOf { null }

/** The installed app's launcher icon, read once per [context]. */
@Composable
fun rememberInstalledAppIcon(context: Context): ImageBitmap? =
    remember(context) { loadInstalledAppBrand(context).logo }

/** Opens the login page on top of the current one. */
@Composable
fun rememberNavigateToLogin(): () -> Unit {
    val navigator = LocalNavigator.current
    return remember(navigator) {
        { navigator.navigate(AuthRouter.Login) { launchSingleTop = true } }
    }
}

/**
 * The player's quality pick: only a quality among [qualities] (the menu shown) goes to [select];
 * a pick from a menu that has since changed is dropped.
 */
@Composable
fun <Q> rememberGuardedQualitySelect(qualities: List<Q>, select: (Q) -> Unit): (Q) -> Unit {
    val offered = rememberUpdatedState(qualities)
    val latestSelect = rememberUpdatedState(select)
    return remember {
        { quality: Q -> if (quality in offered.value) latestSelect.value(quality) }
    }
}
