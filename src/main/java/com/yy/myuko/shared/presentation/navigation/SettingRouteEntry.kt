/*
 * Draws the settings destination and wires each option on it to a navigator call. The entry is
 * decoded as SettingRouter so its phone and email can be shown. Each button callback then pushes a
 * fixed route object, while back goes through the navigator's main-root handling.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.setting.SettingScreen

class SettingRouteEntry(private val navigator: MyukoNavigator) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides animatedContentScope) {
            NavEntryBackInterceptor(entry)
            // Routes may carry their own compose-side effect
            val router = entry.toRoute<SettingRouter>().also { (it as? RouteComposeEffect)?.ApplyEffect() }
            // Phone and email are nullable on the route; orEmpty below turns null into an empty
            // string, so SettingScreen always receives non-null text.
            val phone = router.phone
            val email = router.email
            // toLogin and onLogin both push AuthRouter.Login, so either path lands on the same
            // login destination.
            SettingScreen(
                onBack = { navigator.handleBackOnMainRoot() },
                phone = phone.orEmpty(),
                email = email.orEmpty(),
                onDeviceManagement = { navigator.navigate(DeviceManageRouter) },
                onAbout = { navigator.navigate(AboutUsRouter) },
                onDarkMode = { navigator.navigate(SettingThemeRouter) },
                toLogin = { navigator.navigate(AuthRouter.Login) },
                onLogin = { navigator.navigate(AuthRouter.Login) },
                onChangePassword = { navigator.navigate(ResetPasswordRouter) },
            )
        }
    }
}
