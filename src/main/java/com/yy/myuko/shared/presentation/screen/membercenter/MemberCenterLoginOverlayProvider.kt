/*
 * Supplies the login overlay to callers as a zero-argument function and does a fresh Koin lookup
 * on each call. Whether the same instance comes back each time depends on how the overlay is
 * declared in Koin.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.login.LoginOverlay

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * 同上，解析 [LoginOverlay]。
 */
class MemberCenterLoginOverlayProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> LoginOverlay {

    override fun invoke(): LoginOverlay {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(LoginOverlay::class, qualifier, parameters)
    }
}
