/*
 * Wraps the Koin lookup of the auth repository in a function object, so the lookup happens on each
 * invoke call rather than at construction. The stored qualifier and parameters factory are passed
 * unchanged to every lookup.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.auth.AuthRepository

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/** 从组件自身 scope（若有）否则从根 scope 按类型解析 [AuthRepository]。*/
class MemberCenterAuthRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> AuthRepository {

    override fun invoke(): AuthRepository {
        val scope = if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
        return scope.get(AuthRepository::class, qualifier, parameters)
    }
}
