/*
 * Renders the binding-email route for one back-stack entry: it installs the back interceptor,
 * decodes the route, applies its compose effect if it has one, then shows BindingEmailScreen with
 * a back action remembered per navigator.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.bindingemail.BindingEmailScreen

/**
 * 绑定邮箱路由挂载点：渲染 [BindingEmailScreen]，返回交给 [BindingEmailBackAction]。
 */
class BindingEmailEntry(
    private val entry: NavBackStackEntry,
    private val navigator: MyukoNavigator,
) {
    @Composable
    fun Content() {
        NavEntryBackInterceptor(entry)
        // The safe cast below yields null unless BindingEmailRouter implements RouteComposeEffect,
        // so ApplyEffect is skipped for plain routes.
        val router = entry.toRoute<BindingEmailRouter>()
        (router as? RouteComposeEffect)?.ApplyEffect()

        // 此路由不检查 ScanEntrySwitch 或登录态，直接渲染。
        val onBack = remember(navigator) { BindingEmailBackAction(navigator) }
        // Because onBack is remembered with navigator as its key, the screen gets the same action
        // object across recompositions.
        BindingEmailScreen(onBack = onBack)
    }
}
