/*
 * Serves as a no-argument function that fetches a SettingRepository from Koin on every call. The
 * lookup uses the component's own scope or the root scope, plus the stored qualifier and
 * parameters.
 */
package com.yy.myuko.shared.presentation.app

import com.yy.myuko.shared.domain.setting.SettingRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppViewModelSettingRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : () -> SettingRepository {
    override fun invoke(): SettingRepository {
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        // A null qualifier means the unqualified definition, and null parameters supply no
        // injected arguments.
        return scope.get(
            clazz = SettingRepository::class,
            qualifier = qualifier,
            parameters = parameters,
        )
    }
}
