/*
 * Resolves a LoginOverlay from Koin each time it is invoked, with the given qualifier and
 * parameters. A KoinScopeComponent resolves from its own scope and any other component from the
 * root scope; the view model uses it as its lazy initializer.
 */
package com.yy.myuko.shared.presentation.screen.calendar

import com.yy.myuko.shared.domain.login.LoginOverlay
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class CalendarViewModelLoginOverlayInjector(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val parameters: (() -> ParametersHolder)?,
) : () -> LoginOverlay {
  override fun invoke(): LoginOverlay =
    if (component is KoinScopeComponent) {
      component.scope.get(LoginOverlay::class, qualifier, parameters)
    } else {
      component.getKoin().scopeRegistry.rootScope.get(LoginOverlay::class, qualifier, parameters)
    }
}
