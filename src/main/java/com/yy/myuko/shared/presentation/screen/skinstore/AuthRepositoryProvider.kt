/*
 * Resolves an AuthRepository from Koin whenever invoked, using the component's own scope when it
 * is a KoinScopeComponent and the root scope otherwise. It passes the optional qualifier and the
 * lazily built parameters through, and returns the result as Any?.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.auth.AuthRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AuthRepositoryProvider(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any?> {
  override operator fun invoke(): Any? =
      ((thisInject as? KoinScopeComponent)?.scope ?:
            thisInject.getKoin().scopeRegistry.rootScope)
          .get(AuthRepository::class, qualifier = qualifier, parameters = parameters)
}
