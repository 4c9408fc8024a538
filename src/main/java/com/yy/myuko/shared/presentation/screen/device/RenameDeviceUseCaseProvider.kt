package com.yy.myuko.shared.presentation.screen.device

import com.yy.myuko.shared.domain.device.usecase.RenameDeviceUseCase
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Provides [RenameDeviceUseCase] from the scope of [component] if it is a
 * [KoinScopeComponent], otherwise from the root scope.
 */
class RenameDeviceUseCaseProvider(
  private val component: KoinComponent,
  private val qualifier: Qualifier?,
  private val function: (() -> ParametersHolder)?
) : () -> RenameDeviceUseCase {

  override fun invoke(): RenameDeviceUseCase {
    // The scope is looked up on every call, not cached, so the component's current scope is used.
    val scope = if (component is KoinScopeComponent) {
      component.scope
    } else {
      // Components that are not scoped fall back to the root scope.
      component.getKoin().scopeRegistry.rootScope
    }
    return scope.get(qualifier = qualifier, parameters = function)
  }
}
